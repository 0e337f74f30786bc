/*
 * Stand-in for Google Play services' GoogleSignInAccount (Play services is not rebuilt): the
 * signed-in account, with its id token when one was requested.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    final String id;
    final String displayName;
    private final String idToken;

    GoogleSignInAccount(String id, String displayName, String idToken) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
