/*
 * Stand-in for Google Play services' sign-in screen (Play services is not rebuilt): the player
 * picks the device account, which signs in to this app; with no account on the device the screen
 * is cancelled.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DeviceAccount.playerId == null) {
            setResult(RESULT_CANCELED);
        } else {
            DeviceAccount.signedIn = true;
            GoogleSignInAccount account = DeviceAccount.account(getIntent().getStringExtra(GoogleSignInApi.EXTRA_WEB_CLIENT_ID));
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, account.id)
                    .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, account.displayName)
                    .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, account.getIdToken()));
        }
        finish();
    }
}
