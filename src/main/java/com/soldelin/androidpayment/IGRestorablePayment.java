/*
 * Payment rebuilt from an earlier store purchase so that it can be restored: it keeps the receipt
 * JSON, signature, order id, session id and token, and wraps the product id in the inherited
 * product identifier. validatePayment checks only that the session id and token are present.
 * Receipt, signature and order id are accepted as given, including null.
 */
package com.soldelin.androidpayment;

public class IGRestorablePayment extends IGPayment
{
    private static final String TAG = IGRestorablePayment.class.getSimpleName();

    @SuppressWarnings("SpellCheckingInspection")
    private static final String TAG_ORDER_ID = "orderId";

    private static final String TAG_SESSION_ID = "sessionId";

    private static final String TAG_PRODUCT_ID = "productId";

    private static final String TAG_TOKEN = "token";

    private static final String TAG_DEVELOPER_PAYLOAD = "developerPayload";

    private String orderId;

    private String sessionId;

    private String token;

    private String signature;

    private String receiptAsJSON;

    public IGRestorablePayment(String receipt,
                               String signature,
                               String orderId,
                               String productId,
                               String sessionId,
                               String token)
    {
        this.receiptAsJSON = receipt;
        this.signature = signature;
        this.orderId = orderId;
        // Writes the inherited productIdentifier field directly, wrapping the raw id string.
        this.productIdentifier = new IGProductIdentifier(productId);
        this.sessionId = sessionId;
        this.token = token;
    }

    @Override
    public void validatePayment() throws IllegalArgumentException
    {
        // Session id is checked before token, so a payment missing both reports only the session
        // id.
        if (sessionId == null)
        {
            throw new IllegalArgumentException("Property \"sessionId\" must be set");
        }

        if (token == null)
        {
            throw new IllegalArgumentException("Property \"token\" must be set");
        }
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getReceiptAsJSON()
    {
        return receiptAsJSON;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getOrderId()
    {
        return orderId;
    }

    @Override
    public String toString()
    {
        return "IGRestorablePayment{" +
                "orderId='" + orderId + '\'' +
                ", receiptAsJSON='" + receiptAsJSON + '\'' +
                ", signature='" + signature + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
