/*
 * Connects a ListenerTargetCPP listener to the IGPurchaseController. Callers register the
 * controller, subscribe this object to twelve purchase events, connect, request products and buy
 * them. Events come back through fireEvent and scheduleCallback, which turn the controller's
 * payloads into listener calls. State is split between static flags (registered, added as
 * listener, connected), which are shared by all wrapper objects, and the fields of the single
 * shared instance. purchaseProduct looks products up in the map that the products-updated event
 * fills, so products must be requested and delivered before any purchase.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.soldelin.androidpayment.controller.IGLocalProduct;
import com.soldelin.androidpayment.controller.IGProduct;
import com.soldelin.androidpayment.controller.IGPurchaseConfig;
import com.soldelin.androidpayment.controller.IGPurchaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IGPaymentWrapper implements IGPaymentObservable.IGPaymentObserver<IGPurchaseController.IGPurchaseEvent, Object> {
	/**
	 * Passed unchanged as the user-agent argument of every purchaseProduct call; it stays null
	 * unless set from outside.
	 */
	public static String userAgent = null;
	private static final String TAG = IGPaymentWrapper.class.getSimpleName();

	/**
	 * Created anew in addTarget. Every event callback goes to it, so it is null until addTarget
	 * has run.
	 */
	private ListenerTargetCPP listener;
	/**
	 * Static, so the flag is shared by all wrapper objects. removeTarget clears it, which makes
	 * the next connect subscribe again.
	 */
	private static boolean alreadyAddedAsListener = false;
	private static boolean alreadyConnected = false;
	/**
	 * Keeps init and the int-based registerPurchaseController from registering the controller
	 * again once either has done so.
	 */
	private static boolean alreadyRegistered = false;
	private static IGPurchaseController purchaseController;
	/**
	 * Keyed by local product id. It is null until the first products-updated event, and each later
	 * update replaces it whole.
	 */
	private Map<String, IGProduct> productsMapping;
	/**
	 * Null until setPurchaseConfig is called. purchaseProduct passes it on, and the purchased and
	 * finished events read market, world and player id from it.
	 */
	private IGPurchaseConfig purchaseConfig;

	private static IGPaymentWrapper instance;
	private IGPaymentConfig paymentConfig;

	/**
	 * Read by the int-based registerPurchaseController, so init(Activity) must be called before
	 * it.
	 */
	public static Activity m_activity = null;
	/**
	 * Used to post callbacks to the UI thread and by the static registerPurchaseController. It
	 * must be non-null whenever scheduleOnUiThread is true and a callback has to be posted.
	 */
	public static Activity mainActivity = null;

	// change here, if onConnectedToService, ... events needs to be called in the UI thread
	public static Boolean scheduleOnUiThread = true;

	public enum ConfigPaymentBackend {
		develop, staging, production
	}

	/**
	 * Returns false without touching the controller when none is registered, so the caller can
	 * handle the result itself. Otherwise it returns the controller's answer.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if(!IGPurchaseController.isRegistered()) {
			return false;
		}
		PaymentLog.v(TAG, "handleActivityResult requestCode: %s resultCode: %s", String.valueOf(requestCode), String.valueOf(resultCode));
		return purchaseController.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Like onPause and the other pass-through methods, this needs purchaseController to have been
	 * set by init or registerPurchaseController, or it throws a NullPointerException.
	 */
	public void onResume(Activity activity) {
		PaymentLog.v(TAG, "onResume");
		purchaseController.onResume(activity);
	}

	public void onPause() {
		PaymentLog.v(TAG, "onPause");
		purchaseController.onPause();
	}

	/**
	 * Creates one shared instance on the first call and returns that same object on later calls.
	 * The return type is Object, so getWrapper casts it back.
	 */
	public static Object getInstance() {
		PaymentLog.v(TAG, "get Instance() ");
		if (instance == null) {
			instance = new IGPaymentWrapper();
		}
		return instance;
	}

	public static IGPaymentWrapper getWrapper() {
		return (IGPaymentWrapper) getInstance();
	}

	// to init wrapper before registering
	public void init(Activity activity) {
		m_activity = activity;
	}

	/**
	 * Stores the config on every call but registers the controller only if neither registration
	 * path has done so yet. Every call re-reads the controller.
	 */
	public void init(Activity activity, IGPaymentConfig config) {
		paymentConfig = config;
		PaymentLog.v(TAG, "init");

		if (alreadyRegistered == false) {
			IGPurchaseController.registerPurchaseController(activity, config);
			alreadyRegistered = true;
		}

		purchaseController = IGPurchaseController.getPurchaseController();
	}

	/**
	 * Converts the integer codes first, so an unknown code throws a RuntimeException before
	 * anything is registered. For example, (0, key, 2, false) yields GooglePlay with the
	 * production backend.
	 */
	public void registerPurchaseController(int paymentProvider, String base64PublicKey, int paymentBackend, boolean isUsingStartMarketActivity) {
		IGPaymentConfig.ConfigPaymentProvider paymentProviderObj = parsePaymentProviderFromInt(paymentProvider);
		IGPaymentConfig.ConfigPaymentBackend paymentBackendObj = parsePaymentBackendFromInt(paymentBackend);
		paymentConfig = new IGPaymentConfig(paymentProviderObj, base64PublicKey, paymentBackendObj, isUsingStartMarketActivity);

		if (alreadyRegistered == false) {
			IGPurchaseController.registerPurchaseController(m_activity, paymentConfig);
			alreadyRegistered = true;
		}
		purchaseController = IGPurchaseController.getPurchaseController();
	}

	/**
	 * Maps 0, 1 and 2 to develop, staging and production; any other value throws.
	 */
	private IGPaymentConfig.ConfigPaymentBackend parsePaymentBackendFromInt(int paymentBackend) {
		IGPaymentConfig.ConfigPaymentBackend paymentBackendObj;
		switch (paymentBackend) {
			case 0:
				paymentBackendObj = IGPaymentConfig.ConfigPaymentBackend.develop;
				break;
			case 1:
				paymentBackendObj = IGPaymentConfig.ConfigPaymentBackend.staging;
				break;
			case 2:
				paymentBackendObj = IGPaymentConfig.ConfigPaymentBackend.production;
				break;
			default:
				throw new RuntimeException(String.format("Requested payment backend with id %d is unknown", paymentBackend));
		}
		return paymentBackendObj;
	}

	/**
	 * Accepts only 0, which means GooglePlay.
	 */
	private IGPaymentConfig.ConfigPaymentProvider parsePaymentProviderFromInt(int paymentProvider) {
		switch (paymentProvider) {
			case 0:
				return IGPaymentConfig.ConfigPaymentProvider.GooglePlay;
			default:
				throw new RuntimeException(String.format("Requested payment provider with id %d is unknown", paymentProvider));
		}
	}

	/**
	 * Looks the product up in the map built by the products-updated event. With no map yet or an
	 * unknown id, it only logs. An empty devPayLoad is passed on as null. Any exception is caught
	 * and printed, so failures never reach the caller.
	 */
	public void purchaseProduct(String id, String devPayLoad) {
		try {
			PaymentLog.v(TAG, "Calling purchase Product");
			if (productsMapping == null) {
				PaymentLog.v(TAG, "Products not requested yet");
			} else {
				IGProduct product = productsMapping.get(id);

				if (product == null) {
					PaymentLog.v(TAG, "Product is empty");
				} else {
					PaymentLog.v(TAG, "Calling purchase Product with ID: %s", product.getProduct().getProductId());
					purchaseController.purchaseProduct(productsMapping.get(id), !devPayLoad.equals("") ? devPayLoad : null, null, userAgent, null, purchaseConfig);
					PaymentLog.v(TAG, "Did called purchase");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * On the first call this adds the targets and recurses once; addTarget sets
	 * alreadyAddedAsListener, which ends the recursion. alreadyConnected is set right before
	 * controller.connect(), before any connected event arrives, and cleared when the connection
	 * fails. Later calls do not reconnect unless it failed. They only replay onConnectedToService
	 * to the listener.
	 */
	public void connect() {
		PaymentLog.v(TAG, "Entered JAVA CONNECT");
		if (alreadyAddedAsListener) {
			if (alreadyConnected) {
				PaymentLog.v(TAG, "Schedule onConnectedToService at main thread");
				if (scheduleOnUiThread) {
					// Needs mainActivity to be non-null. The replayed callback then runs later on
					// the UI thread, not before connect returns.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							PaymentLog.v(TAG, "Run on mainthreadd onConnectedToService");
							listener.onConnectedToService();
						}
					});
				} else {

					listener.onConnectedToService();
				}
			} else {
				PaymentLog.v(TAG, "Set already connected");
				alreadyConnected = true;
				PaymentLog.v(TAG, "Call connect");
				purchaseController.connect();
			}
			PaymentLog.v(TAG, "connect");
		} else {
			PaymentLog.v(TAG, "Add target");
			addTarget();
			PaymentLog.v(TAG, "Connect");
			connect();
		}
	}

	public void completeInterruptedPurchase() {
		PaymentLog.v(TAG, "completeInterruptedPurchase");
		purchaseController.completeFailedPurchase();
	}

	public void continueInterruptedPurchase() {
		PaymentLog.v(TAG, "continueInterruptedPurchase");
		purchaseController.continueInterruptedPurchase();
	}

	public void cancelInterruptedPurchase() {
		PaymentLog.v(TAG, "cancelInterruptedPurchase");
		purchaseController.cancelInterruptedPurchase();
	}

	public void didReceivePremiumCurrencyForProductionWithIdentifier(String productIdentifier) {
		PaymentLog.v(TAG, "didReceivePremiumCurrencyForProductionWithIdentifier   " + productIdentifier);
		purchaseController.didReceivePremiumCurrencyForProductWithExternalProductIdentifier(productIdentifier);
	}

	public void requestPendingPurchases() {

		PaymentLog.v(TAG, "requestPendingPurchases");
		purchaseController.requestPendingPurchases();

	}

	/**
	 * playerID must be a decimal integer string: "42" becomes 42, while "abc" throws a
	 * NumberFormatException to the caller. The new config replaces any earlier one for later
	 * purchases and events.
	 */
	public void setPurchaseConfig(String world, String market, String playerID) {
		PaymentLog.v(TAG, "setPurchaseConfig");

		IGPurchaseConfig config = new IGPurchaseConfig();
		config.setWorld(world);
		config.setMarket(market);
		config.setPlayerId(Integer.parseInt(playerID));
		purchaseConfig = config;
	}


	/**
	 * Unlike the other registration paths, this one ignores alreadyRegistered and does not update
	 * purchaseController.
	 */
	public static void registerPurchaseController(IGPaymentConfig config) {
		PaymentLog.v(TAG, "registerPurchaseController");
		IGPurchaseController.registerPurchaseController(mainActivity, config);
	}

	/**
	 * Replaces the listener and subscribes this object to all twelve events that scheduleCallback
	 * handles. The next connect relies on the flag set at the end.
	 */
	public void addTarget() {
		PaymentLog.v(TAG, "addTarget");
		listener = new ListenerTargetCPP();
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchased);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailed);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventCancelled);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedAsRestorable);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFinished);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknown);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknownProductsFound);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventConnectedToService);
		purchaseController.addTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedToConnectToService);
		alreadyAddedAsListener = true;
	}

	/**
	 * Unsubscribes the same twelve events and clears the flag, so the next connect calls addTarget
	 * again. The listener object is kept.
	 */
	public void removeTarget() {
		PaymentLog.v(TAG, "removeTarget");
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPurchased);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailed);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventCancelled);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedAsRestorable);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFinished);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknown);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknownProductsFound);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventConnectedToService);
		purchaseController.removeTarget(this, IGPurchaseController.IGPurchaseEvent.IGPurchaseEventFailedToConnectToService);
		alreadyAddedAsListener = false;

		PaymentLog.v(TAG, "targets removed");
	}


	/**
	 * Wraps each id in an IGProductCPP before asking the controller. Nothing is returned here;
	 * results come back later through fireEvent.
	 */
	public void reuestPurchaseableProductsForLocalProducts(ArrayList<String> localProducts) {
		PaymentLog.v(TAG, "requestPurchaseableProductsForLocalPrpducts");
		ArrayList<IGLocalProduct> list = new ArrayList<IGLocalProduct>();
		for (String productId : localProducts) {
			IGProductCPP localProduct = new IGProductCPP();
			PaymentLog.v(TAG, productId);
			localProduct.setProductId(productId);
			list.add(localProduct);
		}

		purchaseController.requestPurchasableProductsForLocalProducts(list);
	}

	@Override
	public void fireEvent(IGPurchaseController.IGPurchaseEvent event, Object param) {
		PaymentLog.v(TAG, "FireEvent %s", event.getClass().getSimpleName());
		// Only a call from a background thread is posted to the main thread. A call already on the
		// main thread is dispatched synchronously. Each posted Runnable keeps its own event and param.
		if (scheduleOnUiThread && Looper.getMainLooper().getThread() != Thread.currentThread()) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scheduleCallback(event, param);
				}
			});
		} else {
			scheduleCallback(event, param);
		}
	}

	/**
	 * Runs on the UI thread when fireEvent posted it, and otherwise on the calling thread. Each
	 * case casts param to the type its event carries, so a mismatched payload throws a
	 * ClassCastException.
	 */
	public void scheduleCallback(IGPurchaseController.IGPurchaseEvent event, Object param) {

		switch (event) {
			case IGPurchaseEventPurchasableProductsUpdated:
				ArrayList<IGProduct> products = (ArrayList<IGProduct>) param;
				ArrayList<IGRemoteProduct> remoteProducts = new ArrayList<IGRemoteProduct>();
				// A fresh map replaces the old one, so products missing from this update can no
				// longer be bought. If two products share a local id, the later one wins in the
				// map, but both stay in the list sent to the listener.
				productsMapping = new HashMap<String, IGProduct>();
				for (IGProduct product : products) {
					PaymentLog.v(TAG, "schedule callback for product id %s", product.getLocalProduct().getProductId());
					productsMapping.put(product.getLocalProduct().getProductId(), product);
					remoteProducts.add(product.getProduct());
				}
				// The listener gets the remote products in the same order as the update.
				listener.onProductList(remoteProducts);

				break;

			case IGPurchaseEventConnectedToService:

				listener.onConnectedToService();
				break;
			case IGPurchaseEventFailedToConnectToService:
				// Clearing the flag makes the next connect call controller.connect again instead
				// of only replaying the connected callback.
				alreadyConnected = false;
				listener.onFailedToConnectToService((String) param);
				break;
			case IGPurchaseEventPurchased:
				IGPayment payment = (IGPayment) param;
				// Only an exact IGRestorablePayment is rebuilt, not a subclass. The receipt's
				// productId (for example "ger_180_1") is combined with market, world and player id
				// from purchaseConfig into a new IGPayment, with 0 and single-space strings for
				// the remaining arguments. This needs setPurchaseConfig to have run.
				if (param.getClass() == IGRestorablePayment.class) {
					IGRestorablePayment restoPayment = (IGRestorablePayment) param;
					PaymentLog.v(TAG, "FireEvent %s", restoPayment.getReceiptAsJSON());
					PaymentLog.v(TAG, "FireEvent %s", restoPayment.getSignature());
					JSONObject result = null;
					try {
						result = new JSONObject(restoPayment.getReceiptAsJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String productId = " ";
					try {
						productId = result.getString("productId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					payment = new IGPayment(new IGProductIdentifier(productId), " ", purchaseConfig.getMarket(), purchaseConfig.getWorld(), purchaseConfig.getPlayerId(), 0, " ");
				}
				PaymentLog.v(TAG, "FireEvent %s", payment);
				listener.onDidPurchased(payment);
				break;
			case IGPurchaseEventPendingPurchasesUpdated:
				// The event's param is ignored; the list is copied from the controller's current
				// restorable payments.
				ArrayList<IGRestorablePayment> restoPayments = new ArrayList<IGRestorablePayment>();
				for (IGRestorablePayment restorablePayment : purchaseController.getRestorablePayments()) {
					restoPayments.add(restorablePayment);
				}

				// TODO (javadoc) difference between failed and restoPayments?
				ArrayList<IGPayment> failed = new ArrayList<IGPayment>();
				listener.onPendingPurchasesUpdated(restoPayments, failed);
				break;

			case IGPurchaseEventRequestingProductsFailed:
				listener.onProductListUnavailable();
				break;
			case IGPurchaseEventUnknownProductsFound:
				PaymentLog.v(TAG, "unknown/invalid products found");

				ArrayList<IGLocalProduct> unknownProducts = (ArrayList<IGLocalProduct>) param;
				ArrayList<IGRemoteProduct> remoteProductsFound = new ArrayList<IGRemoteProduct>();
				for (IGLocalProduct unknownProduct : unknownProducts) {
					PaymentLog.v(TAG, "unknown product found %s", unknownProduct.getProductId());
					// Only the id is filled in; every other argument of the remote product is
					// null.
					remoteProductsFound.add(new IGRemoteProduct(null, unknownProduct.getProductId(), null, null, null, null));
				}

				listener.onUnkownProductFound(remoteProductsFound);
				break;
			case IGPurchaseEventUnknown:
				listener.onUnkownEvent();
				break;
			case IGPurchaseEventCancelled:
				listener.onDidCancelled();
				break;
			case IGPurchaseEventFinished:
				IGPayment finishedPayment = (IGPayment) param;

				// Rebuilds a restorable payment the same way as the purchased case, then hands the
				// result to onPaymentDidFinish.
				if (param.getClass() == IGRestorablePayment.class) {
					IGRestorablePayment restoPayment = (IGRestorablePayment) param;
					PaymentLog.v(TAG, "FireEvent %s", restoPayment.getReceiptAsJSON());
					PaymentLog.v(TAG, "FireEvent %s", restoPayment.getSignature());
					JSONObject result = null;
					try {
						result = new JSONObject(restoPayment.getReceiptAsJSON());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String productId = " ";
					try {
						productId = result.getString("productId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					finishedPayment = new IGPayment(new IGProductIdentifier(productId), " ", purchaseConfig.getMarket(), purchaseConfig.getWorld(), purchaseConfig.getPlayerId(), 0, " ");
				}

				PaymentLog.v(TAG, "FireEvent %s", finishedPayment);
				listener.onPaymentDidFinish(finishedPayment);
				break;
			case IGPurchaseEventFailed:
				// The listener always receives this fixed text, with the payment passed through
				// from param.
				String error = "error";
				IGPayment paymentFailed = (IGPayment) param;
				listener.onPaymentDidFail(paymentFailed, error);
				break;
			case IGPurchaseEventFailedAsRestorable:
				IGPayment paymentFailedAsRestorable = (IGPayment) param;
				listener.onDidFailedAsRestoreable(paymentFailedAsRestorable);
				break;
			default:
				listener.onUnkownEvent();
				break;
		}
	}

}
