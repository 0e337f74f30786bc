/*
 * Pairs a payment error with the purchase it concerns; both public annotated fields are serialized
 * by PaymentJsonConverter under the keys Error and Purchase.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

public class PaymentPurchaseError implements IJsonConvertable
{
	@PaymentJsonField
	public PaymentError Error;
	@PaymentJsonField
	public PaymentPurchase Purchase;

	public PaymentPurchaseError(PaymentError error, PaymentPurchase purchase)
    {
        Error = error;
        Purchase = purchase;
	}
}
