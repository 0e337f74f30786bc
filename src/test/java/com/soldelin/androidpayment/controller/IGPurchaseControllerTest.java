/*
 * Tests IGPurchaseController and its parts against the fake PlayStore under Robolectric. Each
 * event an observer receives is put on a blocking queue, and next() idles the main looper until an
 * event turns up. Some tests go through the static registered controller and the GooglePlay
 * builder, so tearDown destroys that controller and resets the store. Others build a controller or
 * IGPaymentQueue on an IGGooglePlayActorBuilder whose session, executor, validator, confirmator
 * and cancel actors are replaced by mocks. The rest check value classes and the observable on
 * their own.
 */
package com.soldelin.androidpayment.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPaymentObservable;
import com.soldelin.androidpayment.IGPaymentQueue;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGProductIdentifier;
import com.soldelin.androidpayment.IGPurchaseExecutorError;
import com.soldelin.androidpayment.IGRemoteProduct;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;
import com.soldelin.androidpayment.mock.IGPaymentSessionCancelRequestMock;
import com.soldelin.androidpayment.mock.IGPaymentSessionCreatorMock;
import com.soldelin.androidpayment.mock.IGPurchaseConfirmatorMock;
import com.soldelin.androidpayment.mock.IGPurchaseExecutorMock;
import com.soldelin.androidpayment.mock.IGPurchaseValidatorMock;
import com.soldelin.androidpayment.controller.IGPurchaseController.IGPurchaseEvent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IGPurchaseControllerTest {

    /**
     * The observers add to this queue and next() polls it. The queue pairs each event with its
     * parameter as a two-element array.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private IGPaymentConfig config;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay, "key",
                IGPaymentConfig.ConfigPaymentBackend.local, false);
        // Both service addresses point at the local machine. No test here exercises an outgoing
        // request through this config.
        config.setPaymentServiceURL("http://127.0.0.1:9");
        config.setPaymentWebsocketUrl("ws://127.0.0.1:9");
    }

    @After
    public void tearDown() {
        // The controller is a static registration, so it is destroyed here to keep it out of the
        // next test. PlayStore.reset clears the products, purchases and checkout rule that a test
        // set on the fake store.
        if (IGPurchaseController.isRegistered()) {
            IGPurchaseController.getPurchaseController().onDestroy();
        }
        PlayStore.reset();
    }

    /** The registered controller on the GooglePlay actor builder, observing every event. */
    private IGPurchaseController register() {
        IGPurchaseController.registerPurchaseController(activity, config);
        // registerPurchaseController returns nothing, so the controller is read back through the
        // static getter before observers are attached.
        return observe(IGPurchaseController.getPurchaseController());
    }

    private IGPurchaseController observe(IGPurchaseController controller) {
        // One lambda is added for every IGPurchaseEvent value, so the queue receives every event
        // in the order it is fired.
        IGPaymentObservable.IGPaymentObserver<IGPurchaseEvent, Object> observer = (e, p) -> events.add(new Object[]{e, p});
        for (IGPurchaseEvent event : IGPurchaseEvent.values()) {
            controller.addTarget(observer, event);
        }
        return controller;
    }

    /** Runs the main looper until the next event arrives and returns it with its parameter. */
    private Object[] next() throws InterruptedException {
        // Posted callbacks only run when the main looper is idled. Each round idles it and then
        // waits 10 ms, so after 500 rounds (about 5 s) the test fails with "no event".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError("no event");
    }

    private Object expect(IGPurchaseEvent expected) throws InterruptedException {
        Object[] event = next();
        assertEquals(expected, event[0]);
        return event[1];
    }

    private IGPurchaseController connected() throws InterruptedException {
        // Without this install the connect in connectFailsWithoutAPlayStoreOnTheDevice fails. The
        // product price is 990000 in millionths of a unit, which the test below reads back as 99
        // cents.
        PlayStoreDevice.install(activity.getApplication());
        PlayStore.add(new PlayStore.Product("ger_180_1", PlayStore.INAPP, "180 crowns", "A pile", 990000, "EUR"));
        IGPurchaseController controller = register();
        controller.connect();
        // Helpers that use this one can rely on the service being connected before they send any
        // request.
        expect(IGPurchaseEvent.IGPurchaseEventConnectedToService);
        return controller;
    }

    @Test
    public void connectsToThePlayStoreBillingService() throws InterruptedException {
        connected();
    }

    @Test
    public void aControllerRegisteredAgainWorksOnItsOwnActivity() {
        register().getContext();
        // Destroying the first registration lets the next register() bind a fresh controller to
        // the newly built activity, and assertSame checks that it does.
        IGPurchaseController.getPurchaseController().onDestroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, register().getContext().getActivity());
    }

    @Test
    public void connectFailsWithoutAPlayStoreOnTheDevice() throws InterruptedException {
        // This activity never had PlayStoreDevice installed, so connecting fails.
        register().connect();
        expect(IGPurchaseEvent.IGPurchaseEventFailedToConnectToService);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void requestsPurchasableProductsAndReportsUnknownOnes() throws InterruptedException {
        IGPurchaseController controller = connected();
        ArrayList<String> ids = new ArrayList<>(List.of("ger_180_1", "ger_500_1"));
        // Only "ger_180_1" was added to the store. The reply is therefore one purchasable product
        // followed by an unknown-products event holding "ger_500_1".
        controller.requestPurchasableProductsForLocalProductsByStrings(ids);

        List<IGProduct> products = (List<IGProduct>) expect(IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated);
        assertEquals(1, products.size());
        assertEquals("ger_180_1", products.get(0).getProductId());
        // 990000 millionths of a euro is 0.99 EUR, which gives 99 cents.
        assertEquals(Integer.valueOf(99), products.get(0).getExpectedPriceInCents());
        assertEquals("EUR", products.get(0).getCurrencyCode());
        List<IGLocalProduct> unknown = (List<IGLocalProduct>) expect(IGPurchaseEvent.IGPurchaseEventUnknownProductsFound);
        assertEquals("ger_500_1", unknown.get(0).getProductId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void readsOwnedPurchasesAsPendingPurchases() throws InterruptedException {
        IGPurchaseController controller = connected();
        // A checkout rule that always returns true lets PlayStore.buy record an owned purchase.
        // Its JSON payload carries the session id 42 and the token "t1" that the pending purchase
        // must give back.
        PlayStore.checkout = product -> true;
        PlayStore.buy(activity.getPackageName(), "ger_180_1", "{\"sessionId\":42,\"token\":\"t1\"}");

        controller.requestPendingPurchases();

        List<IGRestorablePayment> pending = (List<IGRestorablePayment>) expect(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated);
        assertEquals(1, pending.size());
        // The numeric sessionId in the payload comes back as the string "42".
        assertEquals("42", pending.get(0).getSessionId());
        assertEquals("t1", pending.get(0).getToken());
        assertEquals("ger_180_1", pending.get(0).getProductIdentifier().toString());
    }

    @Test
    public void productIdentifierHoldsGamePremiumAndSuffix() {
        // The game part "ger" and the premium count 180 are read from the text before ';'.
        // toString drops the ";abc" suffix and toStringIncludingSuffix keeps it, while a bare
        // "ger" is rejected.
        IGProductIdentifier id = new IGProductIdentifier("ger_180_1;abc");
        assertEquals("ger", id.getGameIdentifier());
        assertEquals(180, id.getNumberOfPremiumToPurchase());
        assertEquals("ger_180_1", id.toString());
        assertEquals("ger_180_1;abc", id.toStringIncludingSuffix());
        assertThrows(IllegalArgumentException.class, () -> new IGProductIdentifier("ger"));
    }

    @Test
    public void aBuilderForARecreatedActivityUsesThatActivity() {
        new IGGooglePlayActorBuilder(activity, config).getContext();
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // A second builder made for another activity must hand out a context holding that
        // activity, not the first one.
        assertSame(recreated, new IGGooglePlayActorBuilder(recreated, config).getContext().getActivity());
    }

    @Test
    public void productsWithEqualPartsAreEqualAndHashAlike() {
        // The local product is a lambda that returns its id. Both IGProducts below share this one
        // instance, so their equality rests on equal parts.
        IGLocalProduct local = () -> "ger_180_1";
        IGRemoteProduct remote = new IGRemoteProduct("0,99 €", "ger_180_1", "180 crowns", BigInteger.valueOf(990000), "A pile", "EUR");
        assertEquals(new IGProduct(local, null), new IGProduct(local, null));
        // Two equal products with a remote part must also share a hash code, or the set would hold
        // two.
        assertEquals(1, new HashSet<>(List.of(new IGProduct(local, remote), new IGProduct(local, remote))).size());
    }

    @Test
    public void anObserverRemovingItselfLetsTheNextOneReceiveTheEvent() {
        IGPaymentObservable<IGPurchaseEvent, Object> observable = new IGPaymentObservable<>();
        List<String> received = new ArrayList<>();
        observable.addTarget(new IGPaymentObservable.IGPaymentObserver<IGPurchaseEvent, Object>() {
            public void fireEvent(IGPurchaseEvent e, Object p) {
                // The first observer removes itself from the same event while that event is being
                // fired. The assertion shows the second observer is still called, after the first.
                observable.removeTarget(this, e);
                received.add("first");
            }
        }, IGPurchaseEvent.IGPurchaseEventCompleted);
        observable.addTarget((e, p) -> received.add("second"), IGPurchaseEvent.IGPurchaseEventCompleted);
        observable.fireEvent(IGPurchaseEvent.IGPurchaseEventCompleted);
        assertEquals(List.of("first", "second"), received);
    }

    /** The GooglePlay actor builder with the mock actors in place of the store and the server. */
    private IGGooglePlayActorBuilder mockBuilder(IGPurchaseExecutorError executorError, String validatorError) {
        IGGooglePlayActorBuilder builder = new IGGooglePlayActorBuilder(activity, config);
        IGPaymentSessionCreatorMock sessions = new IGPaymentSessionCreatorMock();
        sessions.setReturnSession(new IGPaymentSession());
        builder.setSessionCreatorPrototype(sessions);
        IGPurchaseExecutorMock executor = new IGPurchaseExecutorMock();
        executor.setError(executorError);
        builder.setPurchaseExecutorPrototype(executor);
        IGPurchaseValidatorMock validator = new IGPurchaseValidatorMock();
        validator.setFailureError(validatorError);
        builder.setPurchaseValidatorPrototype(validator);
        builder.setPurchaseConfirmatorPrototype(new IGPurchaseConfirmatorMock());
        builder.setSessionCancelRequestPrototype(new IGPaymentSessionCancelRequestMock());
        return builder;
    }

    private static IGPayment payment() {
        return new IGPayment(new IGProductIdentifier("ger_180_1"), null, "market", "world", 1, 99, "EUR");
    }

    @Test
    public void queueRunsOnePaymentAtATime() throws Exception {
        IGGooglePlayActorBuilder builder = mockBuilder(null, null);
        IGPaymentQueue queue = new IGPaymentQueue(builder);
        LinkedBlockingQueue<IGPayment> tracked = new LinkedBlockingQueue<>();
        queue.addTarget((IGPaymentObservable.IGPaymentObserver<IGPaymentQueue.IGPaymentEvent, IGPayment>) (e, p) -> tracked.add(p),
                IGPaymentQueue.IGPaymentEvent.IGPaymentEventTracked);
        IGPayment first = payment();
        IGPayment second = payment();

        queue.addPayment(first);
        // Both payments go in at once, but only the first is tracked. Polling 100 ms for a second
        // tracked event must come back empty.
        queue.addPayment(second);
        assertSame(first, tracked.poll(2, TimeUnit.SECONDS));
        assertNull(tracked.poll(100, TimeUnit.MILLISECONDS));

        // Finishing the first payment lets the queue start the second, which is then tracked.
        queue.finishPayment(first, false);
        assertSame(second, tracked.poll(2, TimeUnit.SECONDS));
        // The builder is not registered anywhere, so it is destroyed here by hand.
        builder.destroy();
    }

    /** The event that a purchase ends with before Completed, with the mock store and server. */
    private IGPurchaseEvent purchaseEndsWith(IGPurchaseExecutorError executorError, String validatorError) throws InterruptedException {
        // purchaseEndsWith is called four times in one test, so events left over from the previous
        // purchase are cleared first.
        events.clear();
        // Here the controller is built straight on an IGPaymentModule over the mock builder, not
        // registered, so it does not touch the static controller.
        IGPurchaseController controller = observe(new IGPurchaseController(new IGPaymentModule(mockBuilder(executorError, validatorError))));
        IGPurchaseConfig purchaseConfig = new IGPurchaseConfig();
        purchaseConfig.setMarket("market");
        purchaseConfig.setWorld("world");
        purchaseConfig.setPlayerId(1);
        IGRemoteProduct remote = new IGRemoteProduct("0,99 €", "ger_180_1", "180 crowns", BigInteger.valueOf(990000), "A pile", "EUR");
        controller.purchaseProduct(new IGProduct(() -> "ger_180_1", remote), null, "tracking", purchaseConfig);

        // Every run fires Tracked first. The event after it is the result under test, and
        // Completed follows it.
        expect(IGPurchaseEvent.IGPurchaseEventTracked);
        IGPurchaseEvent end = (IGPurchaseEvent) next()[0];
        expect(IGPurchaseEvent.IGPurchaseEventCompleted);
        // The controller is destroyed after each run because the next call builds a new one.
        controller.onDestroy();
        return end;
    }

    @Test
    public void aFailedPaymentEndsWithTheEventOfItsError() throws InterruptedException {
        // A user-cancelled executor ends with Cancelled, an already-owned item with
        // ProductAlreadyInUse and an unknown executor error with Failed. A validator failure after
        // a successful executor ends with FailedAsRestorable.
        assertEquals(IGPurchaseEvent.IGPurchaseEventCancelled,
                purchaseEndsWith(IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled, null));
        assertEquals(IGPurchaseEvent.IGPurchaseEventProductAlreadyInUse,
                purchaseEndsWith(IGPurchaseExecutorError.IGPurchaseExecutorErrorItemAlreadyOwned, null));
        assertEquals(IGPurchaseEvent.IGPurchaseEventFailed,
                purchaseEndsWith(IGPurchaseExecutorError.IGPurchaseExecutorErrorUnknown, null));
        assertEquals(IGPurchaseEvent.IGPurchaseEventFailedAsRestorable, purchaseEndsWith(null, "receipt refused"));
    }
}
