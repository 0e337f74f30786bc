package com.pelvotix.androidstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PlayStoreDevice;
import com.pelvotix.androidstore.utils.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private static final String[] SKUS = {"gem_10", "gem_50"};
    private PaymentEnabledUnityPlayerActivity activity;

    /** Runs the main looper until the helper's asynchronous operation has ended. */
    public static void settle() throws InterruptedException {
        // Tries at most 500 rounds with a 10 ms sleep each, about five seconds, and then returns
        // without failing, so a stall shows up in the caller's assertions.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IabHelper helper = PaymentEnabledUnityPlayerActivity.helper;
            // A null helper means no operation was started, so there is nothing to wait for.
            if (helper == null || !helper.GetAsyncInProgress()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Static state survives between tests in one process, so the bridge's helper, receiver and
     * query state (set back to -1) are cleared along with the message log and the store before a
     * new activity is built.
     */
    @Before
    public void freshBridge() throws Exception {
        set("helper", null);
        set("broadcastReceiver", null);
        set("queryState", -1);
        PaymentEnabledUnityPlayerActivity.helper = null;
        UnityPlayer.messages.clear();
        PlayStore.reset();
        activity = Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();
    }

    /**
     * Writes a private static field of UnityBridge; the null target works because the field is
     * static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = UnityBridge.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void installStore() {
        PlayStoreDevice.install(RuntimeEnvironment.getApplication());
        // Prices are in micros: 990_000 is $0.99 and 4_990_000 is $4.99, which the first test
        // reads back as the formatted price "$4.99".
        PlayStore.add(new PlayStore.Product("gem_10", PlayStore.INAPP, "10 gems", "", 990_000, "USD"));
        PlayStore.add(new PlayStore.Product("gem_50", PlayStore.INAPP, "50 gems", "", 4_990_000, "USD"));
    }

    private static void initialize(String... skus) throws InterruptedException {
        // "Store" is the Unity object that the messages are addressed to, which is why every
        // recorded line starts with "Store.".
        UnityBridge.Initialize(skus, "Store", "key");
        settle();
    }

    @Test
    public void initializeLoadsTheProductsAndTellsWhenSomeAreUnknown() throws Exception {
        installStore();
        initialize(SKUS);
        assertEquals(List.of("Store.ProductsLoaded(gem_10|gem_50)"), UnityPlayer.messages);
        assertEquals(1, UnityBridge.GetProductQueryState());
        assertEquals("$4.99", new JSONObject(UnityBridge.GetProductData("gem_50")).getString("price"));

        // Adding gem_99, which the store does not sell, changes the query state from 1 (all found)
        // to 2.
        initialize("gem_10", "gem_99");
        assertEquals(2, UnityBridge.GetProductQueryState());
    }

    @Test
    public void withoutPlayStorePaymentIsDisabled() throws Exception {
        // No store is installed here, so no products load and the query state reads 3.
        initialize(SKUS);
        assertEquals(List.of("Store.ProductsLoaded()"), UnityPlayer.messages);
        assertEquals(3, UnityBridge.GetProductQueryState());
    }

    @Test
    public void anOwnedPurchaseIsSentThenConsumed() throws Exception {
        installStore();
        // The purchase is paid before Initialize, so loading finds it already owned: message 0 is
        // ProductsLoaded and message 1 is PaymentSucceeded.
        PlayStore.checkout = product -> true;
        PlayStore.Purchase paid = PlayStore.buy(activity.getPackageName(), "gem_10", null);
        initialize(SKUS);
        // The regex strips the "Store.PaymentSucceeded(" wrapper and keeps the JSON inside.
        JSONObject payment = new JSONObject(UnityPlayer.messages.get(1).replaceAll("^Store.PaymentSucceeded\\((.*)\\)$", "$1"));
        assertEquals(paid.data, payment.getString("rawData"));
        assertEquals(paid.signature, payment.getString("signature"));

        // After the consume settles, message 2 reports success and the store no longer owns
        // gem_10.
        UnityBridge.ConsumePurchase("gem_10");
        settle();
        assertEquals("Store.TransactionSucceeded(gem_10)", UnityPlayer.messages.get(2));
        assertNull(PlayStore.owned("gem_10"));
    }

    @Test
    public void aPurchaseIsCancelledAtTheScreenOrWhileAnotherRuns() throws Exception {
        installStore();
        initialize(SKUS);
        UnityBridge.MakePurchase("gem_10");
        // The second purchase arrives while the first one is still open, so it is cancelled at
        // once with result 1 and becomes message 1.
        UnityBridge.MakePurchase("gem_50");
        JSONObject busy = cancelled(1);
        assertEquals(1, busy.getInt("result"));
        assertEquals("gem_50", busy.getString("sku"));

        Instrumentation.ActivityResult screen = PlayStoreDevice.purchaseScreen(activity);
        // The screen's result is handed back under request code 10001, as Android would do, and
        // the first purchase then reports -1005.
        activity.onActivityResult(10001, screen.getResultCode(), screen.getResultData());
        JSONObject userCancel = cancelled(2);
        assertEquals(-1005, userCancel.getInt("result"));
        assertEquals("gem_10", userCancel.getString("sku"));
    }

    private static JSONObject cancelled(int index) throws Exception {
        String line = UnityPlayer.messages.get(index);
        assertTrue(line, line.startsWith("Store.TransactionCancelled("));
        // Cuts off the prefix and the final ")" and parses the JSON that remains.
        return new JSONObject(line.substring("Store.TransactionCancelled(".length(), line.length() - 1));
    }

    @Test
    public void consumingWithoutPurchaseThrowsAndPurchasesUpdatedReloadsUntilStop() throws Exception {
        installStore();
        initialize(SKUS);
        // Consuming a product that is not owned throws.
        assertThrows(Exception.class, () -> UnityBridge.ConsumePurchase("gem_10"));

        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // The PURCHASES_UPDATED broadcast makes the bridge load the products again, so a second
        // message, equal to the first, appears.
        activity.sendBroadcast(updated);
        settle();
        assertEquals(2, UnityPlayer.messages.size());
        assertEquals(UnityPlayer.messages.get(0), UnityPlayer.messages.get(1));

        // After Stop, the same broadcast adds nothing, and the count stays at 2.
        UnityBridge.Stop();
        activity.sendBroadcast(updated);
        settle();
        assertEquals(2, UnityPlayer.messages.size());
    }
}
