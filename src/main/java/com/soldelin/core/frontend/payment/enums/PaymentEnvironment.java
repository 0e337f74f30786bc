package com.soldelin.core.frontend.payment.enums;

/**
 * The payment backend that a config talks to; NONE means not set.
 */
public enum PaymentEnvironment
{
    NONE,
    PRODUCTION
}
