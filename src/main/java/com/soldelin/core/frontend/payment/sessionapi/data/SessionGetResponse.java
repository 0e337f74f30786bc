/*
 * Holds a payment session as the server returns it: its id, token and status, plus the product,
 * subscription flag, price, currency, locale, payload, signature, feature types and CRM target id.
 * Every field is public and marked PaymentJsonField; strings start empty and the id starts at -1.
 */
package com.soldelin.core.frontend.payment.sessionapi.data;

import com.soldelin.core.frontend.payment.json.IJsonConvertable;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;

/**
 * A session as the server holds it, read with PaymentJsonConverter: enough to rebuild its purchase.
 */
public class SessionGetResponse implements IJsonConvertable
{
    @PaymentJsonField
    public int sessionId = -1;
    @PaymentJsonField
    public String token = "";
    @PaymentJsonField
    public String status = "";
    @PaymentJsonField
    public String productId = "";
    @PaymentJsonField
    public boolean isSubscription;
    /** In the currency's minor units. */
    @PaymentJsonField
    public int price;
    @PaymentJsonField
    public String currency = "";
    @PaymentJsonField
    public String locale = "";
    @PaymentJsonField
    public String payload = "";
    @PaymentJsonField
    public String signature = "";
    @PaymentJsonField
    public String featureMainType = "";
    @PaymentJsonField
    public String featureSubType = "";
    @PaymentJsonField
    public String crmTargetId = "";

    /**
     * Prints only the id, status and product id; the token, payload, signature and the other
     * fields are left out.
     */
    @Override
    public String toString()
    {
        return "SessionGetResponse{sessionId=" + sessionId + ", status='" + status + "', productId='" + productId + "'}";
    }
}
