/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 * A subscription or product that the store has sold.
 */
package com.android.billingclient.api;

import com.android.vending.billing.PlayStore;

public final class PurchaseHistoryRecord {

    private final PlayStore.Purchase purchase;

    PurchaseHistoryRecord(PlayStore.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.productId;
    }

    public String getPurchaseToken() {
        return purchase.token;
    }
}
