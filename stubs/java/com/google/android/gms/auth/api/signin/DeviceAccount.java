/*
 * Stand-in for the Google account that Google Play services holds on the device (Play services is
 * not rebuilt): the host sets it; it signs in to this app on the sign-in screen and out through
 * signOut.
 */
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class DeviceAccount {

    /** The account's player id and display name; playerId null when the device has no account. */
    public static String playerId;
    public static String displayName;
    /** Whether the account has signed in to this app. */
    public static boolean signedIn;

    private DeviceAccount() {
    }

    /** Puts an account on the device (null: none), not yet signed in to this app. */
    public static void set(String playerId, String displayName) {
        DeviceAccount.playerId = playerId;
        DeviceAccount.displayName = displayName;
        signedIn = false;
    }

    /** The account, with an id token for the web client id when one is given. */
    static GoogleSignInAccount account(String webClientId) {
        return new GoogleSignInAccount(playerId, displayName, webClientId == null ? null : idToken(webClientId));
    }

    /** A token in the JWT form: header, claims (audience, subject) and a SHA-256 digest of both. */
    private static String idToken(String webClientId) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        try {
            String claims = new JSONObject().put("aud", webClientId).put("sub", playerId).toString();
            String body = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            return body + "." + base64.encodeToString(digest);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
