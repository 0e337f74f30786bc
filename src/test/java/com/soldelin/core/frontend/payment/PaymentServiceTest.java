/*
 * Tests PaymentService against the fake PlayStore and a local PaymentServer. The service reports
 * each outcome through a Calls proxy that records callback names and arguments, and Calls.await
 * idles the main looper until a named callback arrives. A SessionStorage shared with the
 * earlierPurchase helper lets a test create, store and pay sessions before the service connects,
 * so they are then found as pending purchases. Each test connects with CONFIG and requests the
 * three store products before purchasing.
 */
package com.soldelin.core.frontend.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.provider.ProviderFactory;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApiCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.storage.SessionStorage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentServiceTest {

    /**
     * The fourth argument is non-empty here. The same config with an empty one is refused as
     * invalid in connectAndPurchaseRules.
     */
    private static final PaymentConfig CONFIG = new PaymentConfig(42, "game", "market", "w1", "agent", "", PaymentEnvironment.PRODUCTION);

    private final Calls calls = new Calls();
    /**
     * The service and earlierPurchase share this storage, so sessions stored by the helper are
     * visible to the service.
     */
    private final SessionStorage storage = new SessionStorage();
    private final PaymentSessionApi api = new PaymentSessionApi();
    private Activity activity;
    private PaymentServer server;
    private PaymentService service;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        PlayStore.add(new PlayStore.Product("gold", PlayStore.INAPP, "Gold", "100 gold", 990_000, "USD"));
        PlayStore.add(new PlayStore.Product("silver", PlayStore.INAPP, "Silver", "100 silver", 490_000, "USD"));
        PlayStore.add(new PlayStore.Product("bronze", PlayStore.INAPP, "Bronze", "100 bronze", 190_000, "USD"));
        server = new PaymentServer();
        api.setPaymentServiceURL(server.getServiceUrl());
        // The provider comes from the factory for this activity, and the service reports every
        // outcome to the proxy.
        service = new PaymentService(activity, calls.of(IPaymentCallbacks.class), api,
                new ProviderFactory().GetPaymentProviderInstance(activity, null), storage);
        service.initialize();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void paidPurchaseIsSubmittedToTheWalletAndConsumed() {
        connectWithProducts();
        PlayStore.checkout = product -> true;
        PaymentPurchase purchase = new PaymentPurchase("gold", "", "", "");
        service.purchase(purchase);
        calls.await("onPurchaseSubmittedToWallet");

        // The service puts the created session on the purchase, and its id finds the server's copy
        // of the request and receipt.
        PaymentServer.Session session = server.sessions.get(purchase.Session.SessionId);
        assertEquals("gold", session.request.get("productId").getAsString());
        assertEquals(PlayStore.owned("gold").data, session.receiptData);
        // The session stays stored until consumption, and the assertion after consume checks it is
        // gone.
        assertEquals(purchase.Session, storage.get(purchase));

        service.consume(purchase);
        calls.await("onConsumeSuccess");
        assertNull(storage.get(purchase));
        assertNull(PlayStore.owned("gold"));
    }

    @Test
    public void connectAndPurchaseRules() {
        service.connect(new PaymentConfig(42, "game", "market", "", "agent", "", PaymentEnvironment.PRODUCTION));
        // This connect attempt fails with a configuration error because the fourth config argument
        // is empty.
        assertEquals(ErrorCodes.PaymentConfigurationInvalidError, error("onConnectFailed"));

        connectWithProducts();
        PaymentPurchase first = new PaymentPurchase("gold", "", "", "");
        service.purchase(first);
        service.purchase(new PaymentPurchase("silver", "", "", ""));
        // The second purchase is refused at once, with no await, because the first is still in
        // progress.
        assertEquals(ErrorCodes.PaymentPurchaseAlreadyInProgressError, error("onPurchaseFailed"));

        // No checkout rule is set, and the first purchase ends cancelled. Its server session then
        // moves to the cancel state on another thread, so that is polled with until.
        calls.await("onPurchaseCancelled");
        assertSame(first, calls.arg("onPurchaseCancelled", 0));
        PaymentServer.Session session = server.sessions.get(first.Session.SessionId);
        Calls.until(() -> session.status.equals(PaymentSession.CANCEL_STATE));
        assertEquals(PaymentSession.CANCEL_STATE, session.status);

        // Pointing the API at a wrong path makes session creation fail, which gives a wallet
        // create-session error.
        api.setPaymentServiceURL(server.getServiceUrl() + "/elsewhere");
        calls.names.clear();
        service.purchase(new PaymentPurchase("silver", "", "", ""), "gold");
        calls.await("onPurchaseFailed");
        assertEquals(ErrorCodes.PaymentWalletCreateSessionError, error("onPurchaseFailed"));

        // the failed purchase's replacement is not carried over to the next, plain purchase
        api.setPaymentServiceURL(server.getServiceUrl());
        service.purchase(new PaymentPurchase("silver", "", "", ""));
        calls.await("onPurchaseCancelled");
        // After the names were cleared, only the failure and then the cancellation of the
        // following purchase were recorded.
        assertEquals(Arrays.asList("onPurchaseFailed", "onPurchaseCancelled"), calls.names);
    }

    @Test
    public void pendingPurchasesAreMatchedOnTheServerAndResolved() throws JSONException {
        // an earlier run: sessions created on the server and stored for "gold" and "bronze", both paid, "bronze"
        // also submitted to the wallet and left unconsumed; "silver" paid without a session
        PlayStore.checkout = product -> true;
        // "gold" is paid but its receipt was never sent. "bronze" is paid and its receipt was
        // sent. "silver" has no session at all.
        String goldData = earlierPurchase("gold", false);
        earlierPurchase("bronze", true);
        PlayStore.buy(activity.getPackageName(), "silver", null);

        connectWithProducts();
        // requested twice, resolved the second time: each purchase comes once
        service.requestPendingPurchases(false);
        calls.await("onPendingPurchasesRequestSuccess");
        service.requestPendingPurchases(true);
        calls.await("onContinuePendingPurchasesFinished");

        // The first three recorded calls come before the pending requests. Each of the three paid
        // products is then consumed once, even though pending purchases were requested twice.
        assertEquals(Arrays.asList("onPendingPurchasesRequestSuccess", "onPendingPurchasesRequestSuccess",
                "onConsumeSuccess", "onConsumeSuccess",
                "onConsumeSuccess", "onContinuePendingPurchasesFinished"), calls.names.subList(3, calls.names.size()));
        // Gold's session was the first one created on this server. It now holds gold's purchase
        // data, sent when the pending purchase was resolved.
        assertEquals(goldData, server.sessions.get(1).receiptData);
        assertNull(PlayStore.owned("gold"));
        assertNull(PlayStore.owned("bronze"));
        assertNull(PlayStore.owned("silver"));
    }

    /** An earlier run's purchase: its session created on the server and stored, then paid; submitted, its receipt sent. */
    private String earlierPurchase(String productId, boolean submitted) throws JSONException {
        PaymentPurchase purchase = new PaymentPurchase(productId, "", "", "");
        purchase.Product = new PaymentProduct(productId, PaymentProductType.Consumable, 99, "USD", "$0.99", productId, "");
        Calls sessions = new Calls();
        PaymentSessionApi earlierApi = new PaymentSessionApi();
        earlierApi.setPaymentServiceURL(server.getServiceUrl());
        earlierApi.setCallbacks(sessions.of(IPaymentSessionApiCallbacks.class));
        earlierApi.createSession(CONFIG, purchase, "google-play");
        sessions.await("onSessionCreatedSuccess");
        SessionCreationResponse created = sessions.arg("onSessionCreatedSuccess", 0);
        purchase.Session = new PaymentSession(created.sessionId, created.token, created.status);
        storage.add(purchase);
        PlayStore.Purchase paid = PlayStore.buy(activity.getPackageName(), productId, null);
        if (submitted) {
            earlierApi.sendProviderReceipt(purchase, "google-play",
                    new JSONObject().put("data", paid.data).put("signature", paid.signature).toString());
            sessions.await("onProviderReceiptSentSuccess");
        }
        return paid.data;
    }

    @Test
    public void localizedPrice() {
        // With "en_US", 1999 cents is formatted as "$19.99". With only "en" and no country, the
        // amount comes back unformatted as "1999".
        assertEquals("$19.99", service.getLocalizedPrice(1999, "en_US", "USD"));
        assertEquals("1999", service.getLocalizedPrice(1999, "en", "USD"));
    }

    /**
     * Connecting and loading the products are awaited in turn, because each callback arrives
     * asynchronously.
     */
    private void connectWithProducts() {
        service.connect(CONFIG);
        calls.await("onConnectSuccess");
        service.requestProducts(Arrays.asList("gold", "silver", "bronze"));
        calls.await("onProductsRequestSuccess");
    }

    private ErrorCodes error(String callback) {
        // Reads the error code of the PaymentError passed as the callback's first argument the
        // last time it was called.
        return calls.<PaymentError>arg(callback, 0).ErrorCode;
    }
}
