/*
 * Stand-in for Google Play services' GoogleSignInOptions (Play services is not rebuilt): what a
 * sign-in asks for; here, whether an id token for a web client id is requested.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.games.Games;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(null);

    final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {

        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /** The Games options change nothing here: the stand-in shows no connecting popup. */
        public Builder addExtension(Games.GamesOptions extension) {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
