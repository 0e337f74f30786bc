/*
 * Asks the Google Play in-app billing service for details of a list of product ids on a background
 * thread and reports the result to a delegate on the UI thread. The constructor copies the ids.
 * doInBackground queries the service and sets either responseList or error. onPostExecute then
 * picks the delegate callback depending on which of the two is set. As with any AsyncTask, an
 * instance can be executed only once.
 */
package com.soldelin.androidpayment.google.iabadapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.google.IGGooglePlayHelper;
import com.soldelin.androidpayment.google.IGGooglePlayServiceConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Async Task for retrieving information about available products.
 */
public class IGIabProductRequestTask extends AsyncTask<Void, Void, Void> {
  /**
   * The TAG for this class.
   */
  private final String TAG = IGIabProductRequestTask.class.getSimpleName();
  //Bundle keys
  private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  //Input for Bundle creation
  private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
  /**
   * The product request task delegate.
   */
  private IGIabProductRequestTaskDelegate productRequestTaskDelegate;
  /**
   * The available product ids.
   */
  private ArrayList<String> availableProductIds;
  /**
   * The iab service.
   */
  private final IGGooglePlayServiceConnection iabService;
  /**
   * The context. Usually activity.
   */
  private final Context ctx;
  /**
   * The response list.
   */
  private ArrayList<String> responseList;
  /**
   * The error.
   */
  private String error;

  /**
   * Initializing the product request task with a list of product ids, which are requested against
   * Google.
   *
   * @param availableProductIds The available product ids.
   * @param pIabService         The iab service.
   * @param pActivity           The activity.
   */
  public IGIabProductRequestTask(Context pActivity,
                                 IGGooglePlayServiceConnection pIabService,
                                 List<String> availableProductIds) {
    Log.i(TAG, "ctr");
    // The ids are copied into a new ArrayList because the query Bundle takes an ArrayList, so
    // later changes to the caller's list do not reach the request; a null list throws a
    // NullPointerException in the loop.
    this.availableProductIds = new ArrayList<>();
    for (String productId : availableProductIds) {
      this.availableProductIds.add(productId);
    }
    this.iabService = pIabService;
    this.ctx = pActivity;
  }

  /**
   * Sets the product request task delegate.
   *
   * @param productRequestTaskDelegate The product request task delegate.
   */
  public void setProductRequestTaskDelegate(
      IGIabProductRequestTaskDelegate productRequestTaskDelegate
  ) {
    // Must be called before the task executes, because onPostExecute calls the delegate without a
    // null check.
    this.productRequestTaskDelegate = productRequestTaskDelegate;
  }

  @Override
  protected Void doInBackground(final Void... voids) {
    try {
      Bundle skuDetailsQuery = new Bundle();
      skuDetailsQuery.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, availableProductIds);
      Bundle skuDetails = null;
      if (this.iabService != null && this.ctx != null) {
        if (this.iabService.isConnected()) {
          try {
            // Queries version 3 of the billing API for "inapp" products of this app's package; the
            // call blocks, which is why it runs in doInBackground.
            skuDetails = iabService.getInAppBillingService()
                .getSkuDetails(3, ctx.getPackageName(), "inapp", skuDetailsQuery);
          } catch (SecurityException e) {
            // A SecurityException ends the task early, with the exception message appended
            // directly after the fixed text; a RemoteException is handled by the outer try.
            error = "doInBackground: Security exception - In App Purchase" + e.getMessage();
            return null;
          }
          // A reply with no details list but with a RESPONSE_CODE entry is reported as that
          // entry's string form, for example an Integer 3 becomes the error "3". With neither key,
          // control falls through and the null list below sets the generic error.
          if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            Object response = skuDetails.get("RESPONSE_CODE");
            if (response != null) {
              error = String.valueOf(response);
              return null;
            }
          }
          ArrayList<String> responseList = skuDetails.getStringArrayList(
              RESPONSE_GET_SKU_DETAILS_LIST);
          // An empty list fails just like a missing one, so the delegate only ever receives a
          // non-empty list.
          if (responseList != null && !responseList.isEmpty()) {
            this.responseList = responseList;
          } else {
            error = "ProductRequestTask did not retrieve valid product IDs";
          }
        } else {
          PaymentLog.v(
              IGIabProductRequestTask.class.getSimpleName(),
              "Can not request products due to: "
                  + IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE)
          );
          // A disconnected service is reported using the helper's description of the
          // service-unavailable response code.
          error = IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
        }
      } else {
        error = "IabService or Activity is null - cannot restore Payments now";
      }
    } catch (RemoteException e) {
      error = e.toString();
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void pVoid) {
    super.onPostExecute(pVoid);
    // Every path in doInBackground that leaves responseList null also sets error, so the failure
    // text is the fixed prefix followed by that reason.
    if (responseList != null) {
      productRequestTaskDelegate.productRequestTaskDelegateDidRetrieveValidProducts(responseList);
    } else {
      productRequestTaskDelegate.productRequestTaskDelegateDidFailWithError(
          "on post execute failed as response list is null; " + error);
    }
  }
}
