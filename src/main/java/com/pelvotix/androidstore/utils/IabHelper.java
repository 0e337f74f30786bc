/*
 * Wraps the store's billing service. startSetup binds it and checks in-app support, and until
 * onServiceConnected stores mService the other calls have no service to use. Inventory queries and
 * consumes run on a new thread each and post their result to the main thread. The purchase flow
 * starts the store's intent and ends only when the activity passes its result to
 * handleActivityResult. The mAsyncInProgress flag allows one such operation at a time:
 * flagStartAsync sets it before work begins, and flagEndAsync clears it just before the listener
 * runs.
 */
package com.pelvotix.androidstore.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pelvotix.androidstore.UnityBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API 3): setup, inventory queries, the
 * purchase flow and consumption. One asynchronous operation runs at a time; listeners are called
 * on the main thread.
 */
public class IabHelper {
	private static final String LOG_TAG = "IAP.IabHelper";
	/**
	 * Passed as the API version to every service call.
	 */
	private static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also what startSetup reports itself when no service resolves or binding fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative so they never collide with the store's codes, which are
	 * zero or above.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/** Log to logcat at INFO instead of DEBUG. */
	public static boolean ForceInfoLog = false;
	/** Also send the log lines to Unity as LogNativeMessage. */
	public static boolean RelayLogMessagesToUnity = false;

	/**
	 * Set only after isBillingSupported returns OK for in-app items.
	 */
	public boolean mSetupDone = false;

	/**
	 * The application context, so the helper keeps no reference to the activity it was built with.
	 */
	private final Context mContext;
	/**
	 * Every asynchronous result is posted here, so listeners run on the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	private IInAppBillingService mService;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Request code and listener of the pending purchase flow; set only once the buy intent is
	 * about to be started.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public IabHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	/** Binds the Play Store's billing service and checks that it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package makes only the Play Store's service answer the bind.
		serviceIntent.setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// A non-OK store code is passed to the listener unchanged, and mSetupDone stays
				// false.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		// If no service resolves or bindService returns false, the listener is called at once.
		// Otherwise it is called later from onServiceConnected.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean GetAsyncInProgress() {
		return mAsyncInProgress;
	}

	public String GetAsyncOperationInProgress() {
		return mAsyncOperation;
	}

	/** Queries the owned purchases and, when querySkuDetails, the details of the skus asked for. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Throws before any thread starts if another operation is running, so the flag is left as
		// it was.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// With querySkuDetails false, null is passed, and queryType fetches owned
					// purchases only.
					int response = queryType(inventory, ITEM_TYPE_INAPP, querySkuDetails ? moreItemSkus : null);
					// Subscriptions are queried only when the in-app query succeeded and a subs
					// list was given, even if it is empty.
					if (response == BILLING_RESPONSE_RESULT_OK && moreSubsSkus != null) {
						response = queryType(inventory, ITEM_TYPE_SUBS, querySkuDetails ? moreSubsSkus : null);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException | NullPointerException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				// flagEndAsync runs before the listener, so the listener may start the next
				// operation itself.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						// On failure the listener gets a null inventory, even if some purchases
						// were already collected.
						listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	/**
	 * Collects every page of owned purchases for one item type, then the details of the skus asked
	 * for. Returns the first non-OK store code, or the details call's code.
	 */
	private int queryType(Inventory inventory, String itemType, List<String> skus) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			// The first call passes a null token; each later call passes the token the previous
			// page returned.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Purchase data and signatures are parallel lists, matched by index.
			for (int i = 0; i < data.size(); i++) {
				// Purchases are keyed by sku, so a later purchase of the same sku replaces an
				// earlier one.
				inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		// With no skus the details call is skipped and OK is returned.
		if (skus == null || skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle request = new Bundle();
		request.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, request);
		int response = details.getInt("RESPONSE_CODE");
		// On a non-OK code no details are added and the code is returned as is.
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				inventory.addSkuDetails(new SkuDetails(json));
			}
		}
		return response;
	}

	/** Opens the store's purchase screen for an in-app product; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			// Always an in-app item with an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the intent starts so handleActivityResult can recognise the
				// result. The async flag stays set until that result arrives.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item " + sku);
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Every failure path clears the flag and calls the listener synchronously with a null
		// purchase.
		logError(failure.getMessage());
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Ends the purchase flow with the purchase screen's result; false when the result is not the flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for another request's code, or when no flow is pending. A second delivery
		// of the same result is refused because the listener is cleared below.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		// A missing RESPONSE_CODE extra counts as OK. Null data is caught by the next branches.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancellation is checked first, whatever the data holds.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			try {
				Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException | NullPointerException e) {
				// Unparsable purchase data ends the flow as IABHELPER_BAD_RESPONSE with no
				// purchase.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		// True whenever the result belonged to the flow, including failures.
		return true;
	}

	/** Consumes an owned in-app purchase, so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The store identifies what to consume by the purchase's token.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// As in queryInventoryAsync, the flag is cleared before the listener runs.
						flagEndAsync();
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		// For example, calling consumeAsync during an inventory refresh throws, naming both
		// "consume" and "refresh inventory".
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncInProgress = true;
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	private void logDebug(String msg) {
		// Every debug line is also handed to UnityBridge.relayLogMessage, besides logcat.
		UnityBridge.relayLogMessage(Log.DEBUG, msg);
		if (ForceInfoLog) {
			Log.i(LOG_TAG, msg);
		} else {
			Log.d(LOG_TAG, msg);
		}
	}

	private void logError(String msg) {
		UnityBridge.relayLogMessage(Log.ERROR, msg);
		Log.e(LOG_TAG, msg);
	}
}
