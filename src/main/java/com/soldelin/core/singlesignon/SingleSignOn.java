/*
 * Runs Google Play Games sign-in for a Unity game from a headless, retained Fragment and reports
 * the outcome to Unity through UnityCallbacks. Authenticate sets per-attempt flags and checks Play
 * Services. It then either connects the GoogleApiClient or starts a silent or interactive sign-in.
 * onConnected, onConnectionFailed and onActivityResult feed into handleSignIn, which ends in
 * authenticationSuccess or a failure path: authenticationFailed notifies Unity, while
 * silentAuthenticationFailed only logs. _state blocks overlapping attempts, and onPause and
 * onResume track backgrounding so callbacks that arrive while paused are dropped and retried on
 * resume. SharedInstance must be called first, because it attaches the fragment to the current
 * Unity activity.
 */
package com.soldelin.core.singlesignon;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.soldelin.core.corelogger.CoreLogger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleSignOn extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tag and logger enum name passed with every CoreLogger call; package access lets other
     * classes in this package use them.
     */
    static final String LOGGER_SSO_TAG = "SSO_Native";
    static final String LOGGER_ENUM_NAME = "Com.Soldelin.Core.Logger.LoggerSSO";
    /**
     * Request code for the sign-in screen; onActivityResult handles only results that carry it and
     * passes any other to the superclass.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Preference that turns true on the first Authenticate call and back to false on ClearCache or
     * SignOut; IsFirstTime reports its negation.
     */
    private static final String PREF_KEY_WAS_API_USED_BEFORE = "SSO_WasAPIUsedBefore";
    private static final String FRAGMENT_TAG = "SSOActivity_Fragment";

    /**
     * Created lazily by SharedInstance and not replaced afterwards.
     */
    private static SingleSignOn _singleton;

    private GoogleApiClient _googleApiClient;
    private String _webClientID;
    /**
     * Empty until a successful sign-in fills them; SignOut leaves them as they are, and
     * IsAuthenticated additionally needs a connected client.
     */
    private String _playerID = "";
    private String _playerDisplayName = "";
    /**
     * ID token, filled only when a web client ID was given to Authenticate.
     */
    private String _idToken = "";

    /**
     * True from Authenticate until authenticationSuccess or authenticationFailed; while set,
     * failures in the connection callbacks and in handleSignIn go to Unity instead of only being
     * logged.
     */
    private boolean _triggeredInForeground = false;
    /**
     * Set in onPause and cleared in onResume; callbacks that arrive while it is set abort the
     * attempt silently.
     */
    private boolean _isInTheBackground = false;
    /**
     * Starts equal to force and is cleared once the sign-in screen is shown; every call to
     * showLoginScreen checks it, so one Authenticate call shows the screen at most once.
     */
    private boolean _showLoginScreen = false;
    /**
     * Kept after the attempt ends and sent as isForcedCall in failure payloads; onConnected also
     * uses it to tell a cancellation from a needed resolution.
     */
    private boolean _isForced = false;

    /**
     * Guards against overlapping attempts in Authenticate and, when Failed, tells onResume to
     * retry.
     */
    private SSOState _state = SSOState.None;

    private enum SSOState {
        None, Authenticating, Connecting, SignedIn, SignedOut, Failed, ShowingLoginScreen
    }

    /**
     * Synchronized so concurrent first calls create only one instance. The fragment is added
     * through an asynchronous commit, so getActivity stays null until that transaction has run.
     */
    @ExternalMethod
    public static synchronized SingleSignOn SharedInstance() {
        if (_singleton == null) {
            _singleton = new SingleSignOn();
            UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(_singleton, FRAGMENT_TAG).commit();
        }
        return _singleton;
    }

    /**
     * The client connects in optional sign-in mode, so this can run without the Games API being
     * connected. Branch order matters: a paused app aborts first, a connected Games API goes to
     * silent sign-in, and a forced attempt that has not yet shown the screen shows it. Otherwise a
     * forced call counts as cancelled and a non-forced one asks for a retry with force. Example:
     * Authenticate(false, id) with no signed-in player ends in SsoErrorResolutionRequired.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onConnected - isGamesAPIConnected: " + isGamesAPIConnected());

        if (_isInTheBackground) {
            silentAuthenticationFailed("onConnected - background abort");
        } else if (isGamesAPIConnected()) {
            silentSignIn();
        } else if (_showLoginScreen) {
            showLoginScreen();
        } else if (_triggeredInForeground) {
            if (_isForced) {
                authenticationFailed(SingleSignOnError.SsoErrorCancelled, -1, "Player canceled the login process");
            } else {
                authenticationFailed(SingleSignOnError.SsoErrorResolutionRequired, -1, "Resolution required. Call Authenticate with `force`.");
            }
        } else {
            silentAuthenticationFailed("onConnected - failed");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Only logged; the state and flags are left unchanged.
        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onConnectionFailed - " + connectionResult.hasResolution() + " / " + (connectionResult.getResolution() != null));

        if (_isInTheBackground) {
            silentAuthenticationFailed("onConnectionFailed - background abort");
        } else if (_showLoginScreen && connectionResult.hasResolution()) {
            showLoginScreen();
        } else if (_triggeredInForeground) {
            int errorCode = connectionResult.getErrorCode();
            int ssoErrorCode = SingleSignOnUtils.ConnectionResult2InternalErrorCode(errorCode);
            authenticationFailed(ssoErrorCode, errorCode, connectionResult.getErrorMessage());
        } else {
            silentAuthenticationFailed("onConnectionFailed - " + connectionResult.getErrorMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

        if (requestCode != RC_SIGN_IN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Unlike the other callbacks, a non-paused result here is reported to Unity whether or not
        // _triggeredInForeground is still set.
        if (_isInTheBackground) {
            silentAuthenticationFailed("onActivityResult - background abort");
        } else {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A sign-in result extracted from the intent takes precedence; the result code is
            // examined only when none can be extracted.
            if (result != null) {
                handleSignIn(result);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled screen is reported with the mapped internal code and the raw result
                // code, and any other code is reported as unknown with its status string.
                int errorCode = SingleSignOnUtils.GamesActivityResultCodes2InternalErrorCode(resultCode);
                authenticationFailed(errorCode, resultCode, "Activity Cancelled");
            } else {
                authenticationFailed(SingleSignOnError.SsoErrorUnknown, resultCode,
                        GoogleSignInStatusCodes.getStatusCodeString(resultCode));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, its client and its flags across activity recreation instead of
        // rebuilding them.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Computed before _isInTheBackground is cleared below, because that flag is one of the
        // conditions. Example: a callback arriving while paused calls silentAuthenticationFailed,
        // which sets Failed but keeps the flags, so the next resume retries.
        boolean wasFailedInForeground = (_state == SSOState.Failed && (_triggeredInForeground || _isInTheBackground));

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onResume - " + _state + ", triggeredInFe: " + _triggeredInForeground + ", wasAppInBackground: " + _isInTheBackground);

        _isInTheBackground = false;

        if (wasFailedInForeground) {
            CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "onResume - try re-connect");

            // Disconnecting first means the following connect starts a new connection, so its
            // callbacks run again.
            if (isAPIClientConnected()) {
                disconnectAPIClient();
            }
            connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From now on callbacks count as background ones, and they abort instead of continuing the
        // sign-in.
        _isInTheBackground = true;
    }

    ////////////// EXTERNAL /////////////////

    @ExternalMethod
    public String GetAuthenticationToken() {
        // Empty string until a sign-in that requested a token succeeds.
        return _idToken;
    }

    @ExternalMethod
    public String GetPlayerSocialId() {
        return _playerID;
    }

    @ExternalMethod
    public String GetPlayerSocialDisplayName() {
        return _playerDisplayName;
    }

    @ExternalMethod
    public boolean IsAuthenticated() {
        // True only with a connected client, a connected Games API and a non-empty player id, so
        // values left from an earlier sign-in do not count once the client is disconnected.
        return isAPIClientConnected() && isGamesAPIConnected() && (_playerID != null && !_playerID.isEmpty());
    }

    @ExternalMethod
    public boolean IsFirstTime() {
        // The stored flag defaults to false, so this is true until the first Authenticate call and
        // again after ClearCache or SignOut.
        return !getSharedPreferencesValue(PREF_KEY_WAS_API_USED_BEFORE);
    }

    @ExternalMethod
    public void SetListener(String listener) {
        UnityCallbacks.SetListener(listener);
    }

    /**
     * force asks for the interactive sign-in screen when silent sign-in cannot complete, and a
     * non-empty webClientID also requests an ID token and a signature callback. The flags are set
     * before the guards below, so a call ignored as a duplicate still overwrites them for the
     * attempt in progress.
     */
    @ExternalMethod
    public void Authenticate(boolean force, String webClientID) {
        _isForced = force;
        _showLoginScreen = force;
        _triggeredInForeground = true;
        _webClientID = webClientID;

        if (IsFirstTime()) {
            setSharedPreferencesValue(PREF_KEY_WAS_API_USED_BEFORE, true);
        }

        // A player who is already signed in gets the success callbacks again at once, without
        // contacting the services.
        if (IsAuthenticated()) {
            authenticationSuccess();
            return;
        }

        if (_state == SSOState.Connecting || _state == SSOState.Authenticating) {
            CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "Authenticate:: An authentication is already happening - ignoring this call");
            return;
        }

        _state = SSOState.Authenticating;

        int servicesAvailabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (servicesAvailabilityResult != ConnectionResult.SUCCESS) {
            authenticationFailed(SingleSignOnUtils.ConnectionResult2InternalErrorCode(servicesAvailabilityResult), servicesAvailabilityResult, "Google Play Service is not available");
            // authenticationFailed set the state to Failed; resetting it to None keeps onResume
            // from retrying while Play Services are unavailable.
            _state = SSOState.None;
            return;
        }

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "Authenticate (force:" + _showLoginScreen + ", token requested:" + wasIdTokenRequested() + ")");

        // With a connected client the attempt goes on directly; otherwise connect starts it, and
        // onConnected or onConnectionFailed picks it up.
        if (isAPIClientConnected()) {
            if (_showLoginScreen && !isGamesAPIConnected()) {
                showLoginScreen();
            } else {
                silentSignIn();
            }
        } else {
            connect();
        }

    }

    @ExternalMethod
    public void SignOut() {
        // The two sign-out calls need the client, so they run before it is disconnected; clearing
        // the preference makes IsFirstTime true again.
        ClearCache();
        disconnectGamesAPI();
        disconnectGoogleSignInApi();
        disconnectAPIClient();
        _state = SSOState.SignedOut;
    }

    @ExternalMethod
    public void ClearCache() {
        setSharedPreferencesValue(PREF_KEY_WAS_API_USED_BEFORE, false);
    }

    ////////////// INTERNAL /////////////////

    private void disconnectGamesAPI() {
        // Exceptions from Games.signOut are logged and swallowed, so SignOut still reaches its
        // remaining steps.
        if (isGamesAPIConnected()) {
            try {
                Games.signOut(_googleApiClient);
                CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "disconnectGamesAPI - disconnected");
            } catch (RuntimeException ex) {
                CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "disconnectGamesAPI - Caught exception when calling Games.signOut: " + ex.getMessage());
            }
        }
    }

    private void disconnectGoogleSignInApi() {
        // Checks only that a client exists, not that it is connected; exceptions are logged and
        // swallowed as above.
        if (_googleApiClient != null) {
            try {
                Auth.GoogleSignInApi.signOut(_googleApiClient);
                CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "disconnectGoogleSignInApi - disconnected");
            } catch (RuntimeException ex) {
                CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "disconnectGoogleSignInApi - Caught exception when calling GoogleSignInAPI.signOut: " + ex.getMessage());
            }
        }
    }

    private void disconnectAPIClient() {
        if (isAPIClientConnected()) {
            _googleApiClient.disconnect();
            CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "disconnectAPIClient - disconnected");
        }
    }

    private void createAPIClient() {
        // The fragment has an activity only once SharedInstance's transaction has run; without one
        // the attempt fails with SsoErrorUnknown and no client is built.
        if (getActivity() == null) {
            authenticationFailed(SingleSignOnError.SsoErrorUnknown, -1, "Main Activity is null");
            return;
        }

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        // The ID-token request is fixed when the client is built, and connect builds it only once,
        // so a web client ID passed to a later Authenticate call does not change it.
        if (wasIdTokenRequested()) {
            builder.requestIdToken(_webClientID);
        }

        // Turns off the connecting popup that the Games API would otherwise show.
        builder.addExtension(Games.GamesOptions.builder().setShowConnectingPopup(false).build());

        GoogleSignInOptions googleSignInOptions = builder.build();

        // This fragment receives both the connection and the failure callbacks of the new client.
        _googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Games.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .addScope(Games.SCOPE_GAMES)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "createAPIClient - CREATED");
    }

    private void connect() {
        if (_googleApiClient == null) {
            createAPIClient();
        }

        if (_googleApiClient == null) {
            // A client that createAPIClient could not build was already reported as failed there.
            if (_state != SSOState.Failed) {
                authenticationFailed(SingleSignOnError.SsoErrorUnknown, -1, "GoogleApiClient is null");
            }
        } else if (_googleApiClient.isConnecting()) {
            CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "connect:: isConnecting");
        } else {
            _state = SSOState.Connecting;
            // Optional sign-in mode lets the connection succeed without a signed-in account, which
            // onConnected then checks through isGamesAPIConnected.
            _googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    private void silentSignIn() {
        _state = SSOState.Connecting;

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "silentSignIn");

        // The result arrives asynchronously and goes through handleSignIn, the same path as the
        // result of the sign-in screen.
        Auth.GoogleSignInApi.silentSignIn(_googleApiClient).setResultCallback(new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                handleSignIn(googleSignInResult);
            }
        });
    }

    private void showLoginScreen() {
        _state = SSOState.ShowingLoginScreen;
        // Cleared before the screen starts, so no later callback of this attempt shows it a second
        // time.
        _showLoginScreen = false;

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "showLoginScreen");

        if (_googleApiClient == null) {
            authenticationFailed(SingleSignOnError.SsoErrorSignInFailed, -1, "GoogleSignInResult was NULL");
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleApiClient);
            // Started from the fragment, so the result returns to this class's onActivityResult
            // with RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    private void handleSignIn(GoogleSignInResult googleSignInResult) {
        if (googleSignInResult == null) {
            authenticationFailed(SingleSignOnError.SsoErrorSignInFailed, -1, "GoogleSignInResult was NULL");
            return;
        }

        GoogleSignInAccount account = googleSignInResult.getSignInAccount();

        // Success needs both a successful status and an account. The player id and name are read
        // only when the Games API is also connected; a sign-in without it still fails.
        if (googleSignInResult.isSuccess() && account != null) {
            if (wasIdTokenRequested()) {
                _idToken = account.getIdToken();
            }

            if (isGamesAPIConnected()) {
                Player player = Games.Players.getCurrentPlayer(_googleApiClient);
                _playerID = player.getPlayerId();
                _playerDisplayName = player.getDisplayName();
                authenticationSuccess();
            } else {
                if (_triggeredInForeground) {
                    authenticationFailed(SingleSignOnError.SsoErrorServiceIsMissing, -1, "Games API was not connected");
                } else {
                    silentAuthenticationFailed("handleSignIn - Games API was not connected");
                }
            }
        } else if (!_isInTheBackground && _showLoginScreen && googleSignInResult.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
            showLoginScreen();
        } else if (_triggeredInForeground) {
            int statusCode = googleSignInResult.getStatus().getStatusCode();

            // The status code is mapped to an internal code, and the raw code is sent along as the
            // native code.
            int ssoErrorCode = SingleSignOnUtils.GoogleSignInStatusCodes2InternalErrorCode(statusCode);
            authenticationFailed(ssoErrorCode, statusCode, googleSignInResult.getStatus().getStatusMessage());
        } else {
            silentAuthenticationFailed("handleSignIn - " + googleSignInResult.getStatus().getStatusMessage());
        }
    }

    /**
     * Ends the attempt by clearing the foreground and login-screen flags and sends the failure to
     * Unity; _isForced is kept for the payload.
     */
    private void authenticationFailed(int internalErrorCode, int androidErrorCode, String androidErrorMessage) {
        _state = SSOState.Failed;
        _showLoginScreen = false;
        _triggeredInForeground = false;

        if (androidErrorMessage == null || androidErrorMessage.isEmpty()) {
            androidErrorMessage = "Not specified";
        }

        // The lookup returns false when the Play Games app is missing as well as when it is
        // disabled. In either case the original error is logged and replaced with SsoErrorDisabled
        // and the package's enabled setting, or -1 if that setting cannot be read.
        if(!isPlayGamesAppEnabled()) {
            CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "authenticationFailed > Original / internalError: " + Integer.toString(internalErrorCode) +
                    "\nandroidErrorCode:" + Integer.toString(androidErrorCode) +
                    "\nmsg:" + androidErrorMessage);
            internalErrorCode = SingleSignOnError.SsoErrorDisabled;
            androidErrorCode = getPlayGamesEnabledSetting();
            androidErrorMessage = "The Service has been disabled by the user";
        }

        CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "authenticationFailed > internalError: " + Integer.toString(internalErrorCode) +
                "\nandroidErrorCode:" + Integer.toString(androidErrorCode) +
                "\nmsg:" + androidErrorMessage);

        try {
            // If building this JSON fails, Unity still gets the failure message, with an empty
            // payload.
            JSONObject jsonParametersObj = new JSONObject();
            jsonParametersObj.put("isForcedCall", _isForced);
            jsonParametersObj.put("ssoErrorCode", internalErrorCode);
            jsonParametersObj.put("nativeErrorCode", androidErrorCode);
            jsonParametersObj.put("errorMessage", androidErrorMessage);
            UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_AuthenticationFailed, jsonParametersObj.toString());
        } catch (JSONException ex) {
            CoreLogger.Error(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "authenticationFailed > JSON params with error: " + ex.getMessage());
            UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_AuthenticationFailed, "");
        }

        // A requested token cannot be delivered after a failure, so a signature failure follows
        // the authentication failure.
        if (wasIdTokenRequested()) {
            UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_SignatureFailed, "Authentication failure prevents the token retrieval");
        }
    }

    /**
     * Unlike authenticationFailed, this sends nothing to Unity and keeps the flags, which lets
     * onResume retry the attempt.
     */
    private void silentAuthenticationFailed(String msg) {
        _state = SSOState.Failed;
        CoreLogger.Warning(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "silentAuthenticationFailed > " + msg);
    }

    /**
     * Clears the per-attempt flags, then sends the player id, followed by the ID token when one
     * was requested.
     */
    private void authenticationSuccess() {
        _state = SSOState.SignedIn;
        _showLoginScreen = false;
        _triggeredInForeground = false;

        CoreLogger.Verbose(LOGGER_ENUM_NAME, LOGGER_SSO_TAG, "SUCCESS. Player id:" + _playerID);

        UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_AuthenticationSuccess, _playerID);
        if (wasIdTokenRequested()) {
            UnityCallbacks.SendMessageToUnity(UnityCallbacks.SSO_Unity_SignatureSuccess, _idToken);
        }
    }

    private boolean getSharedPreferencesValue(String key) {
        // Reads the current Unity activity's private preferences, where a missing key reads as
        // false.
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    private void setSharedPreferencesValue(String key, boolean value) {
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously, but later reads through the preferences see the new
        // value at once.
        editor.apply();
    }

    private boolean wasIdTokenRequested() {
        // Example: Authenticate(true, null) leaves this false, so no ID token is requested or
        // sent.
        return !(_webClientID == null || _webClientID.isEmpty());
    }

    private boolean isAPIClientConnected() {
        return _googleApiClient != null && _googleApiClient.isConnected();
    }

    private boolean isGamesAPIConnected() {
        // Checks the Games API specifically, because the client can be connected without it.
        return _googleApiClient != null && _googleApiClient.hasConnectedApi(Games.API);
    }

    private boolean isPlayGamesAppEnabled() {
        boolean isAndroidPlayGamesEnabled = false;
        try {
            // A missing package throws NameNotFoundException, which is caught here, so the method
            // then returns false.
            ApplicationInfo ai = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.google.android.play.games", 0);
            isAndroidPlayGamesEnabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {}
        return isAndroidPlayGamesEnabled;
    }

    private int getPlayGamesEnabledSetting() {
        // Returns -1 when the lookup throws, and otherwise one of PackageManager's enabled-state
        // constants.
        int androidPlayGamesEnabledSetting = -1;
        try {
            androidPlayGamesEnabledSetting = UnityPlayer.currentActivity.getPackageManager()
                    .getApplicationEnabledSetting("com.google.android.play.games");
        } catch (Exception e) {}
        return androidPlayGamesEnabledSetting;
    }
}
