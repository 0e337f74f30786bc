package com.soldelin.androidpayment.exception;

/**
 * Checked exception for receipts that cannot be read. GoogleReceiptToPaymentConverter wraps every
 * JSONException in it, so callers handle a single type instead of JSON errors.
 */
public class ReceiptParseException extends Exception
{

    /**
     * Constructs a new {@code ReceiptParseException} with the current stack
     * trace and the specified detail message.
     *
     * @param detailMessage the detail message for this exception.
     */
    public ReceiptParseException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code ReceiptParseException} with the current stack
     * trace, the specified detail message and the specified cause.
     *
     * @param detailMessage the detail message for this exception.
     * @param throwable     the cause of this exception.
     */
    public ReceiptParseException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code ReceiptParseException} with the current stack
     * trace and the specified cause.
     *
     * @param throwable the cause of this exception.
     */
    public ReceiptParseException(Throwable throwable)
    {
        super(throwable);
    }
}
