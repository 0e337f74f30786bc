package com.soldelin.androidpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.androidpayment.controller.IGPurchaseController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cppgame.PaymentGame;
import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class IGPaymentWrapperTest {

    private Activity activity;
    private PaymentServer server;
    private IGPaymentWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        // The game side is loaded first, because restart clears its callback list.
        PaymentGame.load();
        restart();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        // 990000 micros is $0.99.
        PlayStore.add(new PlayStore.Product("gold_100", PlayStore.INAPP, "Gold", "100 gold", 990000, "USD"));
        server = new PaymentServer();
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the statics again keeps this test's wrapper from leaking into the next test;
        // the server is stopped afterwards.
        restart();
        server.stop();
        PlayStore.reset();
    }

    /** The game ends; what it kept for the process starts anew. */
    private void restart() throws Exception {
        // The controller exists only after a successful registration. The idle runs whatever its
        // onDestroy posted to the main looper.
        if (IGPurchaseController.isRegistered()) {
            IGPurchaseController.getPurchaseController().onDestroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String flag : new String[]{"alreadyAddedAsListener", "alreadyConnected", "alreadyRegistered"}) {
            Field field = IGPaymentWrapper.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        // Dropping the singleton makes the next getInstance build a new wrapper.
        Field instance = IGPaymentWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Every access to the callback list is made under its lock, because callbacks can arrive
        // from other threads.
        synchronized (PaymentGame.callbacks) {
            PaymentGame.callbacks.clear();
        }
    }

    /** The game's start: init with a config pointing at the server, connect, the purchase config. */
    private void start(String serviceUrl) throws InterruptedException {
        init(serviceUrl);
        wrapper.connect();
        await("onConnectedToService()");
        // The purchase config is set only after the connection has been reported.
        wrapper.setPurchaseConfig("world", "market", "7");
    }

    private void init(String serviceUrl) {
        // mainActivity is set before getInstance, so the wrapper is created with this test's
        // activity.
        IGPaymentWrapper.mainActivity = activity;
        wrapper = (IGPaymentWrapper) IGPaymentWrapper.getInstance();
        IGPaymentConfig config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay.getVal(), "key",
                IGPaymentConfig.ConfigPaymentBackend.local.getVal(), false);
        // Both the service URL and the websocket URL point at the test server, unless a test
        // passes an unreachable service URL.
        config.setPaymentServiceURL(serviceUrl);
        config.setPaymentWebsocketUrl(server.getWebsocketUrl());
        wrapper.init(activity, config);
    }

    private static List<String> callbacks() {
        synchronized (PaymentGame.callbacks) {
            // Returns a copy taken under the lock, so callers can read it while the library keeps
            // appending.
            return new ArrayList<>(PaymentGame.callbacks);
        }
    }

    /** Runs the main looper until the library has reported the callback. */
    private static void await(String callback) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds. The assertion below then names
        // the missing callback and lists the ones received.
        for (int i = 0; i < 500 && !callbacks().contains(callback); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(callbacks() + " lacks " + callback, callbacks().contains(callback));
    }

    private void buyGold() throws InterruptedException {
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(List.of("gold_100")));
        await("onProductList([gold_100])");
        wrapper.purchaseProduct("gold_100", "");
    }

    /** Runs the main looper until the store's purchase screen has been started. */
    private boolean purchaseScreenStarted() throws InterruptedException {
        // The request becomes non-null once the wrapper calls startIntentSenderForResult to open
        // the purchase screen.
        for (int i = 0; i < 500 && shadowOf(activity).getLastIntentSenderRequest() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(activity).getLastIntentSenderRequest() != null;
    }

    @Test
    public void aSecondConnectReplaysTheConnectionWithoutConnectingAgain() throws InterruptedException {
        start(server.getServiceUrl());
        // The second connect reports again at once and posts nothing, so idling the looper adds no
        // third callback.
        wrapper.connect();
        assertEquals(List.of("onConnectedToService()", "onConnectedToService()"), callbacks());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, callbacks().size());
    }

    @Test
    public void aConnectAfterAFailedOneTriesAgain() {
        // With the billing service removed, connecting fails, and the second connect reports its
        // own failure instead of repeating the first one's result.
        shadowOf(activity.getPackageManager()).removeService(new ComponentName(PlayStore.PACKAGE, InAppBillingService.class.getName()));
        init(server.getServiceUrl());
        wrapper.connect();
        wrapper.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, callbacks().size());
        assertTrue(callbacks().get(1), callbacks().get(1).startsWith("onFailedToConnectToService("));
    }

    @Test
    public void eventsFiredTogetherOnAnotherThreadEachReachTheGame() throws Exception {
        start(server.getServiceUrl());
        // Both events are fired from a thread other than the main one, and they reach the game in
        // order once the main looper idles.
        Thread timer = new Thread(() -> {
            wrapper.fireEvent(IGPurchaseController.IGPurchaseEvent.IGPurchaseEventCancelled, null);
            wrapper.fireEvent(IGPurchaseController.IGPurchaseEvent.IGPurchaseEventUnknown, null);
        });
        timer.start();
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onConnectedToService()", "onDidCancelled()", "onUnkownEvent()"), callbacks());
    }

    @Test
    public void productsUnknownToTheStoreReachOnUnkownProductFound() throws InterruptedException {
        start(server.getServiceUrl());
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(List.of("gold_100", "ghost_7", "void_2")));
        // The unknown ids arrive together in one callback, while the known product is still listed
        // on its own.
        await("onUnkownProductFound([ghost_7, void_2])");
        assertTrue(callbacks().contains("onProductList([gold_100])"));
    }

    @Test
    public void purchaseProductFindsTheRequestedProductByItsLocalId() throws InterruptedException {
        start(server.getServiceUrl());
        // Neither the purchase made before the product list arrives nor the one for gold_500,
        // which is not in the list, creates a session. Only the last purchase does, so the server
        // holds exactly one session, looked up under key 1.
        wrapper.purchaseProduct("gold_100", "");
        wrapper.reuestPurchaseableProductsForLocalProducts(new ArrayList<>(List.of("gold_100")));
        await("onProductList([gold_100])");
        wrapper.purchaseProduct("gold_500", "");
        wrapper.purchaseProduct("gold_100", "");

        assertTrue(purchaseScreenStarted());
        assertEquals(1, server.sessions.size());
        assertEquals("gold_100", server.sessions.get(1).request.get("productId").getAsString());
    }

    @Test
    public void aRestorablePaymentIsRebuiltFromItsReceipt() throws Exception {
        PlayStore.checkout = product -> true;
        start(server.getServiceUrl());
        buyGold();
        assertTrue(purchaseScreenStarted());
        // The screen pays, but its result is never handed to the activity, so the purchase is left
        // interrupted when restart runs.
        PlayStoreDevice.purchaseScreen(activity);
        restart();

        start(server.getServiceUrl());
        // After the restart, the pending purchases list gold_100, continuing the purchase reports
        // it as purchased, and confirming the currency finishes the payment.
        wrapper.requestPendingPurchases();
        await("onPendingPurchasesUpdated([gold_100], [])");
        wrapper.continueInterruptedPurchase();
        await("onDidPurchased(gold_100)");
        wrapper.didReceivePremiumCurrencyForProductionWithIdentifier("gold_100");
        await("onPaymentDidFinish(gold_100)");
    }

    @Test
    public void aFailedPaymentReachesOnPaymentDidFail() throws InterruptedException {
        // Nothing listens on port 1 of localhost, so the session call fails and the game receives
        // onPaymentDidFail.
        start("http://127.0.0.1:1");
        buyGold();
        await("onPaymentDidFail(gold_100, error)");
    }
}
