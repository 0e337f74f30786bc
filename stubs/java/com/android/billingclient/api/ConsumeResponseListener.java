/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
