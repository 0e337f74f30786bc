package com.soldelin.core.frontend.payment.enums;

/**
 * An enum whose constants carry a number; PaymentJsonConverter writes and reads them as it.
 */
public interface IPaymentEnum
{
    int getValue();
}
