package com.soldelin.core.frontend.payment.json;

/**
 * Marks a type that PaymentJsonConverter writes and reads through its PaymentJsonField fields.
 */
public interface IJsonConvertable
{
}
