package com.soldelin.unity.nativeruntimecore;

/**
 * This is the object filter for every raised observer event. Override the isValid method, if
 * you have implemented an native filter instead of an client filter.
 */
public abstract class NativeObserverFilter {

    /**
     * Filter the data if you want. Returns false, to prevent the sending of the event.
     * Return true to enable the sending of the event.
     */
    public abstract <X> boolean isValid(X data);
}
