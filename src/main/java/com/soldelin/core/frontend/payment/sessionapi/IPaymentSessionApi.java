package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;

/**
 * The payment session server as the payment service uses it; answers go to
 * IPaymentSessionApiCallbacks.
 */
public interface IPaymentSessionApi
{
    void setCallbacks(IPaymentSessionApiCallbacks callbacks);

    void setEnvironment(PaymentEnvironment environment);

    void createSession(PaymentConfig config, PaymentPurchase purchase, String providerName);

    void sendProviderReceipt(PaymentPurchase purchase, String providerName, String providerReceiptPayloadJson);

    /** Sets the status of the purchase's session, e.g. "cancel". */
    void updateSession(PaymentPurchase purchase, String status);

    void getSession(PendingPurchase pendingPurchase);
}
