/*
 * Stand-in for Google Play services' Games (Play services is not rebuilt): the Games API, over
 * the device account (DeviceAccount): its player once signed in, and signOut.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.DeviceAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Games {

    public static final Api<GamesOptions> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final PlayersApi Players = new PlayersApi();

    private Games() {
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        DeviceAccount.signedIn = false;
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    public static final class PlayersApi {

        /** The signed-in player; null while the client's Games API is not connected. */
        public Player getCurrentPlayer(GoogleApiClient client) {
            return client.hasConnectedApi(API) ? new Player(DeviceAccount.playerId, DeviceAccount.displayName) : null;
        }
    }

    public static final class GamesOptions {

        private GamesOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        /** The connecting popup setting changes nothing here: the stand-in shows none. */
        public static final class Builder {

            public Builder setShowConnectingPopup(boolean show) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }
}
