/*
 * Tests SingleSignOn against Play Services stubs by reading what it sends to Unity, recorded in
 * UnityPlayer.messages as "listener.method(argument)" strings. Each test first clears the static
 * singleton and listener and builds a UnityPlayerActivity. It then installs a device whose player
 * is p-1 named Ann and sets the Login listener. The tests cover a forced sign-in with its token
 * and sign-out, an unforced call while paused and a cancelled login screen. They also cover
 * missing Play Services or Play Games, and a login result arriving while paused.
 */
package com.soldelin.core.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.DeviceAccount;
import com.google.android.gms.auth.api.signin.PlayServicesDevice;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SingleSignOnTest {

    /**
     * failure() strips this prefix and the closing parenthesis, so
     * Login.SSO_Unity_AuthenticationFailed({...}) yields the JSON {...}.
     */
    private static final String FAILED = "Login.SSO_Unity_AuthenticationFailed(";

    private ActivityController<UnityPlayerActivity> unity;
    private SingleSignOn sso;

    @Before
    public void setUp() throws Exception {
        // Also run before each test, so a singleton or listener left by any earlier test is
        // cleared, whether that test was in this class or another.
        resetStatics();
        // messages is a static list shared by every test.
        UnityPlayer.messages.clear();
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // p-1 and Ann become the player's social id and display name.
        PlayServicesDevice.install(unity.get().getApplication(), "p-1", "Ann");
        sso = SingleSignOn.SharedInstance();
        // Each message then goes to the Login object, as in
        // Login.SSO_Unity_AuthenticationSuccess(p-1).
        sso.SetListener("Login");
        idle();
    }

    /** SingleSignOn and UnityCallbacks keep their singleton and listener in static fields. */
    @After
    public void resetStatics() throws Exception {
        for (Field field : new Field[] {SingleSignOn.class.getDeclaredField("_singleton"),
                UnityCallbacks.class.getDeclaredField("_listenerGameObject")}) {
            field.setAccessible(true);
            // The fields are static, so set takes a null target.
            field.set(null, null);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject failure(int index) throws Exception {
        String line = UnityPlayer.messages.get(index);
        assertTrue(line, line.startsWith(FAILED));
        return new JSONObject(line.substring(FAILED.length(), line.length() - 1));
    }

    @Test
    public void aForcedSignInWithAWebClientIdSendsThePlayerAndItsTokenAndSignOutEndsIt() {
        sso.Authenticate(true, "web-1");
        idle();
        // One idle runs before the login screen is answered and one after it, so that the result
        // reaches Unity.
        assertTrue(PlayServicesDevice.signInScreen(unity.get()));
        idle();

        String token = sso.GetAuthenticationToken();
        assertFalse(token.isEmpty());
        // A success sends two messages in this order: the player id, then the token.
        assertEquals(List.of("Login.SSO_Unity_AuthenticationSuccess(p-1)", "Login.SSO_Unity_SignatureSuccess(" + token + ")"),
                UnityPlayer.messages);
        assertEquals("p-1", sso.GetPlayerSocialId());
        assertEquals("Ann", sso.GetPlayerSocialDisplayName());
        assertTrue(sso.IsAuthenticated());
        assertFalse(sso.IsFirstTime());

        sso.SignOut();
        assertFalse(sso.IsAuthenticated());
        // IsFirstTime flips back to true once signed out.
        assertTrue(sso.IsFirstTime());
        assertFalse(DeviceAccount.signedIn);
    }

    @Test
    public void anUnforcedCallWithoutASignedInAccountIsSilentInTheBackgroundThenAsksForAForcedOne() throws Exception {
        unity.pause();
        sso.Authenticate(false, "");
        idle();
        // While the activity is paused nothing reaches Unity. Resuming delivers one unforced
        // failure that asks for resolution.
        assertEquals(List.of(), UnityPlayer.messages);

        unity.resume();
        idle();
        assertEquals(1, UnityPlayer.messages.size());
        JSONObject failure = failure(0);
        assertFalse(failure.getBoolean("isForcedCall"));
        assertEquals(SingleSignOnError.SsoErrorResolutionRequired, failure.getInt("ssoErrorCode"));
    }

    @Test
    public void aCancelledLoginScreenFailsAsCancelled() throws Exception {
        // With DeviceAccount cleared, the login screen ends cancelled. A null web client id is
        // accepted.
        DeviceAccount.set(null, null);
        sso.Authenticate(true, null);
        idle();
        assertTrue(PlayServicesDevice.signInScreen(unity.get()));
        idle();

        assertEquals(1, UnityPlayer.messages.size());
        JSONObject failure = failure(0);
        assertTrue(failure.getBoolean("isForcedCall"));
        assertEquals(SingleSignOnError.SsoErrorCancelled, failure.getInt("ssoErrorCode"));
        assertFalse(sso.IsAuthenticated());
    }

    @Test
    public void missingPlayServicesFailWithTheMappedCodeOrAsDisabledWithoutPlayGames() throws Exception {
        shadowOf(unity.get().getPackageManager()).deletePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        sso.Authenticate(false, "web-1");
        // Missing Play Services fails at once, with no idle. The token request then fails as a
        // second message.
        assertEquals(SingleSignOnError.SsoErrorServiceIsMissing, failure(0).getInt("ssoErrorCode"));
        assertEquals("Login.SSO_Unity_SignatureFailed(Authentication failure prevents the token retrieval)",
                UnityPlayer.messages.get(1));

        shadowOf(unity.get().getPackageManager()).deletePackage(PlayServicesDevice.PLAY_GAMES_PACKAGE);
        sso.Authenticate(false, "web-1");
        // The index is 2 because the first call already sent two messages.
        assertEquals(SingleSignOnError.SsoErrorDisabled, failure(2).getInt("ssoErrorCode"));
    }

    @Test
    public void aLoginScreenResultWhilePausedIsSilentAndResumeRetries() {
        sso.Authenticate(true, "web-1");
        idle();
        unity.pause();
        assertTrue(PlayServicesDevice.signInScreen(unity.get()));
        idle();
        // The result is held back while paused; after resume the sign-in is retried and succeeds.
        assertEquals(List.of(), UnityPlayer.messages);

        unity.resume();
        idle();
        assertEquals(List.of("Login.SSO_Unity_AuthenticationSuccess(p-1)", "Login.SSO_Unity_SignatureSuccess(" + sso.GetAuthenticationToken() + ")"),
                UnityPlayer.messages);
        assertTrue(sso.IsAuthenticated());
    }
}
