/*
 * Checks that UnityCallbacks.SendMessageToUnity returns false and sends nothing while no listener
 * is set. Once listeners are set, it returns true and sends to the last one, recorded as
 * "Login.method(argument)" in UnityPlayer.messages.
 */
package com.soldelin.core.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCallbacksTest {

    @Test
    public void aMessageReachesUnityOnlyOnceAListenerIsSetAndGoesToTheLastOne() {
        // messages is static, and this test assumes no listener has been set yet.
        UnityPlayer.messages.clear();

        assertFalse(UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_AuthenticationFailed, "early"));
        assertEquals(List.of(), UnityPlayer.messages);

        UnityCallbacks.SetListener("First");
        UnityCallbacks.SetListener("Login");
        assertTrue(UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_AuthenticationSuccess, "p1"));

        assertEquals(List.of("Login.SSO_Unity_AuthenticationSuccess(p1)"), UnityPlayer.messages);
    }
}
