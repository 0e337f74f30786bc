/*
 * Signs in with a plain Google account. It builds a client from the default sign-in options,
 * adding an ID token and email when asked, then runs either the picker (through the base class) or
 * a silent sign-in. The account it gets is stored, and its id and display name serve as the player
 * identity. Both paths end in the shared success and failure handlers of the base class.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.unity3d.player.UnityPlayer;

public class GoogleAccountSignIn extends BaseGoogleSignIn {
    /**
     * Request code for the picker; the constructor copies it into RC_SIGN_IN.
     */
    private static final int RC_SIGN_IN_EMAIL = 9025;

    public GoogleAccountSignIn(IGameCallbacks gameCallbacks, Fragment fragment) {
        _gameCallbacks = gameCallbacks;
        _fragment = fragment;
        RC_SIGN_IN = RC_SIGN_IN_EMAIL;
        _provider = SingleSignOnProvider.Google;
    }

    @Override
    public String getPlayerId() {
        // Player identity comes straight from the Google account; a null or empty id yields "".
        if (_googleSignInAccount != null && !SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getId())) {
            return _googleSignInAccount.getId();
        }
        return "";
    }

    @Override
    public String getPlayerDisplayName() {
        if (_googleSignInAccount != null && !SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getDisplayName())) {
            return _googleSignInAccount.getDisplayName();
        }
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is only logged; the intent is parsed whatever code arrives.
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", String.format("OnActivityResult -> requestCode: %s, resultCode: %s", requestCode, resultCode));
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when the intent holds no signed-in account, for
            // example when the user cancels the picker, which routes to the failure path.
            _googleSignInAccount = task.getResult(ApiException.class);
            handleSignInSuccess();
        } catch (ApiException e) {
            CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", String.format("sign in failed with APIException and status code %s", e.getStatusCode()));
            // Null is passed for the GoogleSignInResult, so the reported error rests on resultCode
            // alone.
            handleSignInFail(resultCode, null);
        }
    }

    @Override
    void createSignInClient() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "GoogleAccountSignIn::createSignInClient");
        // Starts from the default options; the ID token is requested for the stored web client id
        // only when one was given, and email only when signIn asked for it.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (wasTokenRequested()) {
            optionsBuilder.requestIdToken(_webClientId);
        }
        if (_requestEmail) {
            optionsBuilder.requestEmail();
        }

        GoogleSignInOptions signInOptions = optionsBuilder.build();
        _googleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, signInOptions);
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "GoogleAccountSignIn::Done");
    }

    @Override
    void silentSignIn() {
        if (_googleSignInClient == null) {
            createSignInClient();
        }

        // Listeners bound to the current activity are removed if that activity stops before the
        // task finishes.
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
                    handleSignInSuccess();
                } catch (ApiException e) {
                    // Silent failures use the fixed silent-sign-in error instead of one built from
                    // an activity result.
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
}
