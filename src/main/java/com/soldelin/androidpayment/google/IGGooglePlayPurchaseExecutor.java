/*
 * Runs one Google Play in-app purchase through version 3 of the billing service and turns its
 * outcome into typed callbacks. buy either starts the StartMarket activity or calls
 * startPurchasing, which asks the bound service for a buy intent, checks its response code and
 * launches the returned intent sender with request code 10001. The host must pass the matching
 * activity result to handleActivityResult, which reads the response code, purchase data and
 * signature. It routes success or failure through the inner purchaseTaskDelegate, which maps
 * failure texts to IGPurchaseExecutorError values and forwards them to executorDelegate. Config,
 * session and executor delegate are used without null checks, so they must be set before buy;
 * confirm also needs a confirmator.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.soldelin.androidpayment.IGError;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.IGPurchaseExecutorError;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.google.iabadapter.IGIabPurchaseTaskDelegate;
import com.soldelin.androidpayment.google.iabadapter.StartMarket;

import org.json.JSONException;
import org.json.JSONObject;

public class IGGooglePlayPurchaseExecutor implements IGPurchaseExecutor<IGGooglePlayContext> {

    /**
     * Equals the text handleActivityResult builds for RESULT_CANCELED when the billing response
     * code is 1 ("Purchase canceled - Response: " + 1), so only that exact case is reported as a
     * user cancel; a cancel with any other response code maps to the unknown error.
     */
    private final static String                     USER_CANCELLED_ERROR_MSG                  = "Purchase canceled - Response: 1";

    /**
     * Takes the interface's simple name, so log lines from this class carry the tag
     * "IGPurchaseExecutor".
     */
    private static final String TAG = IGPurchaseExecutor.class.getSimpleName();

    /**
     * Holds the activity that launched the buy intent, so cancelPurchase can finish it; it stays
     * null until a buy intent has been accepted.
     */
    private Activity                                purchaseActivity;
    /**
     * Set to true only after the buy intent has been sent; cleared by a handled activity result,
     * cancelPurchase or onPurchaseActivityDestroy.
     */
    private boolean                                 purchaseInProgress                        = false;
    private IGPaymentSession                        paymentSession;
    private IGPaymentConfig                         config;
    private IGPurchaseConfirmator                   purchaseConfirmator;
    private IGPurchaseExecutor.IGPurchaseExecutorDelegate
                                                    executorDelegate;
    /**
     * Adapter between the string-based purchase task callbacks and executorDelegate; this class
     * calls it both for its own early failures and for activity results.
     */
    private IGIabPurchaseTaskDelegate               purchaseTaskDelegate                      = new IGIabPurchaseTaskDelegate() {

                                                                                                  @Override
                                                                                                  public void purchaseTaskDidFinishPurchaseWithReceiptData(String purchaseData, String dataSignature) {
                                                                                                      PaymentLog.v(TAG, "purchase did finish with receipt data: %s", purchaseData);
                                                                                                      executorDelegate.purchaseExecutorDidFinishPurchaseWithReceiptData(purchaseData,
                                                                                                              dataSignature);

                                                                                                  }

                                                                                                  @Override
                                                                                                  public void purchaseTaskDidFailWithError(String reason) {

                                                                                                      PaymentLog.v(TAG, "purchase task did fail with error");
                                                                                                      // Starts from the unknown error and only switches on
                                                                                                      // an exact string match; each caller in this file
                                                                                                      // passes a non-null reason, which the equals calls
                                                                                                      // below rely on.
                                                                                                      IGPurchaseExecutorError peError = IGPurchaseExecutorError.IGPurchaseExecutorErrorUnknown;
                                                                                                      if (reason.equals(USER_CANCELLED_ERROR_MSG)) {
                                                                                                          peError = IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled;
                                                                                                      } else if (reason.equals(IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED))) {
                                                                                                          peError = IGPurchaseExecutorError.IGPurchaseExecutorErrorItemAlreadyOwned;
                                                                                                      }

                                                                                                      // The raw reason text travels with the typed error,
                                                                                                      // so the delegate still sees the original message
                                                                                                      // even when it is mapped to the unknown error.
                                                                                                      IGError<String, Object> additionalInfo = new IGError<String, Object>(reason);
                                                                                                      IGError<IGPurchaseExecutorError, String> errorObject = new IGError<IGPurchaseExecutorError, String>(
                                                                                                              peError, additionalInfo);
                                                                                                      executorDelegate.purchaseExecutorDidFailWithError(errorObject);
                                                                                                  }

                                                                                              };

    private IGGooglePlayContext context;
    private static final String TAG_SESSION_ID = "sessionId";
    private static final String TAG_TOKEN = "token";

    public IGGooglePlayPurchaseExecutor() {
    }

    public IGGooglePlayPurchaseExecutor(IGGooglePlayContext context) {
        this();
        this.context = context;
    }

    @Override
    public IGGooglePlayPurchaseExecutor createCopyWith(IGGooglePlayContext context) {
        return new IGGooglePlayPurchaseExecutor(context);
    }

    @Override
    public boolean isPurchaseInProgress() {
        return purchaseInProgress;
    }

    @Override
    public void buy() {

        PaymentLog.v(TAG, "buy");
        // The config picks the route: the StartMarket path only starts that activity and leaves
        // purchaseInProgress untouched here, while the direct path sends the buy intent itself.
        if (config.isUsingStartMarketActivity()) {
            startMarketActivity();
        } else {
            startPurchasing(context.getActivity());
        }
    }

    @Override
    public boolean startPurchasing(Activity purchaseActivity) {

        PaymentLog.v(TAG, "IabAdapter launchPurchaseFlow");
        try {

            // Fails fast through the same delegate path as any other billing error, so callers get
            // a service-unavailable failure rather than a null service reference.
            if (!context.getServiceConnection().isConnected()) {
                PaymentLog.v(TAG, "Can not start purchasing due to: %s",
                        IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE));
                purchaseTaskDelegate.purchaseTaskDidFailWithError("" + IGGooglePlayHelper.getResponseDesc(IGGooglePlayHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE));
                return false;
            }

            // Asks for a buy intent at billing API version 3 for an "inapp" item, using the
            // session's product identifier as the item id and a JSON developer payload from
            // generateExtraData; the cast assumes the context holds an
            // IGGooglePlayServiceConnection.
            Bundle buyIntentBundle = ((IGGooglePlayServiceConnection) context.getServiceConnection()).getInAppBillingService()
                    .getBuyIntent(3, purchaseActivity.getPackageName(), paymentSession.getProductIdentifier().toString(), "inapp", generateExtraData());
            // The response code is read untyped and normalised by the helper, then compared
            // against the OK code.
            Object response = buyIntentBundle.get("RESPONSE_CODE");
            int responseCode = IGGooglePlayHelper.getResponseCode(response);
            if (responseCode != IGGooglePlayHelper.BILLING_RESPONSE_RESULT_OK) {

                PaymentLog.v(TAG, "IabAdapter purchase response != null: %s",
                        IGGooglePlayHelper.getResponseDesc(responseCode));
                purchaseTaskDelegate.purchaseTaskDidFailWithError("" + IGGooglePlayHelper.getResponseDesc(responseCode));
                return false;
            }

            // Stored only once the service has accepted the request, so cancelPurchase never
            // finishes an activity that did not launch a flow.
            this.purchaseActivity = purchaseActivity;
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // Request code 10001 must match the check in handleActivityResult, or the result of
            // this flow would not be recognised there.
            purchaseActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(), 0, 0, 0);
            PaymentLog.v(TAG, "started intent sender ");

            purchaseInProgress = true;
            return true;

        } catch (RemoteException e) {

            PaymentLog.e(TAG, "Purchase task exception: %s", e.toString());
            purchaseTaskDelegate.purchaseTaskDidFailWithError(e.toString());

        } catch (IntentSender.SendIntentException e) {

            PaymentLog.e(TAG, "Purchase task exception: %s", e.toString());
            purchaseTaskDelegate.purchaseTaskDidFailWithError(e.toString());
        }

        // Reached only after one of the caught exceptions, which has already been reported to the
        // delegate.
        return false;
    }

    @Override
    public void onPurchaseActivityDestroy() {
        // Treats the purchase activity going away as a user cancel and reports it without any
        // reason text.
        purchaseInProgress = false;

        IGError<IGPurchaseExecutorError, String> error = new IGError<IGPurchaseExecutorError, String>(
                IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled);
        executorDelegate.purchaseExecutorDidFailWithError(error);
    }

    public void startMarketActivity() {
        Intent i = new Intent(context.getActivity(), StartMarket.class);
        context.getActivity().startActivity(i);
    }

    @Override
    public void cancelPurchase() {
        PaymentLog.v(TAG, "cancel purchase");
        // Clears the flag and finishes any launched purchase activity before reporting a user
        // cancel to the delegate.
        purchaseInProgress = false;
        if (purchaseActivity != null) {
            purchaseActivity.finish();
        }

        IGError<IGPurchaseExecutorError, String> error = new IGError<IGPurchaseExecutorError, String>(
                IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled);
        executorDelegate.purchaseExecutorDidFailWithError(error);
    }

    @Override
    public void setExecutorDelegate(IGPurchaseExecutor.IGPurchaseExecutorDelegate executorDelegate) {
        this.executorDelegate = executorDelegate;
    }

    @Override
    public void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator) {
        this.purchaseConfirmator = purchaseConfirmator;
    }

    /**
     * Builds the developer payload sent with the buy intent as a JSON object with "sessionId" and
     * "token" keys taken from the session. If a put throws, the error is logged and whatever was
     * added so far is returned.
     */
    private String generateExtraData() {
        PaymentLog.v(TAG, "generate extra data");
        JSONObject developerPayload = new JSONObject();
        try {
            developerPayload.put(TAG_SESSION_ID, paymentSession.getSessionId());
            developerPayload.put(TAG_TOKEN, paymentSession.getToken());
        } catch (JSONException e) {
            PaymentLog.e(TAG, "generateExtraData()");
        }
        return developerPayload.toString();
    }

    @Override
    public void confirm() {
        PaymentLog.v(TAG, "confirm");
        purchaseConfirmator.setReceipt(paymentSession.getReceiptAsJSON());
        purchaseConfirmator.confirm();
    }

    @Override
    public void setPaymentSession(IGPaymentSession _session) {
        PaymentLog.v(TAG, "set payment session %s", _session);
        this.paymentSession = _session;
    }

    @Override
    public void setPaymentConfig(IGPaymentConfig config) {
        PaymentLog.v(TAG, "set payment config");
        this.config = config;
    }

    /**
     * Exposes the adapter so other code can report purchase outcomes through the same error
     * mapping.
     */
    public IGIabPurchaseTaskDelegate getPurchaseTaskDelegate() {
        return purchaseTaskDelegate;
    }

    /**
     * Returns true for request code 10001 whatever the outcome, and false otherwise, so the caller
     * can pass other activity results on.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        PaymentLog.v(TAG, "handleActivityResult with request code %s and result code %s", String.valueOf(requestCode),
                String.valueOf(resultCode));

        boolean returnValue = false;

        if (requestCode == 10001) {

            returnValue = true;

            // A missing result intent is reported as a failure; purchaseTaskDelegate is set at
            // construction and never reassigned, so this branch is taken whenever data is null.
            if (data == null && purchaseTaskDelegate != null) {

                purchaseTaskDelegate.purchaseTaskDidFailWithError("Null data in IAB activity result.");
            } else {

                Object response = data.getExtras().get("RESPONSE_CODE");
                int responseCode = IGGooglePlayHelper.getResponseCode(response);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // Success needs both RESULT_OK and an OK billing code. Example: RESULT_CANCELED
                // with response code 1 reaches the cancel branch, which builds "Purchase canceled
                // - Response: 1" and so maps to a user cancel.
                if (resultCode == Activity.RESULT_OK && responseCode == IGGooglePlayHelper.BILLING_RESPONSE_RESULT_OK) {
                    // Even a successful response must carry both purchase data and signature;
                    // otherwise this reports a failure and returns immediately, before the logging
                    // below.
                    if (purchaseData == null || dataSignature == null) {
                        if (purchaseTaskDelegate != null) {
                            PaymentLog.v(TAG, "IAB returned null purchaseData or dataSignature");
                            purchaseTaskDelegate.purchaseTaskDidFailWithError("IAB returned null purchaseData or dataSignature");
                            return true;
                        }
                    }

                    if (purchaseTaskDelegate != null) {
                        purchaseTaskDelegate.purchaseTaskDidFinishPurchaseWithReceiptData(purchaseData, dataSignature);
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    // result code was OK, but in-app billing response was not OK.
                    if (purchaseTaskDelegate != null) {
                        PaymentLog.v(TAG, "Result code was OK but in-app billing response was not OK: %s", String.valueOf(responseCode));
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Result code was OK but in-app billing response was not OK: " + responseCode);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    if (purchaseTaskDelegate != null) {
                        PaymentLog.v(TAG, "Purchase canceled - Response: %s", String.valueOf(responseCode));
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Purchase canceled - Response: " + responseCode);
                    }
                } else {
                    if (purchaseTaskDelegate != null) {
                        PaymentLog.v(TAG, "Purchase failed. Unknown purchase response. Result code: %s", Integer.toString(resultCode));
                        purchaseTaskDelegate.purchaseTaskDidFailWithError("Purchase failed. Unknown purchase response. Result code: " + Integer.toString(resultCode));
                    }
                }

                // just logging error/warnings
                if (IGGooglePlayHelper.BILLING_ERRORS.contains(responseCode)) {
                    // Only chooses the log level from the helper's error and warning sets; the
                    // delegate has already been told the outcome above.
                    PaymentLog.e(TAG, "Purchase failed with response: %s", IGGooglePlayHelper.getResponseDesc(responseCode));
                } else if (IGGooglePlayHelper.BILLING_WARNINGS.contains(responseCode)) {
                    PaymentLog.v(TAG, "Purchase failed with response: %s", IGGooglePlayHelper.getResponseDesc(responseCode));
                }

                // Reached for every 10001 result that carried data, except the early return for
                // missing purchase data or signature.
                purchaseInProgress = false;
            }
        }

        return returnValue;
    }
}
