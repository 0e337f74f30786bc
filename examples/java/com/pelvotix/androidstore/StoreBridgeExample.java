/*
 * Drives the Unity store bridge end to end under Robolectric. The store device is installed and
 * stocked before UnityBridge.Initialize, so the product query finds a catalogue. Each asynchronous
 * bridge call is followed by UnityBridgeTest.settle before its results are read, and the purchase
 * screen's result is handed back to the activity by hand.
 */
package com.pelvotix.androidstore;

import android.app.Instrumentation;

import com.android.vending.billing.PlayStoreDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Unity game's part for the store bridge: the game's activity, then UnityBridge's calls.
 * Input: -Dproducts=sku:price,... (the Play Store's catalogue, in USD) -Dbuy=sku -Dkey=publicKey.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreBridgeExample {

    @Test
    public void run() throws Exception {
        PlayStoreDevice.install(RuntimeEnvironment.getApplication());
        String[] skus = PlayStoreDevice.stock(System.getProperty("products", "gem_10:0.99,gem_50:4.99")).toArray(new String[0]);
        // With no -Dbuy, the first stocked sku is bought.
        String buy = System.getProperty("buy", skus[0]);
        PaymentEnabledUnityPlayerActivity activity =
                Robolectric.buildActivity(PaymentEnabledUnityPlayerActivity.class).setup().get();

        UnityBridge.Initialize(skus, "StoreBridge", System.getProperty("key", "example-key"));
        UnityBridgeTest.settle();
        System.out.println("GetProductQueryState: " + UnityBridge.GetProductQueryState());
        for (String sku : skus) {
            System.out.println("GetProductData(" + sku + "): " + UnityBridge.GetProductData(sku));
        }

        UnityBridge.MakePurchase(buy);
        Instrumentation.ActivityResult screen = PlayStoreDevice.purchaseScreen(activity);
        if (screen != null) {
            // The result reaches IabHelper.handleActivityResult through the activity's static
            // helper. It is handled only if 10001 is the request code the purchase flow was
            // launched with; otherwise it goes to the superclass.
            activity.onActivityResult(10001, screen.getResultCode(), screen.getResultData());
        }
        try {
            UnityBridge.ConsumePurchase(buy);
            UnityBridgeTest.settle();
        } catch (Exception e) {
            System.out.println("ConsumePurchase(" + buy + "): " + e.getMessage());
        }
        UnityBridge.Stop();
    }
}
