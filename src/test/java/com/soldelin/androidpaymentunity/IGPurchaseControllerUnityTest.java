/*
 * Runs whole purchases through IGPurchaseControllerUnity, with int event ids, against the fake
 * PlayStore and a local PaymentServer that stores sessions and receipts. A
 * PaymentUnityActivityListener stands in for the Unity activity, receiving the purchase screen's
 * activity result and the destroy call. restart() destroys the controller and clears the static
 * instance by reflection, so each test, and the middle of one, can start as if in a new process.
 * Each purchase is checked by its event sequence, by the session state on the server and by what
 * the store still holds as owned.
 */
package com.soldelin.androidpaymentunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.controller.IGProduct;
import com.soldelin.androidpayment.controller.IGPurchaseConfig;
import com.soldelin.androidpayment.controller.IGPurchaseController.IGPurchaseEvent;
import com.soldelin.androidpayment.google.iabadapter.StartMarket;
import com.soldelin.payment.unity.PaymentUnityActivityListener;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class IGPurchaseControllerUnityTest {

    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Purchase screen results are handed to this listener, and restart() destroys the controller
     * through it.
     */
    private final PaymentUnityActivityListener listener = new PaymentUnityActivityListener();
    private Activity activity;
    private PaymentServer server;
    private IGPurchaseControllerUnity controller;

    @Before
    public void setUp() throws Exception {
        // A controller from an earlier test could still be registered statically, so setup clears
        // it as well as teardown.
        restart();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        PlayStore.add(new PlayStore.Product("gold_100", PlayStore.INAPP, "Gold", "100 gold", 990000, "USD"));
        PlayStore.add(new PlayStore.Product("gold_500", PlayStore.INAPP, "Gold", "500 gold", 4990000, "USD"));
        server = new PaymentServer();
    }

    @After
    public void tearDown() throws Exception {
        restart();
        server.stop();
        PlayStore.reset();
    }

    /** The game's activity is destroyed and the game starts anew: a new process. */
    private void restart() throws Exception {
        // The listener's onDestroy stops the controller. Idling runs what that posted, and any
        // events it fired are dropped so the next registration starts with an empty queue.
        if (controller != null) {
            listener.onDestroy();
            shadowOf(Looper.getMainLooper()).idle();
            events.clear();
        }
        // Nulling the private static field makes the next registerPurchaseController create a new
        // controller rather than reuse this one.
        Field registered = IGPurchaseControllerUnity.class.getDeclaredField("staticInstance");
        registered.setAccessible(true);
        registered.set(null, null);
    }

    /** Registers the controller as the Unity game does, observing every event id. */
    private IGPurchaseControllerUnity register(boolean startMarket) {
        // Provider and backend are passed as their int values here, and the URLs point at this
        // test's PaymentServer.
        IGPaymentConfig config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay.getVal(), "key",
                IGPaymentConfig.ConfigPaymentBackend.local.getVal(), startMarket);
        config.setPaymentServiceURL(server.getServiceUrl());
        config.setPaymentWebsocketUrl(server.getWebsocketUrl());
        IGPurchaseControllerUnity.registerPurchaseController(activity, config);
        controller = IGPurchaseControllerUnity.getPurchaseController();
        for (IGPurchaseEvent event : IGPurchaseEvent.values()) {
            // Observers are keyed by the int id from getVal, and each receives the id back with
            // the event's data.
            controller.addTarget((id, data) -> events.add(new Object[]{id, data}), event.getVal());
        }
        return controller;
    }

    /** Runs the main looper until the next event arrives; checks its id and returns its data. */
    private Object expect(IGPurchaseEvent expected) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                // The id is compared as an int, with the expected event's name as the failure
                // message.
                assertEquals(expected.name(), expected.getVal(), (int) event[0]);
                return event[1];
            }
        }
        throw new AssertionError("no " + expected);
    }

    @SuppressWarnings("unchecked")
    private IGPayment purchase(String productId) throws InterruptedException {
        controller.connect();
        expect(IGPurchaseEvent.IGPurchaseEventConnectedToService);
        controller.requestPurchasableProductsForLocalProductsByStrings(new ArrayList<>(List.of(productId)));
        IGProduct product = ((List<IGProduct>) expect(IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated)).get(0);
        IGPurchaseConfig purchaseConfig = new IGPurchaseConfig();
        purchaseConfig.setMarket("market");
        purchaseConfig.setWorld("world");
        purchaseConfig.setPlayerId(7);
        // The Tracked event carries the IGPayment, and the later checks use it to find the server
        // session.
        controller.purchaseProduct(product, null, purchaseConfig);
        return (IGPayment) expect(IGPurchaseEvent.IGPurchaseEventTracked);
    }

    /** The purchase screen that the game's activity started; its result goes to the listener. */
    private void purchaseScreen() {
        // The fake store shows the purchase screen for the game's activity. Its result is
        // delivered under the request code of the activity's last intent sender request, as a real
        // activity result would be.
        Instrumentation.ActivityResult result = PlayStoreDevice.purchaseScreen(activity);
        listener.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
    }

    /** Purchased, the delivery notice through observeCoinsDelivery, Finished, Completed, consumed. */
    private void delivered(IGPayment payment) throws InterruptedException {
        // The server session holds the owned purchase's data as its receipt, which shows the
        // receipt was sent.
        assertEquals(PlayStore.owned(payment.getProductId()).data, server.sessions.get(payment.getPaymentSession().getSessionId()).receiptData);
        // This reports the coins as delivered. Only after it come Finished and Completed, and the
        // store purchase is then consumed, so it is no longer owned.
        controller.observeCoinsDelivery(payment);
        expect(IGPurchaseEvent.IGPurchaseEventFinished);
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);
        assertNull(PlayStore.owned(payment.getProductId()));
    }

    @Test
    public void aPaidPurchaseIsValidatedDeliveredAndConsumed() throws InterruptedException {
        PlayStore.checkout = product -> true;
        register(false);
        IGPayment payment = purchase("gold_100");
        purchaseScreen();
        expect(IGPurchaseEvent.IGPurchaseEventPurchased);
        delivered(payment);
    }

    @Test
    public void aPaidPurchaseRunsThroughTheStartMarketActivity() throws InterruptedException {
        PlayStore.checkout = product -> true;
        register(true);
        IGPayment payment = purchase("gold_100");
        // With startMarket set, the purchase opens the StartMarket activity, which is built from
        // the intent the game's activity started. The screen result goes to that activity instead
        // of the listener, and the activity finishes itself afterwards.
        StartMarket market = Robolectric.buildActivity(StartMarket.class, shadowOf(activity).getNextStartedActivity()).create().get();
        Instrumentation.ActivityResult result = PlayStoreDevice.purchaseScreen(market);
        market.handleResult(shadowOf(market).getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
        expect(IGPurchaseEvent.IGPurchaseEventPurchased);
        delivered(payment);
        assertTrue(market.isFinishing());
    }

    @Test
    public void purchasesEndCancelledFailedOrRestorable() throws InterruptedException {
        // No checkout rule is set in this test yet, and the first purchase ends Cancelled without
        // being paid.
        register(false);
        IGPayment unpaid = purchase("gold_100");
        purchaseScreen();
        expect(IGPurchaseEvent.IGPurchaseEventCancelled);
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);
        PaymentServer.Session session = server.sessions.get(unpaid.getPaymentSession().getSessionId());
        // The cancel reaches the server on another thread, so the session status is polled for up
        // to 100 × 20 ms = 2 s while it is still "open".
        for (int i = 0; i < 100 && session.status.equals("open"); i++) {
            Thread.sleep(20);
        }
        assertEquals("cancel", session.status);

        PlayStore.checkout = product -> true;
        // With this receive-premium timeout of 1 and no call to observeCoinsDelivery, the paid
        // purchase ends Failed after Purchased.
        controller.setReceivePremiumTimeout(1);
        purchase("gold_100");
        purchaseScreen();
        expect(IGPurchaseEvent.IGPurchaseEventPurchased);
        expect(IGPurchaseEvent.IGPurchaseEventFailed);
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);

        IGPayment refused = purchase("gold_500");
        // The server session is given a different receipt beforehand, so the one sent for this
        // purchase is refused. The purchase ends FailedAsRestorable and is left owned and
        // unconsumed.
        server.sessions.get(refused.getPaymentSession().getSessionId()).receiptData = "an earlier receipt";
        purchaseScreen();
        expect(IGPurchaseEvent.IGPurchaseEventFailedAsRestorable);
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);
        assertNotNull(PlayStore.owned("gold_500"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pendingPurchasesAreCancelledOrContinued() throws Exception {
        PlayStore.checkout = product -> true;
        // This is an owned purchase from an earlier run, with session 99 in its payload.
        PlayStore.buy(activity.getPackageName(), "gold_500", "{\"sessionId\":99,\"token\":\"lost\"}");
        register(false);
        purchase("gold_100");
        // The purchase screen is completed but its result is never handed to the listener. The
        // restart then loses the controller, as if the process had died mid-purchase.
        PlayStoreDevice.purchaseScreen(activity);
        restart();
        register(false);

        controller.connect();
        expect(IGPurchaseEvent.IGPurchaseEventConnectedToService);
        controller.requestPendingPurchases();
        // Both the earlier "gold_500" purchase and the interrupted "gold_100" one are reported as
        // pending.
        assertEquals(2, ((List<IGRestorablePayment>) expect(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated)).size());
        // Cancelling ends one interrupted purchase with Cancelled and Completed, and leaves
        // "gold_500" no longer owned. A further update then lists the remaining pending purchase,
        // which is continued and delivered.
        controller.cancelInterruptedPurchase();
        expect(IGPurchaseEvent.IGPurchaseEventCancelled);
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);
        assertNull(PlayStore.owned("gold_500"));

        IGRestorablePayment pending = ((List<IGRestorablePayment>) expect(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated)).get(0);
        controller.continueInterruptedPurchase();
        expect(IGPurchaseEvent.IGPurchaseEventPurchased);
        delivered(pending);
    }

    @Test
    public void eventsReachAnObserverOnlyForItsIdAndInvalidIdsAreRefused() throws InterruptedException {
        CoreLoggerWrapper.SetUnityLogger(false);
        IGPurchaseControllerUnity controller = register(false);
        List<Object> connected = new ArrayList<>();
        controller.addTarget((id, data) -> connected.add(id), IGPurchaseEvent.IGPurchaseEventConnectedToService.getVal());
        controller.addTarget((id, data) -> connected.add(id), IGPurchaseEvent.IGPurchaseEventFailedToConnectToService.getVal());
        // The id 14 is passed here as a test of a refused id, and the controller logs it as not
        // valid.
        controller.addTarget((id, data) -> connected.add(id), 14);

        controller.connect();
        expect(IGPurchaseEvent.IGPurchaseEventConnectedToService);
        // 12 is the ConnectedToService id, as this assertion requires. The observer for the
        // failure id and the one for 14 receive nothing.
        assertEquals(List.of(12), connected);
        assertTrue(ShadowLog.getLogsForTag("PaymentAndroid_IGPurchaseControllerUnity").stream()
                .anyMatch(log -> log.msg.contains("Event with id 14 is not valid")));
    }
}
