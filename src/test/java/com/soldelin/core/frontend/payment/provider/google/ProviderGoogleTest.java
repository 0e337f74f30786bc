/*
 * Drives the provider from ProviderFactory against the Play Billing and Play Store stubs. Every
 * callback goes to a Calls proxy, and tests check callbacks by name and argument. Most tests first
 * connect: they install the store device and its two-product catalogue, initialise with the proxy
 * and call connect. The billing stub posts most answers to the main looper, so idle() must run
 * before they arrive. Covered are initialisation, product requests with prices in cents, purchase,
 * consume and pending purchases, together with the error code each rule yields.
 */
package com.soldelin.core.frontend.payment.provider.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.soldelin.core.frontend.payment.Calls;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.ProviderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderGoogleTest {

    /**
     * arg(name, 0) gives the first argument of the latest callback with that name.
     * productRequestRules relies on this when the same failure callback fires twice with different
     * codes.
     */
    private final Calls calls = new Calls();
    private Activity activity;
    private IPaymentProvider provider;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider = new ProviderFactory().GetPaymentProviderInstance(activity, null);
    }

    @Test
    public void initializesOnlyWithThePlayStoreAndConnects() {
        // No store device is installed yet, so initialisation fails with
        // PaymentStoreUnavailableError, reported without idling the looper.
        provider.initialize(activity, calls.of(IPaymentProviderCallbacks.class));
        assertEquals(ErrorCodes.PaymentStoreUnavailableError, error("onProviderInitializationFailed"));

        connect();
        assertTrue(calls.names.contains("onProviderInitializationSuccess"));
        assertTrue(calls.names.contains("onProviderConnectSuccess"));
        assertTrue(provider.isConnected());
    }

    @Test
    public void requestsProductsInCentsAndFindsSubscriptionsInTheSecondQuery() {
        // Catalogue prices are in micros, so 4_990_000 / 10_000 = 499 cents and 9_990_000 / 10_000
        // = 999. vip is a SUBS product, and the billing stub returns only products of the queried
        // type, so vip can only come from a subscription query.
        List<PaymentProduct> products = requestProducts("gold", "vip");

        assertEquals("gold", products.get(0).ProductIdentifier);
        assertEquals(499, products.get(0).PriceInCents);
        assertEquals(PaymentProductType.Consumable, products.get(0).ProductType);
        assertEquals("vip", products.get(1).ProductIdentifier);
        assertEquals(999, products.get(1).PriceInCents);
        assertEquals(PaymentProductType.Subscription, products.get(1).ProductType);
    }

    @Test
    public void productRequestRules() {
        connect();
        provider.requestProducts(Arrays.asList("gold", "missing"), false);
        // The first request is still queued on the looper, so this one fails at once as already in
        // progress.
        provider.requestProducts(Arrays.asList("gold"), false);
        assertEquals(ErrorCodes.PaymentProductRequestInProgressError, error("onProviderProductsRequestFailed"));
        idle();
        // After idling, the first request fails because "missing" is not in the catalogue. With
        // true, the same ids succeed below with gold alone.
        assertEquals(ErrorCodes.PaymentProductRequestError, error("onProviderProductsRequestFailed"));

        provider.requestProducts(Arrays.asList("gold", "missing"), true);
        idle();
        assertEquals(1, calls.<List<PaymentProduct>>arg("onProviderProductsRequestSuccess", 0).size());
    }

    @Test
    public void paidPurchaseCarriesItsReceiptAndIsConsumed() {
        requestProducts("gold");
        // Makes the stub store pay; without it a purchase ends cancelled by the user.
        PlayStore.checkout = product -> true;
        provider.purchase(purchaseOf("gold"));
        idle();

        PaymentPurchase bought = calls.arg("onProviderPurchaseSuccess", 0);
        PlayStore.Purchase owned = PlayStore.owned("gold");
        // The receipt is built from the store purchase's order id, token and signature, and the
        // raw purchase data is kept beside it.
        assertEquals(new ProviderReceipt(owned.orderId, owned.token, owned.signature), bought.ProviderReceipt);
        assertEquals(owned.data, bought.ProviderPurchaseData);

        provider.consume(bought);
        idle();
        assertSame(bought, calls.arg("onProviderPurchaseConsumeSuccess", 0));
        assertNull(PlayStore.owned("gold"));
    }

    @Test
    public void purchaseAndConsumeRules() {
        requestProducts("gold", "vip");
        PaymentPurchase gold = purchaseOf("gold");
        provider.purchase(gold);
        idle();
        // This test sets no paying checkout, so the store cancels and the callback hands back the
        // same PaymentPurchase instance.
        assertSame(gold, calls.arg("onProviderPurchaseCancelled", 0));

        provider.purchase(new PaymentPurchase("silver", "", "", ""));
        // silver was never requested, so it is not cached, and the purchase fails before reaching
        // the store.
        assertEquals(ErrorCodes.PaymentProductNotCachedError, error("onProviderPurchaseFailed"));

        provider.purchase(purchaseOf("vip"), provider.getProduct("gold"));
        assertEquals(ErrorCodes.PaymentProductInvalidError, error("onProviderPurchaseFailed"));

        gold.ProviderReceipt = new ProviderReceipt("", "token", "signature");
        provider.consume(gold);
        // gold was cancelled above, so it is not owned, and the failure comes without idling.
        assertEquals(ErrorCodes.PaymentProviderItemNotOwnedError, error("onProviderPurchaseConsumeFailed"));
    }

    @Test
    public void pendingPurchasesAreTheUnacknowledgedOnesWithTheirSession() {
        requestProducts("gold", "vip");
        PlayStore.checkout = product -> true;
        // The pending purchase's Session is read from this developer payload: SessionId 7 and
        // Token t7 give PaymentSession(7, "t7", OPEN_STATE).
        PlayStore.buy(activity.getPackageName(), "gold", "{\"SessionId\":7,\"Token\":\"t7\"}");
        // vip is bought and acknowledged, so it must not be listed as pending.
        PlayStore.acknowledge(PlayStore.buy(activity.getPackageName(), "vip", null).token);

        provider.requestPendingPurchases();
        List<PendingPurchase> pending = calls.arg("onProviderPendingPurchasesRequestSuccess", 0);
        assertEquals(1, pending.size());
        assertEquals("gold", pending.get(0).getProductIdentifier());
        assertEquals(new PaymentSession(7, "t7", PaymentSession.OPEN_STATE), pending.get(0).Session);
    }

    private void connect() {
        PlayStoreDevice.install(activity.getApplication());
        PlayStore.add(new PlayStore.Product("gold", PlayStore.INAPP, "Gold", "100 gold", 4_990_000, "USD"));
        PlayStore.add(new PlayStore.Product("vip", PlayStore.SUBS, "VIP", "A month", 9_990_000, "EUR"));
        provider.initialize(activity, calls.of(IPaymentProviderCallbacks.class));
        provider.connect();
        // The billing stub posts the setup result to the main looper, so connecting only completes
        // after idling.
        idle();
    }

    private List<PaymentProduct> requestProducts(String... ids) {
        connect();
        provider.requestProducts(Arrays.asList(ids), false);
        idle();
        return calls.arg("onProviderProductsRequestSuccess", 0);
    }

    private PaymentPurchase purchaseOf(String id) {
        PaymentPurchase purchase = new PaymentPurchase(id, "", "", "");
        purchase.Product = provider.getProduct(id);
        return purchase;
    }

    private ErrorCodes error(String callback) {
        return calls.<PaymentError>arg(callback, 0).ErrorCode;
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, delivering the callbacks they carry.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
