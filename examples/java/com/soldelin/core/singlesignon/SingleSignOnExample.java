package com.soldelin.core.singlesignon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.PlayServicesDevice;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Unity's part of single sign-on: the game's activity, the listener game object, a silent
 * attempt then the login screen, and the getters. The device account and the web client id come
 * from -Dplayer, -DdisplayName and -DclientId (no player: the device has no account).
 */
@RunWith(RobolectricTestRunner.class)
public class SingleSignOnExample {

    @Test
    public void run() {
        ActivityController<UnityPlayerActivity> unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        PlayServicesDevice.install(unity.get().getApplication(), System.getProperty("player"), System.getProperty("displayName"));
        String clientId = System.getProperty("clientId");

        SingleSignOn sso = SingleSignOn.SharedInstance();
        idle();
        sso.SetListener("SSOListener");

        System.out.println("Authenticate(false, " + clientId + ")");
        sso.Authenticate(false, clientId);
        idle();

        System.out.println("Authenticate(true, " + clientId + ")");
        sso.Authenticate(true, clientId);
        idle();
        // The login screen covers the game: the activity pauses, gets the screen's result, resumes.
        unity.pause();
        PlayServicesDevice.signInScreen(unity.get());
        unity.resume();
        idle();

        System.out.println("GetPlayerSocialId: " + sso.GetPlayerSocialId());
        System.out.println("GetPlayerSocialDisplayName: " + sso.GetPlayerSocialDisplayName());
        System.out.println("GetAuthenticationToken: " + sso.GetAuthenticationToken());
        System.out.println("IsAuthenticated: " + sso.IsAuthenticated());
        System.out.println("IsFirstTime: " + sso.IsFirstTime());
        sso.SignOut();
        System.out.println("SignOut; IsAuthenticated: " + sso.IsAuthenticated());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
