/*
 * Restores purchases the user already owns by querying the billing service's getPurchases (API
 * version 3, "inapp") page by page with a continuation token. Each page's purchase data and
 * signature pairs are converted into IGRestorablePayment objects by receiptToPaymentConverter and
 * handed to restorePaymentsExecutorDelegate. The class also implements
 * IGIabRestorePaymentsTaskDelegate, so results and failures pass through its own callbacks before
 * reaching the executor delegate. The delegate and converter must be set before
 * fetchPendingTransactions, and any failure ends the loop, leaving earlier pages already
 * delivered.
 */
package com.soldelin.androidpayment.google;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.google.iabadapter.IGIabRestorePaymentsTaskDelegate;

import java.util.ArrayList;
import java.util.List;

public class IGGooglePlayRestorePaymentsExecutor implements IGRestorePaymentsExecutor<IGGooglePlayContext>, IGIabRestorePaymentsTaskDelegate {

    private final String                                TAG = IGGooglePlayRestorePaymentsExecutor.class.getSimpleName();
    private IGRestorePaymentsExecutor.IGRestorePaymentsExecutorDelegate
                                                        restorePaymentsExecutorDelegate;
    private IGGooglePlayContext context;
    private GoogleReceiptToPaymentConverter receiptToPaymentConverter;

    public IGGooglePlayRestorePaymentsExecutor() {
    }

    public IGGooglePlayRestorePaymentsExecutor(IGGooglePlayContext googlePlayContext) {
        this.context = googlePlayContext;
    }

    @Override
    public IGGooglePlayRestorePaymentsExecutor createCopyWith(IGGooglePlayContext context) {
        // Only the context is carried over; the delegate and converter must be set again on the
        // copy.
        return new IGGooglePlayRestorePaymentsExecutor(context);
    }

    @Override
    public void fetchPendingTransactions() {
        PaymentLog.v(TAG, "queryPurchases()");

        // A null token requests the first page. The loop repeats while the returned continuation
        // token is non-empty, so a null or empty token ends paging.
        String continueToken = null;

        do {
            // Calls the getPurchases method and gets the list of purchases that have been made.
            try {
                // check if all information is set to query the billing service
                if (context.getServiceConnection() == null || context.getActivity() == null) {
                    restorePaymentsTaskDidFailWithError("IabService or Activity is null - cannot restore Payments now");
                    return;
                }

                PaymentLog.v(TAG, "try getting service connection");
                if (!context.getServiceConnection().isConnected()) {
                    restorePaymentsTaskDidFailWithError("IabService is not connected - cannot restore Payments now");
                    return;
                }

                PaymentLog.v(TAG, "do have service connection");
                IInAppBillingService billingService = ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService();
                // Each call returns one page of owned items; the continuation token from the
                // previous page selects the next one.
                Bundle ownedItems = billingService.getPurchases(3, context.getActivity().getPackageName(), "inapp", continueToken);

                PaymentLog.v(TAG, "did fetch pending purchases from google");
                Object response = ownedItems.get("RESPONSE_CODE");
                int responseCode = IGGooglePlayHelper.getResponseCode(response);

                // Check result code before proceeding
                if (responseCode != IGGooglePlayHelper.BILLING_RESPONSE_RESULT_OK) {
                    restorePaymentsTaskDidFailWithError("getPurchased() failed: " + IGGooglePlayHelper.getResponseDesc(responseCode));
                    return;
                }

                // Check that the bundle we got contains everything we want
                if (!(ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") && ownedItems
                        .containsKey("INAPP_DATA_SIGNATURE_LIST"))) {
                    restorePaymentsTaskDidFailWithError("Bundle returned from getPurchases() doesn't contain required fields.");
                    return;
                }

                // Finally we'll prepare the purchase data we got to call the callback
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                ArrayList<IGRestorablePayment> restorablePayments = new ArrayList<IGRestorablePayment>();
                // Data and signature lists are paired by index, so entry i of one list belongs
                // with entry i of the other.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    try {
                        // Any exception while converting one purchase is logged and that purchase
                        // is dropped, so a page can deliver fewer payments than it listed.
                        restorablePayments.add(receiptToPaymentConverter.convert(purchaseData, signature));
                    } catch (Exception e) {
                        PaymentLog.e(TAG, "Could not parse a restorable payment: %s", purchaseData);
                    }
                }

                // Called once per page, even when the list is empty, so the delegate may receive
                // several batches for one fetch.
                restorePaymentsTaskWantsToAddPayment(restorablePayments);

                // if continuationToken != null, call getPurchases again and pass the token to it.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

            } catch (RemoteException e) {
                restorePaymentsTaskDidFailWithError(e.toString());
                return;
            }

        } while (!TextUtils.isEmpty(continueToken));
    }

    @Override
    public void setRestorePaymentsExecutorDelegate(IGRestorePaymentsExecutor.IGRestorePaymentsExecutorDelegate delegate) {
        this.restorePaymentsExecutorDelegate = delegate;
    }

    @Override
    public void restorePaymentsTaskDidFailWithError(String reason) {
        PaymentLog.v(TAG, "restore payments failed " + reason);
        // Forwards to the executor delegate, which must be set, since it is dereferenced here
        // without a check.
        this.restorePaymentsExecutorDelegate.restorePaymentsExecutorDidFailWithError(reason);
    }

    @Override
    public void restorePaymentsTaskWantsToAddPayment(List<IGRestorablePayment> restorablePayments) {
        PaymentLog.v(TAG, "restore payments want to add payment");
        this.restorePaymentsExecutorDelegate.restorePaymentsExecutorWantsToAddPayment(restorablePayments);
    }

    public void setReceiptToPaymentConverter(GoogleReceiptToPaymentConverter receiptToPaymentConverter) {
        this.receiptToPaymentConverter = receiptToPaymentConverter;
    }

}
