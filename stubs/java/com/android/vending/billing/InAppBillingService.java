/*
 * Stand-in for the Play Store's in-app billing service (IAB v3; the Play Store is not rebuilt),
 * answering over PlayStore. Its purchase screen is PurchaseScreen.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Serves the in-app billing calls in-process over PlayStore, handing back a PurchaseScreen intent
 * for a buy.
 */
public class InAppBillingService extends Service {

    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always OK whatever the API version or type, where the Play Store reports unsupported
            // versions with an error code.
            return OK;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                PlayStore.Product product = PlayStore.product(sku);
                if (product != null && product.type.equals(type)) {
                    details.add(product.json());
                }
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (PlayStore.product(sku) == null) {
                answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            } else if (PlayStore.owned(sku) != null) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
            } else {
                Intent screen = new Intent(InAppBillingService.this, PurchaseScreen.class)
                        .putExtra(PurchaseScreen.PACKAGE_NAME, packageName)
                        .putExtra(PurchaseScreen.SKU, sku)
                        .putExtra(PurchaseScreen.DEVELOPER_PAYLOAD, developerPayload);
                answer.putInt("RESPONSE_CODE", OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            // Every owned purchase comes back in one answer and continuationToken is ignored,
            // whereas the Play Store can page results and hand back a continuation token.
            for (PlayStore.Purchase purchase : PlayStore.ownedOfType(type)) {
                skus.add(purchase.productId);
                data.add(purchase.data);
                signatures.add(purchase.signature);
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return PlayStore.consume(purchaseToken) ? OK : ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
