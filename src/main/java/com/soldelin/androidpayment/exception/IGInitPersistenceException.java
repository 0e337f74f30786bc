/*
 * Checked persistence exception subtype for initialization failures, keeping message and cause.
 */
package com.soldelin.androidpayment.exception;

public class IGInitPersistenceException extends IGPersistenceException
{
    public IGInitPersistenceException(String detailMessage, Throwable e)
    {
        super(detailMessage, e);
    }
}
