package com.soldelin.core.frontend.payment;

import android.app.Activity;

import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.provider.ProviderFactory;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.storage.SessionStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import paymentserver.PaymentServer;

/**
 * Does the game's part for the payment service: builds it with this session API (pointed at the
 * payment session server stand-in), the provider from ProviderFactory and this session storage,
 * then initialize, connect, requestProducts, purchase and requestPendingPurchases(true), printing
 * each callback. Input: -Dproducts=id:price,... (the Play Store's catalogue, in USD) -Dbuy=id
 * -Dworld=worldId -Dplayer=playerId -Dgame=gameName -Dmarket=market.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentServiceExample {

    private final Calls calls = new Calls();

    @Test
    public void run() throws Exception {
        calls.print = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        List<String> ids = PlayStoreDevice.stock(System.getProperty("products", "gold_100:0.99"));
        PaymentServer server = new PaymentServer();
        PaymentSessionApi sessionApi = new PaymentSessionApi();
        sessionApi.setPaymentServiceURL(server.getServiceUrl());
        PaymentService service = new PaymentService(activity, calls.of(IPaymentCallbacks.class), sessionApi,
                new ProviderFactory().GetPaymentProviderInstance(activity, null), new SessionStorage());
        PaymentConfig config = new PaymentConfig(Integer.parseInt(System.getProperty("player", "42")),
                System.getProperty("game", "example-game"), System.getProperty("market", "google"),
                System.getProperty("world", "w1"), "PaymentServiceExample", "", PaymentEnvironment.PRODUCTION);

        step(service::initialize);
        step(() -> service.connect(config));
        step(() -> service.requestProducts(ids));
        step(() -> service.purchase(new PaymentPurchase(System.getProperty("buy", ids.get(0)), "", "", "")));
        step(() -> service.requestPendingPurchases(true));
        Calls.until(() -> server.sessions.values().stream().noneMatch(session -> session.status.equals("open")));
        for (PaymentServer.Session session : server.sessions.values()) {
            System.out.println("server: session " + session.sessionId + " " + session.request.get("productId") + " " + session.status);
        }
        server.stop();
    }

    /** Does one call and waits for the callbacks that answer it. */
    private void step(Runnable call) {
        int answered = calls.names.size();
        call.run();
        Calls.until(() -> calls.names.size() > answered);
    }
}
