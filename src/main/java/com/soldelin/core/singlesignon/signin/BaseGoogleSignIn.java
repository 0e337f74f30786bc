/*
 * Shared sign-in logic for two Google providers. A subclass sets the provider, request code,
 * fragment and callbacks, and supplies how the client is built and how silent sign-in runs. signIn
 * stores the web client id and the email flag, then either launches the account picker through the
 * fragment or runs the subclass's silent path. Results end in handleSignInSuccess or one of the
 * two failure handlers, which report to the game callbacks. The stored account feeds the token and
 * email getters.
 */
package com.soldelin.core.singlesignon.signin;

import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.soldelin.core.corelogger.CoreLogger;
import com.soldelin.core.singlesignon.IGameCallbacks;
import com.soldelin.core.singlesignon.SingleSignOnUtils;
import com.soldelin.core.singlesignon.vos.SingleSignOnError;
import com.soldelin.core.singlesignon.vos.SingleSignOnProvider;
import com.unity3d.player.UnityPlayer;

public abstract class BaseGoogleSignIn implements ISignInMethod {
    SingleSignOnProvider _provider;
    Fragment _fragment;
    IGameCallbacks _gameCallbacks;
    /**
     * Set by subclasses when a sign-in result arrives; null until then, so the getters return
     * empty strings.
     */
    GoogleSignInAccount _googleSignInAccount;
    /**
     * Built by createSignInClient on the first active or silent sign-in and then reused, so its
     * token and email options come from the values stored when it was built.
     */
    GoogleSignInClient _googleSignInClient;
    String _webClientId;
    boolean _requestEmail;
    /**
     * Request code passed to startActivityForResult; each subclass assigns its own value in its
     * constructor.
     */
    int RC_SIGN_IN;

    @Override
    public String getVerificationSignature() {
        // The token is returned only when one was requested; a null or empty token yields "", so
        // callers never receive null.
        if (_googleSignInAccount != null && wasTokenRequested()) {
            return !SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getIdToken())
                    ? _googleSignInAccount.getIdToken() : "";
        }
        return "";
    }

    @Override
    public String getPlayerEmail() {
        // Email is returned only if signIn asked for it, even when the account holds one.
        if (_googleSignInAccount != null && !SingleSignOnUtils.isNullOrEmpty(_googleSignInAccount.getEmail()) && _requestEmail) {
            return _googleSignInAccount.getEmail();
        }
        return "";
    }

    @Override
    public boolean isAuthenticated() {
        // Asks the Google library for the last signed-in account on the device instead of checking
        // the stored account, so this can be true before signIn runs in this process.
        return GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity) != null;
    }

    @Override
    public void signIn(boolean isActiveSignIn, boolean shouldRequestEmail, String clientId) {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::signIn");
        // Stored before dispatch because createSignInClient reads both fields when it builds the
        // client.
        _webClientId = clientId;
        _requestEmail = shouldRequestEmail;
        if (isActiveSignIn) {
            activeSignIn();
        } else {
            silentSignIn();
        }
    }

    @Override
    public void signOut() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::signOut");
        // With no client, nothing was signed in through this object, so sign-out is reported at
        // once.
        if (_googleSignInClient == null) {
            _gameCallbacks.onSignedOut(_provider);
        }
        else {
            _googleSignInClient.signOut().addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::signOut::SignOuted");
                    // Access is revoked only after sign-out completes, and the game is told after
                    // revocation completes; complete listeners fire on success or failure, so the
                    // callback is reached either way.
                    _googleSignInClient.revokeAccess().addOnCompleteListener(UnityPlayer.currentActivity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::signOut::AccessRevoked");
                            _gameCallbacks.onSignedOut(_provider);
                        }
                    });
                }
            });
        }
    }

    @Override
    public SingleSignOnProvider getProvider() {
        return _provider;
    }

    @Override
    public int getRcSignIn() {
        return RC_SIGN_IN;
    }

    abstract void createSignInClient();
    abstract void silentSignIn();

    void activeSignIn() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::activeSignIn");
        if (_googleSignInClient == null) {
            createSignInClient();
        }
        // The picker's result is delivered to the fragment's onActivityResult with RC_SIGN_IN as
        // the request code.
        Intent signInIntent = _googleSignInClient.getSignInIntent();
        _fragment.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    void handleSilentSignInFail() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::handleSilentSignInFail");
        SingleSignOnError error = new SingleSignOnError(15, -1, "Could not silently signIn, please call Authenticate with FORCE option");
        _gameCallbacks.onAuthenticationFailed(_provider, error);
    }

    void handleSignInFail(int resultCode, GoogleSignInResult googleSignInResult) {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::handleSignInFail");
        // The error is built from the activity result code; both subclasses pass a null
        // GoogleSignInResult.
        SingleSignOnError error = SingleSignOnError.CreateErrorForActivityResult(resultCode, googleSignInResult);
        _gameCallbacks.onAuthenticationFailed(_provider, error);
    }

    void handleSignInSuccess() {
        CoreLogger.Verbose("Com.Soldelin.Core.Frontend.Logger.LoggerSSO", "SSO_Native", "BaseGoogleSignIn::handleSignInSuccess");
        // Authentication is reported first, and the verification callback follows only when a
        // token was requested; for example, a null or empty client id gives just the first
        // callback.
        _gameCallbacks.onAuthenticationSuccess(_provider);
        if (wasTokenRequested()) {
            _gameCallbacks.onVerificationSignatureSuccess(_provider);
        }
    }

    boolean wasTokenRequested() {
        // Null and empty client ids both count as no token requested.
        return !SingleSignOnUtils.isNullOrEmpty(_webClientId);
    }
}
