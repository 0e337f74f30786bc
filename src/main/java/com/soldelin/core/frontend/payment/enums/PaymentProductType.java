/*
 * Tells consumable products apart from subscriptions.
 */
package com.soldelin.core.frontend.payment.enums;

public enum PaymentProductType
{
    Consumable,
    Subscription
}
