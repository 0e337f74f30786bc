/*
 * Stand-in for the Play Store's purchase screen (the Play Store is not rebuilt): it asks
 * PlayStore whether the buyer pays and finishes at once with the in-app billing result. Unpaid,
 * it ends as cancelled by the user (RESULT_CANCELED, RESPONSE_CODE 1).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {

    static final String PACKAGE_NAME = "packageName";
    static final String SKU = "sku";
    static final String DEVELOPER_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        PlayStore.Purchase purchase = PlayStore.buy(request.getStringExtra(PACKAGE_NAME), request.getStringExtra(SKU),
                request.getStringExtra(DEVELOPER_PAYLOAD));
        if (purchase == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", purchase.data)
                    .putExtra("INAPP_DATA_SIGNATURE", purchase.signature));
        }
        finish();
    }
}
