/*
 * Checked exception that carries only a detail message, with no cause.
 */
package com.soldelin.androidpayment.exception;

public class IGIntegrityException extends Exception
{
    public IGIntegrityException(String detailMessage)
    {
        super(detailMessage);
    }
}
