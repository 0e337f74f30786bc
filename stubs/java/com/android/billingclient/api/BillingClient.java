/*
 * Stand-in for the Play Billing Library (not served; the Play Store is not rebuilt): the members
 * that ProviderGoogle calls, over the Play Store stand-in com.android.vending.billing.PlayStore.
 * The client answers on the main thread. The store is present when its package is installed on
 * the device; a purchase ends cancelled by the user unless code among the tests sets a paying
 * PlayStore.checkout.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface SkuType {
        String INAPP = PlayStore.INAPP;
        String SUBS = PlayStore.SUBS;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Has no effect in this stub, and build() never checks that it was called, whereas the
         * library's builder rejects a client built without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /** Ready once the Play Store is found on the device. */
    public void startConnection(BillingClientStateListener state) {
        main.post(() -> {
            try {
                context.getPackageManager().getPackageInfo(PlayStore.PACKAGE, 0);
                ready = true;
                state.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            } catch (PackageManager.NameNotFoundException e) {
                state.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store not installed"));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The feature argument is ignored, so every feature counts as supported while connected,
     * unlike the library, which answers for each feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return connected();
    }

    /** The catalogue's products of the asked type among the asked ids. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener details) {
        main.post(() -> {
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus) {
                PlayStore.Product product = PlayStore.product(sku);
                if (ready && product != null && product.type.equals(params.type)) {
                    found.add(new SkuDetails(product));
                }
            }
            details.onSkuDetailsResponse(connected(), ready ? found : null);
        });
    }

    /**
     * Opens the purchase screen: OK at once, then the outcome through onPurchasesUpdated (the
     * purchase when the checkout pays, USER_CANCELED otherwise).
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        if (!ready) {
            return connected();
        }
        if (PlayStore.owned(sku) != null) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        }
        main.post(() -> {
            PlayStore.Purchase paid = PlayStore.buy(context.getPackageName(), sku, null);
            if (paid == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Cancelled by the user"), null);
                return;
            }
            if (params.oldPurchaseToken != null) {
                PlayStore.consume(params.oldPurchaseToken);
            }
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(new Purchase(paid)));
        });
        return result(BillingResponseCode.OK, "");
    }

    /** The owned purchases of a type, answered at once. */
    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (PlayStore.Purchase owned : PlayStore.ownedOfType(type)) {
            purchases.add(new Purchase(owned));
        }
        return new Purchase.PurchasesResult(connected(), ready ? purchases : null);
    }

    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener history) {
        main.post(() -> {
            List<PurchaseHistoryRecord> records = new ArrayList<>();
            for (PlayStore.Purchase owned : PlayStore.ownedOfType(type)) {
                records.add(new PurchaseHistoryRecord(owned));
            }
            history.onPurchaseHistoryResponse(connected(), ready ? records : null);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumed) {
        main.post(() -> consumed.onConsumeResponse(owned(ready && PlayStore.consume(params.purchaseToken)), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledged) {
        main.post(() -> acknowledged.onAcknowledgePurchaseResponse(owned(ready && PlayStore.acknowledge(params.purchaseToken))));
    }

    private BillingResult connected() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static BillingResult owned(boolean done) {
        return done ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
