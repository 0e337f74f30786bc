/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 * A catalogue product's details.
 */
package com.android.billingclient.api;

import com.android.vending.billing.PlayStore;

public final class SkuDetails {

    private final PlayStore.Product product;

    SkuDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.id;
    }

    public String getType() {
        return product.type;
    }

    public String getTitle() {
        return product.title;
    }

    public String getDescription() {
        return product.description;
    }

    public String getPrice() {
        return product.price();
    }

    public long getPriceAmountMicros() {
        return product.priceMicros;
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + product.json();
    }
}
