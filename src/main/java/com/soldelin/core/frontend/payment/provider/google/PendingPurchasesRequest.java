package com.soldelin.core.frontend.payment.provider.google;

import com.android.billingclient.api.Purchase;
import com.soldelin.core.frontend.payment.data.PaymentError;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the one owned-purchases lookup that ProviderGoogle runs at a time: the purchases
 * found over the in-app and subscription queries, the query running now, and who gets the result.
 */
class PendingPurchasesRequest
{
    interface IPendingPurchasesRequestCallbacks
    {
        void success(List<Purchase> pendingPurchases);

        void failed(PaymentError error);
    }

    final List<Purchase> pendingPurchases = new ArrayList<>();
    private IPendingPurchasesRequestCallbacks callbacks;
    private String type;

    void setCallbacks(IPendingPurchasesRequestCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    void setCurrentRequest(String type)
    {
        this.type = type;
    }

    String getType()
    {
        return this.type;
    }

    /** From the first query until reset. */
    boolean isInProgress()
    {
        return this.type != null;
    }

    void raiseSuccess(List<Purchase> purchases)
    {
        this.callbacks.success(purchases);
    }

    void raiseFailed(PaymentError error)
    {
        this.callbacks.failed(error);
    }

    void reset()
    {
        this.pendingPurchases.clear();
        this.type = null;
    }
}
