/*
 * Wraps the Play Store in-app billing service (IInAppBillingService) for one caller.
 * bindServiceToActivity starts the bind, and onServiceConnected stores the service proxy and tells
 * the callbacks object; the request methods need that proxy. ifBillingSupportedCheck probes API
 * versions 6, 5 and 3 and records the chosen one in mApiVersion, which every later service call
 * passes, so it belongs before any product, purchase or consume request. Each request runs its
 * blocking remote call on a new thread and reports the returned Bundle or code to
 * IProviderGoogleCallbacks on that thread.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.log.PayLog;

import java.util.ArrayList;
import java.util.List;

/**
 * IProviderGoogle must extend ServiceConnection, because this instance is handed to bindService
 * and unbindService as the connection.
 */
public class GoogleServiceConnection implements IProviderGoogle {

    /**
     * Passed to startIntentSenderForResult, so the purchase activity can tell the billing result
     * apart from other activity results by comparing against it.
     */
    public static final int REQUEST_CODE = 1001;
    private final String TAG = GoogleServiceConnection.class.getSimpleName();

    private IProviderGoogleCallbacks mCallbacks;

    /**
     * Set only in onServiceConnected; every request method dereferences it on its worker thread,
     * so none of them may run before the connection exists.
     */
    private IInAppBillingService mService;

    /**
     * True only when the version 6 probe answered 0, and it is the gate for
     * requestLatestPurchaseForId.
     */
    private boolean mIABv6Supported;
    private boolean mSubscriptionsSupported;
    private boolean mSubscriptionUpdateSupported;
    /**
     * Static, so every instance shares it; it stays 0 until ifBillingSupportedCheck sets 6, 5 or
     * 3.
     */
    private static int mApiVersion;


    public GoogleServiceConnection(IProviderGoogleCallbacks callbacks) {
        PayLog.v(TAG, "creating google service connection");
        mCallbacks = callbacks;
    }


    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PayLog.v(TAG, "on service is connected");
        // asInterface turns the raw binder into a proxy for remote calls, but the callback still
        // receives the raw binder.
        mService = IInAppBillingService.Stub.asInterface(service);
        mCallbacks.onGoogleServiceConnected(service);
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        PayLog.v(TAG, "on service is disconnected");
        mCallbacks.onGoogleServiceDisconnected();
    }

    @Override
    public void ifBillingSupportedCheck(final String packageName) {
        PayLog.v(TAG, "check if billing is supported");
        Thread ifBillingCheckT = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // check for v6 supports
                    int response = mService.isBillingSupported(6, packageName, "inapp");
                    // A response of 0 means in-app billing is supported at that version; any other
                    // value drops to the next lower version.
                    if (response == 0) {
                        // set flags
                        mIABv6Supported = true;
                        mSubscriptionsSupported = true;
                        mSubscriptionUpdateSupported = true;
                        mApiVersion = 6;
                    } else {
                        // check for v5 support
                        response = mService.isBillingSupported(5, packageName, "inapp");
                        // Example: version 6 answers 3 and version 5 answers 0, so mApiVersion
                        // becomes 5, mIABv6Supported stays false and the callback gets 0.
                        if (response == 0) {
                            // set flags and sub api
                            mSubscriptionsSupported = true;
                            mSubscriptionUpdateSupported = true;
                            mApiVersion = 5;
                        } else {
                            // fall back to v3
                            response = mService.isBillingSupported(3, packageName, "inapp");
                            // Version 3 is recorded whatever it answers, so a nonzero response
                            // from this probe is the only sign of failure, and it reaches the
                            // callback.
                            mApiVersion = 3;
                        }
                    }
                    PayLog.v(TAG, "is billing supported " + response + " in API version " + mApiVersion);
                    mCallbacks.ifBillingIsSupportedResponse(response);
                } catch (RemoteException e) {
                    PayLog.e(TAG, "remote exception while checking if billing is supported; " + e.getMessage());
                    mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "remote exception while checking if billing is supported");
                }

            }
        });
        ifBillingCheckT.start();
    }


    @Override
    public void bindServiceToActivity(Activity activity) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage restricts the intent to the Play Store package; BIND_AUTO_CREATE starts the
        // service if needed, and the result arrives later through onServiceConnected.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void unbindServiceFromActivity(Activity activity) {
        // The guard skips unbinding when no connection was ever established.
        if (mService != null) {
            activity.unbindService(this);
        }
    }

    @Override
    public void requestPendingPurchases(final String packageName) {
        Thread pendingRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                PayLog.v(TAG, "request pending purchase");
                try {
                    // A null continuation token asks for the first page of owned in-app items; the
                    // whole Bundle goes to the callback unparsed.
                    Bundle ownedItems = mService.getPurchases(mApiVersion, packageName, "inapp", null);
                    mCallbacks.onRequestPendingPurchasesReturnedOwnedProducts(ownedItems);
                } catch (RemoteException e) {
                    PayLog.e(TAG, "remote exception on trying to get pending purchases " + e.getMessage());
                    mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "remote exception on trying to get pending purchases");
                }
            }
        });
        pendingRequestThread.start();
    }

    @Override
    public void requestLatestPurchaseForId(final String packageName) {
        // getPurchaseHistory needs API 6, so without it nothing is requested and no callback
        // fires.
        if (mIABv6Supported) {
            PayLog.v(TAG, "requesting purchase history");
            Thread getHistoryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle purchaseHistory = mService.getPurchaseHistory(mApiVersion, packageName, "inapp", null, null);
                        mCallbacks.onRequestProductHistoryReturnedProduct(purchaseHistory);
                    } catch (RemoteException e) {
                        // Here the failure is only logged and no error callback reaches the
                        // caller.
                        PayLog.e(TAG, "remote exception on trying to get purchase history " + e.getMessage());
                    }
                }
            });
            getHistoryThread.start();
        } else {
            PayLog.v(TAG, "iap api 6 is not supported; skipping get latest purchase step");
        }
    }

    @Override
    public void requestProducts(final List<String> products, final String packageName) {

        Thread productRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayLog.v(TAG, "starting with product request for products " + products + " and package name " + packageName + " with a total of " + products.size() + " products");
                    Bundle querySkusBundle = CreateQueryBundle(products);
                    Bundle productDetailsBundle = mService.getSkuDetails(mApiVersion, packageName, "inapp", querySkusBundle);
                    mCallbacks.onProductsReceived(productDetailsBundle);
                } catch (RemoteException e) {
                    PayLog.e(TAG, "remote exception while trying to request products " + e.getMessage());
                    mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "remote exception while trying to request products");
                }
            }
        });
        productRequestThread.start();

    }

    private Bundle CreateQueryBundle(List<String> products) {
        // Copied into an ArrayList because Bundle.putStringArrayList accepts only that type; an
        // empty list gives an empty query.
        ArrayList<String> skuList = new ArrayList<String>(products);
        PayLog.v(TAG, "created array list with products in size of " + skuList.size() + " : " + products);
        Bundle querySkus = new Bundle();
        // ITEM_ID_LIST is the key under which getSkuDetails reads the requested SKUs.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    @Override
    public void InitiatePurchase(final String packageName, final PaymentPurchase purchase, final Activity purchaseActivity) {

        Thread purchaseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PayLog.v(TAG, "creating buy intent bundle with following informations; package name " + packageName + ", product identifier " + purchase.Product.ProductIdentifier + ", developer payload " + purchase.Session.GetDeveloperPayload());
                    // The session's developer payload is sent with the buy request so it comes
                    // back with the purchase data.
                    Bundle buyIntentBundle = mService.getBuyIntent(mApiVersion, packageName,
                            purchase.Product.ProductIdentifier, "inapp", purchase.Session.GetDeveloperPayload());
                    int code = getResponseCodeFromBundle(buyIntentBundle);
                    PayLog.v(TAG, "buy intent response code is " + code);

                    // check the buy intent response code
                    if (code != 0) {
                        // A nonzero code goes to the callbacks and the purchase activity is left
                        // open on this path.
                        mCallbacks.handleGoogleResponseErrorCodes(code);
                    } else {
                        // check if purchase activity is not null
                        if (purchaseActivity == null) {
                            mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "purchase activity null on buy");
                            return;
                        } else {
                            // start buy intent with intent sender
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (pendingIntent == null) {
                                mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "pending intend for purchase null");
                            } else {
                                startPurchaseIntent(purchaseActivity, pendingIntent);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    PayLog.e(TAG, "remote exception while trying to buy products for purchase " + purchase.toString() + " with message " + e.getMessage());
                    // Both failures close the purchase activity, where there is one, without a callback.
                    if (purchaseActivity != null) {
                        purchaseActivity.finish();
                    }
                } catch (IntentSender.SendIntentException e) {
                    PayLog.e(TAG, "exception while trying to send purchase intent to main activity for purchase " + purchase.toString() + " " + e.getMessage());
                    purchaseActivity.finish();
                }

            }
        });
        purchaseThread.start();
    }


    @Override
    public void consume(final String packageName, final String token) {

        Thread consumeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The response code is forwarded unchecked, with 0 standing for a successful
                    // consume.
                    int response = mService.consumePurchase(mApiVersion, packageName, token);
                    PayLog.v(TAG, "consume response " + response);

                    mCallbacks.onConsumeFinished(response);

                } catch (RemoteException e) {
                    PayLog.e(TAG, "remote exception while trying to consume product with product id " + packageName + " with message " + e.getMessage());
                    mCallbacks.onGoogleServiceError(ErrorCodes.PaymentUnknownError, "remote exception while trying to consume product");
                }

            }
        });
        consumeThread.start();


    }

    private void startPurchaseIntent(Activity purchaseActivity, PendingIntent pendingIntent) throws IntentSender.SendIntentException {
        PayLog.v(TAG, "starting intent sender for result");
        // An empty fill-in Intent and zero flags send the PendingIntent unchanged; the outcome
        // comes back to the activity's onActivityResult under REQUEST_CODE.
        purchaseActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
    }

    @Override
    public int getResponseCodeFromBundle(Bundle bundle) {
        // Read as Object because the code may arrive as an Integer or as a Long.
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            PayLog.v(TAG, "Bundle with null response code, assuming OK (known issue)");
            // A missing code counts as success, so a Bundle without RESPONSE_CODE is treated as 0.
            return 0;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // The Long is narrowed to int, keeping only its low 32 bits; a Long of 7 returns 7.
            return (int) ((Long) code).longValue();
        } else {
            PayLog.v(TAG, "Unexpected type for bundle response code.");
            PayLog.v(TAG, code.getClass().getName());
            // In InitiatePurchase this exception escapes both catch blocks and ends the worker
            // thread with no callback.
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
    }


}
