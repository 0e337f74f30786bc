package com.soldelin.androidpayment.google.iabadapter;

/**
 * Receives the outcome of a store purchase: the purchase data with its signature, or the reason
 * it failed.
 */
public interface IGIabPurchaseTaskDelegate {

    void purchaseTaskDidFinishPurchaseWithReceiptData(String purchaseData, String dataSignature);

    void purchaseTaskDidFailWithError(String reason);
}
