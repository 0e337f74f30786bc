/*
 * Asks the server to cancel a payment session by sending a PUT to the session's URL with the body
 * status=cancel, authenticated by the session token. It is fire-and-forget: the result is only
 * logged in the delegate callbacks and not passed back to the caller. IGPaymentQueue gets one from
 * its actor builder when a user cancels a purchase.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.Decodeable;
import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class IGPaymentSessionCancelRequest implements IGHTTPRequestDelegate {

    private final String TAG = IGPaymentSessionCancelRequest.class.getSimpleName();
    private IGHTTPRequest request;
    private IGPaymentConfig paymentConfig;
    private IGPaymentSession paymentSession;

    /**
     * Leaves config and session null. cancel needs both, so an instance built this way serves only
     * to call createCopyWith.
     */
    public IGPaymentSessionCancelRequest() {}

    public IGPaymentSessionCancelRequest(IGPaymentConfig paymentConfig, IGPaymentSession paymentSession) {
        this.paymentConfig = paymentConfig;
        this.paymentSession = paymentSession;
    }

    /**
     * Returns a new configured instance and leaves this one unchanged.
     */
    public IGPaymentSessionCancelRequest createCopyWith(IGPaymentConfig paymentConfig, IGPaymentSession paymentSession) {
        return new IGPaymentSessionCancelRequest(paymentConfig, paymentSession);
    }

    public void cancel() {
        PaymentLog.v(TAG, "cancel");
        try {
            // The session URL is built from the numeric session id as a decimal string.
            String urlString = paymentConfig.generateRequestSessionURL(Integer.toString(paymentSession.getSessionId()));
            URL url = new URL(urlString);

            request = new IGHTTPRequest(url);
            request.setExpectedStatusCode(204);
            request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.PUT);
            // The value comes first and the header name second in these calls.
            request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", "Content-Type");
            request.setValueForHTTPHeaderField(paymentSession.getToken(), "TOKEN");
            request.setValueForHTTPHeaderField("2.0.0", "API-VERSION");

            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("status", "cancel");
            JSONEncoder encoder = new JSONEncoder(values);
            request.setBodyEncoder(encoder);

            // The delegate is set before start, so the completion callbacks reach this object.
            request.setDelegate(this);

            request.start();
        } catch (MalformedURLException urlException) {
            urlException.printStackTrace();
        }
    }

    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, Decodeable response) {
        // Success is only logged; nothing else observes the outcome.
        PaymentLog.v("IGPSessionCancelR", "Finished to cancel session with id " + paymentSession.getSessionId());
    }

    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer status, IGHTTPRequest.IGHTTPError error) {
        PaymentLog.w("IGPSessionCancelR", "Failed to cancel session with id " + paymentSession.getSessionId());
    }
}
