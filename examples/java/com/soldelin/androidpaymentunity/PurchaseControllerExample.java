/*
 * Runs the Unity-side purchase controller through a whole purchase under Robolectric against a
 * local payment server. Every controller event becomes an [id, data] pair on a queue. await drains
 * that queue while running the main looper, so each step waits for the event that answers the
 * previous call. A PaymentUnityActivityListener receives the lifecycle calls and the purchase
 * screen's result in the game activity's place.
 */
package com.soldelin.androidpaymentunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.controller.IGProduct;
import com.soldelin.androidpayment.controller.IGPurchaseConfig;
import com.soldelin.androidpayment.controller.IGPurchaseController.IGPurchaseEvent;
import com.soldelin.payment.unity.PaymentUnityActivityListener;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import paymentserver.PaymentServer;

/**
 * The Unity game's part of a purchase: registers the purchase controller, observes every event,
 * hands the game activity's lifecycle and results to a PaymentUnityActivityListener, then
 * connects, requests the products given (-Dproducts=id:price,...), buys the one given (-Dbuy=id)
 * and requests the pending purchases. The Play Store stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerExample {

    /**
     * Filled by the targets added in run, possibly off the main thread, and read only by await.
     * Each entry is {event id, event data}.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        ArrayList<String> productIds = PlayStoreDevice.stock(System.getProperty("products", "gold_100:0.99,gold_500:4.99"));
        PaymentServer server = new PaymentServer();

        CoreLoggerWrapper.SetUnityLogger(false);
        IGPaymentConfig config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay.getVal(), "public-key",
                IGPaymentConfig.ConfigPaymentBackend.local.getVal(), false);
        config.setPaymentServiceURL(server.getServiceUrl());
        config.setPaymentWebsocketUrl(server.getWebsocketUrl());
        IGPurchaseControllerUnity.registerPurchaseController(activity, config);
        IGPurchaseControllerUnity controller = IGPurchaseControllerUnity.getPurchaseController();
        // One target per event kind, so every event the controller sends is printed and queued.
        for (IGPurchaseEvent event : IGPurchaseEvent.values()) {
            final String name = event.name();
            controller.addTarget((id, data) -> {
                System.out.println("event " + name + " (" + id + "): " + data);
                events.add(new Object[]{id, data});
            }, event.getVal());
        }
        PaymentUnityActivityListener listener = new PaymentUnityActivityListener();
        listener.onCreate(null);
        listener.onResume();

        controller.connect();
        await(IGPurchaseEvent.IGPurchaseEventConnectedToService);
        controller.requestPurchasableProductsForLocalProductsByStrings(productIds);
        String buy = System.getProperty("buy", productIds.get(0));
        // The products event's data is cast to a list of IGProduct. Only the product whose id
        // equals buy is purchased; if none matches, no purchase starts and the next await fails.
        for (IGProduct product : (List<IGProduct>) await(IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated)) {
            if (product.getProductId().equals(buy)) {
                IGPurchaseConfig purchaseConfig = new IGPurchaseConfig();
                purchaseConfig.setGameName("game");
                purchaseConfig.setMarket("market");
                purchaseConfig.setWorld("world");
                purchaseConfig.setPlayerId(1);
                controller.purchaseProduct(product, null, purchaseConfig);
            }
        }
        // The tracked event is awaited before the screen is read, so the store intent has been
        // started and the shadow holds its request code.
        await(IGPurchaseEvent.IGPurchaseEventTracked);
        Instrumentation.ActivityResult screen = PlayStoreDevice.purchaseScreen(activity);
        listener.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, screen.getResultCode(), screen.getResultData());
        await(IGPurchaseEvent.IGPurchaseEventCompleted);
        // Waits at most about 2 seconds (100 × 20 ms) for session 1 to leave "open".
        for (int i = 0; i < 100 && server.sessions.get(1).status.equals("open"); i++) {
            Thread.sleep(20);
        }
        System.out.println("server session 1: " + server.sessions.get(1).status);

        controller.requestPendingPurchases();
        await(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
        listener.onPause();
        listener.onDestroy();
        server.stop();
    }

    /** Runs the main looper until the event arrives; returns its data. */
    private Object await(IGPurchaseEvent expected) throws InterruptedException {
        // Each pass runs the looper, then waits up to 10 ms for a queued event. 1000 passes give
        // roughly 10 seconds before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            // Events of other kinds are taken off the queue and dropped. An event that arrives
            // while a different kind is awaited is lost, and a later await for it times out.
            if (event != null && (int) event[0] == expected.getVal()) {
                return event[1];
            }
        }
        throw new AssertionError("no " + expected);
    }
}
