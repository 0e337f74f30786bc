/*
 * Connects a Unity game to in-app billing through one lazily created IabHelper and reports every
 * outcome to a single Unity game object with UnitySendMessage. Initialize stores the SKU list, key
 * and target object name. It then starts an inventory query and registers a receiver so that each
 * PURCHASES_UPDATED broadcast runs another query. All state is static and shared: queryState
 * tracks the inventory query for Unity to poll, and storedInventory holds the last successful
 * result, which GetProductData and ConsumePurchase read. Helper setup runs on demand, and the
 * query and purchase paths continue from its callback.
 */
package com.pelvotix.androidstore;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.pelvotix.androidstore.utils.IabHelper;
import com.pelvotix.androidstore.utils.IabResult;
import com.pelvotix.androidstore.utils.Inventory;
import com.pelvotix.androidstore.utils.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge {
	private static final String LOG_TAG = "IAP.UnityBridge";
	/**
	 * Only stored here and handed back by GetPublicKey.
	 */
	private static String __publicKey;
	/**
	 * Target of every UnitySendMessage call; it is null until Initialize assigns it.
	 */
	private static String __gameObjectName;
	private static String[] __requestedSkus;

	//Inventory query state
	private static final int QUERY_STATE_NOT_INITIALIZED = -1;
	private static final int QUERY_STATE_IN_PROGRESS = 0;
	private static final int QUERY_STATE_SUCCESS = 1;
	private static final int QUERY_STATE_LESS_THAN_EXPECTED = 2;
	private static final int QUERY_STATE_PAYMENT_IS_DISABLED = 3;
	private static final int QUERY_STATE_FAILED = 4;
	/**
	 * Set to IN_PROGRESS when a query starts, then to SUCCESS, LESS_THAN_EXPECTED,
	 * PAYMENT_IS_DISABLED or FAILED by the query or setup callbacks.
	 */
	private static int queryState = QUERY_STATE_NOT_INITIALIZED;

	private static IabBroadcastReceiver broadcastReceiver;
	private static IabHelper helper;
	private static Inventory storedInventory;

	public static void Initialize(String[] skus, String gameObjectName, String publicKey) {
		UBLog("Initialize with SKUS: " + Arrays.toString(skus) + " gameObjectName: " + gameObjectName + " and pk: " + publicKey);
		__publicKey = publicKey;
		__gameObjectName = gameObjectName;
		__requestedSkus = skus;

		UpdateInventoryAndInitPurchaseListener();
	}

	/**
	 * Repeats the same sequence as Initialize with the stored SKUs and target; receiver
	 * registration is skipped if a receiver is still registered.
	 */
	public static void Restart() {
		Log.d(LOG_TAG, "Restart");
		UpdateInventoryAndInitPurchaseListener();
	}

	private static void UpdateInventoryAndInitPurchaseListener(){
		UpdateInventory();
		InitPurchaseUpdatedIntent();
	}

	/**
	 * An unregister error is only logged, and the field is cleared anyway so a later Restart
	 * registers a fresh receiver.
	 */
	public static void Stop() {
		Log.d(LOG_TAG, "stop");
		if (broadcastReceiver != null) {
			try {
				UnityPlayer.currentActivity.unregisterReceiver(broadcastReceiver);
			} catch (Exception e) {
				UBLog("Exception encountered on unregister receiver : " + e.getMessage());
			}

			broadcastReceiver = null;
		}
	}

	private static void InitPurchaseUpdatedIntent() {
		// This guard keeps repeated Initialize or Restart calls from registering a second receiver
		// for the same broadcast.
		if (broadcastReceiver == null) {
			IabBroadcastReceiver.IabBroadcastListener broadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {

				@Override
				public void receivedBroadcast() {
					UpdateInventory();
				}
			};
			broadcastReceiver = new IabBroadcastReceiver(broadcastListener);
			IntentFilter broadcastFilter = new IntentFilter(
					"com.android.vending.billing.PURCHASES_UPDATED");
			UBLog("Setting up PURCHASES_UPDATED receiver");
			UnityPlayer.currentActivity.registerReceiver(broadcastReceiver,
					broadcastFilter);
		}
	}

	public static void MakePurchase(final String productId) {
		// Before setup completes, setup is started with a listener that calls MakePurchase again
		// on success. A setup failure goes through finishWithFailure, so Unity sees an empty
		// ProductsLoaded rather than a transaction message.
		if (helper().mSetupDone == false){
			IabHelper.OnIabSetupFinishedListener afterSetupListener = new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						MakePurchase(productId);
					} else finishWithFailure(result);
				}
			};
			setupIabHelper(afterSetupListener);
		} else if(helper().GetAsyncInProgress()) {
			Log.w(LOG_TAG, "Helper operation " + helper().GetAsyncOperationInProgress() + " in progress, can't start purchase flow");
			// The helper allows one async operation at a time, so a busy helper is reported as a
			// cancellation with code 1.
			sendTransactionCancelled(1, productId, "Helper operation " + helper().GetAsyncOperationInProgress() + " in progress, can't start purchase flow");
		} else {
			IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
					= new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					UBLog("Purchase finished: " + result + ", purchase: " + purchase);
					if (result.isFailure()) {
						// A user cancel is reported to Unity as TransactionCancelled; every other
						// failure code goes out as TransactionFailed.
						if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED){
							sendTransactionCancelled(result.getResponse(), productId, result.getMessage());
						} else {
							sendTransactionFailed(result.getResponse(), productId, result.getMessage());
						}
					} else {
						UBLog("Purchase successful.");
						sendPaymentSucceeded(purchase);
					}
				}
			};
			try {
				// Exceptions thrown while starting the flow are reported as TransactionFailed with
				// code 3; later outcomes arrive through purchaseFinishedListener.
				helper().launchPurchaseFlow(UnityPlayer.currentActivity, productId, 10001, purchaseFinishedListener);
			} catch (Exception e) {
				sendTransactionFailed(3, productId, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public static int GetProductQueryState() {
		return queryState;
	}

	/**
	 * storedInventory is null before the first successful query and after any failure, so this is
	 * meant for use once queryState is SUCCESS or LESS_THAN_EXPECTED.
	 */
	public static String GetProductData(String productId){
		return storedInventory.getSkuDetails(productId).getJson();
	}

	public static String GetPublicKey(){return __publicKey;}

	/**
	 * Only purchases present in the last stored inventory can be consumed; the outcome reaches
	 * Unity through mConsumeFinishedListener.
	 */
	public static void ConsumePurchase(String productId) throws Exception {
		Purchase purchase = storedInventory.getPurchase(productId);
		if (purchase == null) {
			throw new Exception("Trying to consume invalid productIds : " + productId + " did not find a purchase ");
		}
		helper().consumeAsync(storedInventory.getPurchase(productId), mConsumeFinishedListener);
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// State and inventory are updated before ProductsLoaded is sent, so a Unity handler that
		// polls GetProductQueryState sees the new result. For SKUs a and b the message text is
		// "a|b"; an empty set sends "". Every purchase still owned is then sent as
		// PaymentSucceeded, so each query re-delivers unconsumed purchases.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				finishWithFailure(result);
			} else {
				Set<String> skus = inventory.getSkus();
				setSuccessfulQueryState(skus);
				storedInventory = inventory;
				String skusText = "";
				if (!skus.isEmpty()) {
					skusText = TextUtils.join("|", skus);
				}
				UBLog("Loaded SKUS: " + skusText + " with results : " + result.getMessage() + " pending count " + inventory.getAllPurchases().size());
				UnityPlayer.UnitySendMessage(__gameObjectName, "ProductsLoaded", skusText);
				for (Purchase purchase : inventory.getAllPurchases()) {
					sendPaymentSucceeded(purchase);
				}
			}
		}
	};

	/**
	 * If the helper is busy, the call returns without touching queryState, so a broadcast arriving
	 * during a purchase or consume does not start a refresh.
	 */
	private static void UpdateInventory() {
		if(helper().GetAsyncInProgress()) {
			Log.w(LOG_TAG, "Helper operation " + helper().GetAsyncOperationInProgress() + " in progress, can't update inventory");
		} else if (__requestedSkus == null){
			Log.w(LOG_TAG, "SKUs not initialised, can't update inventory");
		}else if (queryState == QUERY_STATE_IN_PROGRESS){
			UBLog("Query already in progress");
		} else {
			// Marked in progress before setup begins, so a second call during setup hits the
			// in-progress guard instead of starting another setup.
			queryState = QUERY_STATE_IN_PROGRESS;
			if (helper().mSetupDone == false) {
				UBLog("Helper is not setup yet");
				setupIabHelper(null);
			} else {
				UBLog("Query inventory");
				try {
					helper().queryInventoryAsync(true, Arrays.asList(__requestedSkus), null, mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					UBLog("Error on inventory query : " + e.getMessage());
				}
			}
		}
	}

	//If setupFinishedListener is null, will just query inventory after setup is finished
	private static void setupIabHelper(IabHelper.OnIabSetupFinishedListener setupFinishedListener) {
		UBLog("Setting up IabHelper...");
		IabHelper.OnIabSetupFinishedListener listener = setupFinishedListener != null? setupFinishedListener : new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					finishWithFailure(result);
				} else {
					try {
						UBLog("Query inventory");
						helper().queryInventoryAsync(true, Arrays.asList(__requestedSkus), null, mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						UBLog("Error on inventory query : " + e.getMessage());
					}
				}
			}
		};
		helper().startSetup(listener);
	}

	private static void setFailedQueryState(IabResult result) {
		// Billing unavailable is kept apart as PAYMENT_IS_DISABLED; any other failure becomes
		// QUERY_STATE_FAILED.
		if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
			queryState = QUERY_STATE_PAYMENT_IS_DISABLED;
		} else {
			queryState = QUERY_STATE_FAILED;
		}
	}

	private static void setSuccessfulQueryState(Set<String> skusWithDetails) {
		// Compares the number of SKUs returned with the number requested: with three requested and
		// details for two, the state becomes LESS_THAN_EXPECTED.
		if (skusWithDetails.size() == __requestedSkus.length) {
			queryState = QUERY_STATE_SUCCESS;
		} else {
			queryState = QUERY_STATE_LESS_THAN_EXPECTED;
		}
	}

	// Callback for when a consumption is finished
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			UBLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				UBLog("Consumption successful. Provisioning.");
				// TransactionSucceeded carries the bare SKU string, while failures carry a JSON
				// object.
				UnityPlayer.UnitySendMessage(__gameObjectName, "TransactionSucceeded", purchase.getSku());
			} else {
				sendTransactionFailed(result.getResponse(), purchase.getSku(), result.getMessage());
			}
			UBLog("End consumption flow.");
		}
	};

	/**
	 * Created on first use with whichever activity is current at that moment. The same instance is
	 * also assigned to PaymentEnabledUnityPlayerActivity.helper, so both classes share it.
	 */
	private static IabHelper helper(){
		if (helper == null) {
			UBLog("Creating helper");
			helper = new IabHelper(UnityPlayer.currentActivity);
			UBLog("Adding helper instance to PaymentEnabledUnityPlayerActivity");
			PaymentEnabledUnityPlayerActivity.helper = helper;
		}
		return helper;
	}

	/**
	 * Unity receives the same ProductsLoaded message with empty text as for a successful query
	 * that found no SKUs; GetProductQueryState tells the two apart.
	 */
	private static void finishWithFailure(IabResult result) {
		UBLog("Finished with failure: " + result.getMessage());
		setFailedQueryState(result);
		storedInventory = null;
		UnityPlayer.UnitySendMessage(__gameObjectName, "ProductsLoaded", "");
	}

	/**
	 * Sends JSON with the keys result, sku and message, for example a busy-helper cancel with
	 * result 1.
	 */
	private static void sendTransactionCancelled(int result, String sku, String message){
		Map<String, Object> cancelledMessageData = new HashMap<String, Object>();
		cancelledMessageData.put("result", result);
		cancelledMessageData.put("sku", sku);
		cancelledMessageData.put("message", message);
		UnityPlayer.UnitySendMessage(__gameObjectName, "TransactionCancelled", new JSONObject(cancelledMessageData).toString());
	}

	/**
	 * A JSONException is only printed, so Unity may still receive an object with rawData or
	 * signature missing.
	 */
	private static void sendPaymentSucceeded(Purchase purchase) {
		UBLog("sending payment succeeded " + purchase.getOriginalJson());
		JSONObject paymentInfo = new JSONObject();
		try {
			paymentInfo.put("rawData", purchase.getOriginalJson());
			paymentInfo.put("signature", purchase.getSignature());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UnityPlayer.UnitySendMessage(__gameObjectName, "PaymentSucceeded", paymentInfo.toString());
	}

	private static void sendTransactionFailed(int result, String sku, String message){
		Map<String, Object> failedMessageData = new HashMap<String, Object>();
		failedMessageData.put("result", result);
		failedMessageData.put("sku", sku);
		failedMessageData.put("message", message);
		UnityPlayer.UnitySendMessage(__gameObjectName, "TransactionFailed", new JSONObject(failedMessageData).toString());
	}

	/**
	 * Every message is relayed to Unity at DEBUG level, whichever logcat level ForceInfoLog
	 * selects.
	 */
	private static void UBLog(String text) {
		relayLogMessage(Log.DEBUG, text);
		if (IabHelper.ForceInfoLog) {
			Log.i(LOG_TAG, text);
		} else {
			Log.d(LOG_TAG, text);
		}
	}

	/**
	 * The message is JSON with the keys level and message, sent only while RelayLogMessagesToUnity
	 * is set.
	 */
	public static void relayLogMessage(int level, String msg){
		if (IabHelper.RelayLogMessagesToUnity) {
			HashMap<String, Object> msgData = new HashMap<>();
			msgData.put("level", level);
			msgData.put("message", msg);
			UnityPlayer.UnitySendMessage(__gameObjectName, "LogNativeMessage", new JSONObject(msgData).toString());
		}
	}
}
