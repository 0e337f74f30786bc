/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {

    public @interface ProrationMode {
        int IMMEDIATE_WITHOUT_PRORATION = 3;
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** The subscription that the new one replaces. */
        public Builder setOldSku(String sku, String purchaseToken) {
            params.oldPurchaseToken = purchaseToken;
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    SkuDetails skuDetails;
    String oldPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }
}
