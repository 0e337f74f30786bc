/*
 * Stand-in for Google Play services' GoogleSignInApi (Play services is not rebuilt), over the
 * device account (DeviceAccount): silent sign-in succeeds once the account has signed in to this
 * app, the sign-in screen (SignInScreen) signs it in, and signOut signs it out. An id token is
 * computed when the client's options request one.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    static final String EXTRA_WEB_CLIENT_ID = "webClientId";
    static final String EXTRA_ID = "id";
    static final String EXTRA_DISPLAY_NAME = "displayName";
    static final String EXTRA_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent().setClassName(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE, SignInScreen.class.getName())
                .putExtra(EXTRA_WEB_CLIENT_ID, webClientId(client));
    }

    /** The sign-in screen's result; null when the screen gave none. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ID)) {
            return null;
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_DISPLAY_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
        return new GoogleSignInResult(status(GoogleSignInStatusCodes.SUCCESS), account);
    }

    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = DeviceAccount.signedIn
                ? new GoogleSignInResult(status(GoogleSignInStatusCodes.SUCCESS), DeviceAccount.account(webClientId(client)))
                : new GoogleSignInResult(status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED), null);
        return new PendingResult<>(result);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        DeviceAccount.signedIn = false;
        return new PendingResult<>(status(GoogleSignInStatusCodes.SUCCESS));
    }

    private static String webClientId(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return options == null ? null : options.serverClientId;
    }

    private static Status status(int code) {
        return new Status(code, GoogleSignInStatusCodes.getStatusCodeString(code));
    }
}
