/*
 * Parses a Google Play receipt JSON into an IGRestorablePayment. The developerPayload field is
 * itself a JSON string, parsed a second time for sessionId and token. The raw receipt and
 * signature are passed through unchanged. Any JSON error is logged and rethrown as
 * ReceiptParseException.
 */
package com.soldelin.androidpayment.google;

import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.exception.ReceiptParseException;
import com.soldelin.androidpayment.generic.AReceiptToPaymentConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleReceiptToPaymentConverter extends AReceiptToPaymentConverter
{
    private static final String TAG = GoogleReceiptToPaymentConverter.class.getSimpleName();

    private static final String TAG_ORDER_ID = "orderId";
    private static final String TAG_PRODUCT_ID = "productId";
    private static final String TAG_DEVELOPER_PAYLOAD = "developerPayload";
    private static final String TAG_SESSION_ID = "sessionId";
    private static final String TAG_TOKEN = "token";

    @Override
    public IGRestorablePayment convert(String receiptAsJSON, String signature) throws ReceiptParseException
    {
        try
        {
            PaymentLog.v(TAG, "google receipt to payment converter; converting receipt from json %s", receiptAsJSON);
            JSONObject recObj = new JSONObject(receiptAsJSON);
            // orderId is optional: if the key is missing, the inner catch keeps this initial
            // value, while every other missing key aborts the conversion.
            String orderId = "test";
            try
            {
                orderId = recObj.getString(TAG_ORDER_ID);
            }
            catch (JSONException ignore)
            {
            }
            String productId = recObj.getString(TAG_PRODUCT_ID);
            String developerPayload = recObj.getString(TAG_DEVELOPER_PAYLOAD);
            // Example: a developerPayload of {"sessionId":"s1","token":"t1"} with productId p1 and
            // no orderId yields a payment with orderId test, productId p1, sessionId s1 and token
            // t1.
            JSONObject developerPayloadJSON = new JSONObject(developerPayload);
            String sessionId = developerPayloadJSON.getString(TAG_SESSION_ID);
            String token = developerPayloadJSON.getString(TAG_TOKEN);
            return new IGRestorablePayment(receiptAsJSON, signature, orderId, productId, sessionId, token);
        }
        catch (JSONException ex)
        {
            PaymentLog.e(TAG, "construction failed");
            throw new ReceiptParseException(ex);
        }
    }
}
