package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Test and example support: puts the Play Store stand-in on the Robolectric device the way
 * Android would find it (its package, and its billing service resolved and bound), and plays the
 * purchase screen that an activity started. Paying is only ever set by the caller's own test code
 * through {@link PlayStore#checkout}.
 */
public final class PlayStoreDevice {

    private PlayStoreDevice() {
    }

    /** Empties the store and installs the Play Store with its billing service. */
    public static void install(Application application) {
        PlayStore.reset();
        PackageInfo store = new PackageInfo();
        store.packageName = PlayStore.PACKAGE;
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.installPackage(store);
        ComponentName service = new ComponentName(PlayStore.PACKAGE, InAppBillingService.class.getName());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(PlayStore.BIND_ACTION));
        Intent bind = new Intent(PlayStore.BIND_ACTION).setPackage(PlayStore.PACKAGE);
        InAppBillingService running = Robolectric.setupService(InAppBillingService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, service, running.onBind(bind));
    }

    /** Fills the catalogue from "id:price,id:price" (in-app products, prices in US dollars); returns the ids. */
    public static ArrayList<String> stock(String products) {
        ArrayList<String> ids = new ArrayList<>();
        for (String product : products.split(",")) {
            String[] idAndPrice = product.split(":");
            ids.add(idAndPrice[0]);
            PlayStore.add(new PlayStore.Product(idAndPrice[0], PlayStore.INAPP, idAndPrice[0], idAndPrice[0],
                    Math.round(Double.parseDouble(idAndPrice[1]) * 1_000_000), "USD"));
        }
        return ids;
    }

    /**
     * Runs the purchase screen that the activity started (through startIntentSenderForResult,
     * which Robolectric sends at once, or startActivityForResult) since the last call and returns
     * its result, for the caller to hand on as Android would. Null when no screen was started
     * since the last call.
     */
    public static Instrumentation.ActivityResult purchaseScreen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        ActivityController<PurchaseScreen> controller = Robolectric.buildActivity(PurchaseScreen.class, started.intent).create();
        ShadowActivity result = shadowOf(controller.get());
        return new Instrumentation.ActivityResult(result.getResultCode(), result.getResultIntent());
    }
}
