/*
 * Runs the C++ game's purchase path under Robolectric against a local payment server. After each
 * wrapper call, await runs the main looper until the JNI library has logged the answering
 * callback. This keeps the calls in order: init, connect, products, purchase, activity result,
 * pending purchases. The purchase screen's result is passed to handleActivityResult with the
 * request code the activity actually recorded, not a guessed one.
 */
package com.soldelin.androidpayment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;

import com.android.vending.billing.PlayStoreDevice;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cppgame.PaymentGame;
import paymentserver.PaymentServer;

/**
 * The C++ game's part of a purchase through IGPaymentWrapper: loads the game's JNI library, which
 * prints each ListenerTargetCPP callback; inits the wrapper, connects, requests the products given
 * (-Dproducts=id:price,...), buys the one given (-Dbuy=id, -Dpayload=text) and requests the
 * pending purchases. The Play Store stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentWrapperExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayStoreDevice.install(activity.getApplication());
        ArrayList<String> productIds = PlayStoreDevice.stock(System.getProperty("products", "gold_100:0.99,gold_500:4.99"));
        PaymentServer server = new PaymentServer();

        PaymentGame.load();
        IGPaymentWrapper.mainActivity = activity;
        IGPaymentWrapper wrapper = (IGPaymentWrapper) IGPaymentWrapper.getInstance();
        IGPaymentConfig config = new IGPaymentConfig(IGPaymentConfig.ConfigPaymentProvider.GooglePlay.getVal(), "public-key",
                IGPaymentConfig.ConfigPaymentBackend.local.getVal(), false);
        config.setPaymentServiceURL(server.getServiceUrl());
        config.setPaymentWebsocketUrl(server.getWebsocketUrl());
        wrapper.init(activity, config);
        wrapper.connect();
        await("onConnectedToService");
        wrapper.setPurchaseConfig("world", "market", "1");
        wrapper.reuestPurchaseableProductsForLocalProducts(productIds);
        await("onProductList");
        wrapper.purchaseProduct(System.getProperty("buy", productIds.get(0)), System.getProperty("payload", ""));
        // Spins the looper until the wrapper has started the store's purchase intent, with no
        // bound on the wait.
        while (shadowOf(activity).getLastIntentSenderRequest() == null) {
            idle();
        }
        Instrumentation.ActivityResult screen = PlayStoreDevice.purchaseScreen(activity);
        // The request code read from the shadow is the one the wrapper launched with, so the
        // wrapper will recognise the result.
        wrapper.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, screen.getResultCode(), screen.getResultData());
        await("onDidCancelled");
        // Waits at most about 2 seconds (100 polls of 20 ms) for the server to move session 1 off
        // "open". The status is printed either way.
        for (int i = 0; i < 100 && server.sessions.get(1).status.equals("open"); i++) {
            Thread.sleep(20);
        }
        System.out.println("server session 1: " + server.sessions.get(1).status);
        wrapper.requestPendingPurchases();
        await("onPendingPurchasesUpdated");
        server.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads time to post work or log callbacks between looper
        // passes.
        Thread.sleep(10);
    }

    /** Runs the main looper until the library reports the callback. */
    private static void await(String callback) throws InterruptedException {
        // 1000 passes of at least 10 ms each, so about 10 seconds pass before the AssertionError.
        for (int i = 0; i < 1000; i++) {
            synchronized (PaymentGame.callbacks) {
                // Callbacks are never cleared here, so one logged earlier still satisfies a later
                // wait. The "(" suffix stops, for example, "onProductList" from matching a longer
                // name that begins the same way.
                if (PaymentGame.callbacks.stream().anyMatch(line -> line.startsWith(callback + "("))) {
                    return;
                }
            }
            idle();
        }
        throw new AssertionError("no " + callback);
    }
}
