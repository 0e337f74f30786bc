/*
 * Checked exception base carrying a detail message and the underlying cause.
 */
package com.soldelin.androidpayment.exception;

public class IGPersistenceException extends Exception
{
    public IGPersistenceException(String detailMessage, Throwable e)
    {
        super(detailMessage, e);
    }
}
