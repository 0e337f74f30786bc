/*
 * Signs in with Google Play Games. After a Google account is obtained, through the picker or
 * silently, it loads the current Play Games player and reports success only once that lookup
 * succeeds. Player id and name therefore come from the Player, not the account. Before each active
 * sign-in it records whether the Play Games app is installed. If the app appears by the time the
 * picker returns, it restarts the sign-in instead of reading the result.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.unity3d.player.UnityPlayer;

public class PlayGamesSignIn extends BaseGoogleSignIn {
    /**
     * Request code for the picker; the constructor copies it into RC_SIGN_IN.
     */
    private static final int RC_SIGN_IN_GAMES = 9001;
    /**
     * Filled by getGooglePlayPlayer; the id and name getters read from it, so they stay empty
     * until the player lookup succeeds.
     */
    Player _player;
    PlayersClient _playersClient;
    /**
     * Install state recorded at the start of each active sign-in; false until the first one.
     */
    private boolean _playGamesInstalledBeforeAuthenticate;

    public PlayGamesSignIn(IGameCallbacks gameCallbacks, Fragment fragment) {
        _gameCallbacks = gameCallbacks;
        _fragment = fragment;
        RC_SIGN_IN = RC_SIGN_IN_GAMES;
        _provider = SingleSignOnProvider.GooglePlayGames;
    }

    @Override
    public String getPlayerId() {
        if (_player != null && !SingleSignOnUtils.isNullOrEmpty(_player.getPlayerId())) {
            return _player.getPlayerId();
        }
        return "";
    }

    @Override
    public String getPlayerDisplayName() {
        if (_player != null && !SingleSignOnUtils.isNullOrEmpty(_player.getDisplayName())) {
            return _player.getDisplayName();
        }
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "wasPlayGamesInstalledOnBackground:" + wasPlayGamesInstalledOnBackground());
        // Example: the app is absent when activeSignIn runs (false) and present now (true), so the
        // picker is launched again and this result is discarded.
        if (wasPlayGamesInstalledOnBackground()) {
            // Play Games got installed while the sign-in was running; restart the sign-in.
            activeSignIn();
        } else {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                _googleSignInAccount = task.getResult(ApiException.class);
                // Success is not reported here; it waits for the player lookup.
                getGooglePlayPlayer();
            } catch (ApiException e) {
                CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", String.format("sign in failed with APIException and status code %s", e.getStatusCode()));
                handleSignInFail(resultCode, null);
            }
        }
    }

    @Override
    void silentSignIn() {
        if (_googleSignInClient == null) {
            createSignInClient();
        }
        _googleSignInClient.silentSignIn().addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                // A failed task is reported by the failure listener below.
                if (!task.isSuccessful()) {
                    return;
                }
                try {
                    CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "GoogleAccountSignIn::silentSignIn::onComplete");
                    _googleSignInAccount = task.getResult(ApiException.class);
                    // As on the active path, success waits for the player lookup.
                    getGooglePlayPlayer();
                } catch (ApiException e) {
                    handleSilentSignInFail();
                }
            }
        }).addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "GoogleAccountSignIn::silentSignIn::onFailure");
                handleSilentSignInFail();
            }
        });
    }

    @Override
    void activeSignIn() {
        // Recorded before the picker starts so onActivityResult can tell whether Play Games
        // appeared in the meantime.
        _playGamesInstalledBeforeAuthenticate = isPlayGamesInstalled();
        super.activeSignIn();
    }

    @Override
    void createSignInClient() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "PlayGamesSignIn::createSignInClient");

        // Starts from the games sign-in defaults and adds the games scope; the token and email
        // options follow the same rules as the plain account provider.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        optionsBuilder.requestScopes(Games.SCOPE_GAMES);

        if (wasTokenRequested()) {
            optionsBuilder.requestIdToken(_webClientId);
        }
        if (_requestEmail) {
            optionsBuilder.requestEmail();
        }

        GoogleSignInOptions signInGamesOptions = optionsBuilder.build();
        _googleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, signInGamesOptions);
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "PlayGamesSignIn::createSignInClient::Done");
    }

    boolean isPlayGamesInstalled() {
        try {
            Context activityContext = UnityPlayer.currentActivity;
            PackageManager manager = activityContext.getPackageManager();
            // Presence is judged by whether the package has a launch intent; any exception while
            // checking counts as not installed.
            Intent playGames = manager.getLaunchIntentForPackage("com.google.android.play.games");
            if (playGames != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    boolean wasPlayGamesInstalledOnBackground() {
        // True only when the app is installed now but was not when the last active sign-in
        // started; if it was already installed, this stays false.
        return isPlayGamesInstalled() && !_playGamesInstalledBeforeAuthenticate;
    }

    private void getGooglePlayPlayer() {
        // The lookup uses the account just obtained. handleSignInSuccess runs only if it succeeds;
        // a failed or cancelled lookup ends the sign-in as failed.
        _playersClient = Games.getPlayersClient(UnityPlayer.currentActivity, _googleSignInAccount);
        // The success listener stores the player and reports success; the complete listener below
        // acts only when the task did not succeed, so exactly one outcome is reported.
        _playersClient.getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                _player = player;
                handleSignInSuccess();
            }
        }).addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                if (!task.isSuccessful()) {
                    // RESULT_CANCELED is passed for every lookup failure, whatever the cause.
                    handleSignInFail(Activity.RESULT_CANCELED, null);
                }
            }
        });
    }
}
