/*
 * Passes single-sign-on results from Java to a Unity game object through
 * UnityPlayer.UnitySendMessage. SetListener stores the target object's name in shared static
 * state, and it must run first: until then SendMessageToUnity logs an error, sends nothing and
 * returns false.
 */
package com.soldelin.core.singlesignon;

import com.soldelin.core.corelogger.CoreLogger;
import com.unity3d.player.UnityPlayer;

public class UnityCallbacks
{
    final static String SSO_Unity_AuthenticationSuccess = "SSO_Unity_AuthenticationSuccess";
    final static String SSO_Unity_AuthenticationFailed = "SSO_Unity_AuthenticationFailed";
    final static String SSO_Unity_SignatureSuccess = "SSO_Unity_SignatureSuccess";
    final static String SSO_Unity_SignatureFailed = "SSO_Unity_SignatureFailed";

    /**
     * Name of the receiving Unity game object; it stays null until SetListener runs and is shared
     * by all callers.
     */
    private static String _listenerGameObject;

    static boolean SendMessageToUnity(String method_name, String parameter)
    {
        if (_listenerGameObject == null)
        {
            CoreLogger.Error(SingleSignOn.LOGGER_ENUM_NAME, SingleSignOn.LOGGER_SSO_TAG, "Listener is null, did you set it?");
            return false;
        }
        UnityPlayer.UnitySendMessage(_listenerGameObject, method_name, parameter);
        return true;
    }

    static void SetListener(String gameObjectName)
    {
        if (_listenerGameObject != null)
        {
            CoreLogger.Warning(SingleSignOn.LOGGER_ENUM_NAME, SingleSignOn.LOGGER_SSO_TAG, "Already had a listener object, something is probably wrong!");
        }
        // A repeated call only warns and then replaces the earlier name, so the last listener set
        // wins.
        _listenerGameObject = gameObjectName;
    }
}
