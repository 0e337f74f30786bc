package com.google.android.gms.auth.api.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test and example support: puts the Google Play services stand-in on the Robolectric device (the
 * Play services and Play Games packages, and the device account), and plays the sign-in screen
 * that an activity started.
 */
public final class PlayServicesDevice {

    public static final String PLAY_GAMES_PACKAGE = "com.google.android.play.games";

    private PlayServicesDevice() {
    }

    /** Installs Play services and the Play Games app, with the device account (playerId null: none). */
    public static void install(Application application, String playerId, String displayName) {
        DeviceAccount.set(playerId, displayName);
        for (String name : new String[] {GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, PLAY_GAMES_PACKAGE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(application.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Runs the sign-in screen that the activity started last and gives its result back to the
     * activity as Android does. False when no screen was started.
     */
    public static boolean signInScreen(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInScreen.class, started.intent).create().get());
        shadow.receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
        return true;
    }
}
