/*
 * Receives the payment session server's answers. Session creation, receipt sending and session
 * lookup each have a success and a failure callback, and each hands back the purchase or pending
 * purchase the request was made for.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;

public interface IPaymentSessionApiCallbacks
{
    void onSessionCreatedSuccess(SessionCreationResponse data, PaymentPurchase purchase);

    void onSessionCreatedFailed(PaymentError error, PaymentPurchase purchase);

    void onProviderReceiptSentSuccess(PaymentPurchase purchase);

    void onProviderReceiptSentFailed(PaymentError error, PaymentPurchase purchase);

    /**
     * Lookups are matched by PendingPurchase rather than by PaymentPurchase.
     */
    void onGetSessionSuccess(SessionGetResponse data, PendingPurchase pendingPurchase);

    void onGetSessionFailed(PaymentError error, PendingPurchase pendingPurchase);
}
