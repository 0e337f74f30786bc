/*
 * Contract for turning a receipt JSON string plus its signature into a restorable payment, or
 * throwing ReceiptParseException.
 */
package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.exception.ReceiptParseException;

public abstract class AReceiptToPaymentConverter
{
    public abstract IGRestorablePayment convert(String receiptAsJSON, String signature) throws ReceiptParseException;
}
