package com.soldelin.core.frontend.payment.log;

/**
 * The area of the payment service that a log line comes from.
 */
public enum LoggerTag
{
    Initialization,
    Connection,
    ProductsRequest,
    Purchase,
    PendingPurchase,
    Provider,
    CorporateSystems
}
