/*
 * IGHTTPRequest calls createCopy to get a separate encoder or decoder for each run.
 */
package com.soldelin.androidpayment.network;

public interface Copyable<O> {
    public O createCopy();
}
