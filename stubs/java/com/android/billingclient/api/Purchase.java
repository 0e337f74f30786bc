/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 * An owned purchase; every purchase the store owns is paid.
 */
package com.android.billingclient.api;

import com.android.vending.billing.PlayStore;

import java.util.List;

/**
 * Wraps a store purchase and reads each getter from its fields; getPurchaseState here always gives
 * PURCHASED, unlike the Play Billing Library, which can also report a pending purchase.
 */
public final class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final PlayStore.Purchase purchase;

    Purchase(PlayStore.Purchase purchase) {
        this.purchase = purchase;
    }

    public String getSku() {
        return purchase.productId;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getOrderId() {
        return purchase.orderId;
    }

    public String getPurchaseToken() {
        return purchase.token;
    }

    public String getSignature() {
        return purchase.signature;
    }

    public String getOriginalJson() {
        return purchase.data;
    }

    public String getDeveloperPayload() {
        return purchase.developerPayload;
    }

    public boolean isAcknowledged() {
        return purchase.acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + purchase.data;
    }
}
