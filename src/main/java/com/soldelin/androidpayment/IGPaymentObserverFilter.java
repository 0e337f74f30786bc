/*
 * Base type for predicates that decide whether an observer receives an event's payload.
 */
package com.soldelin.androidpayment;

public abstract class IGPaymentObserverFilter {

    public abstract <X> boolean isValid(X obj);
}
