/*
 * Translates three kinds of Google Play services result codes into SingleSignOnError values, using
 * one static switch per kind: connection results, Google Sign-In status codes and Games activity
 * result codes. Several source codes can fold into one internal code. For example, network error,
 * timeout and interrupted all become SsoErrorCommunicationsFailure. The class keeps no state and
 * cannot be instantiated.
 */
package com.soldelin.core.singlesignon;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Maps the codes that Google Play services reports onto the SingleSignOnError codes sent to Unity;
 * a code without a counterpart becomes SsoErrorUnknown.
 */
final class SingleSignOnUtils {

    private SingleSignOnUtils() {
    }

    /**
     * Maps a ConnectionResult code. SUCCESS is mapped too, to SsoErrorNone, so callers always
     * receive a SingleSignOnError value, even on success.
     */
    static int ConnectionResult2InternalErrorCode(int connectionResult) {
        switch (connectionResult) {
            case ConnectionResult.SUCCESS:
                return SingleSignOnError.SsoErrorNone;
            case ConnectionResult.SERVICE_MISSING:
                return SingleSignOnError.SsoErrorServiceIsMissing;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return SingleSignOnError.SsoErrorVersionUpdateRequired;
            case ConnectionResult.SERVICE_DISABLED:
                return SingleSignOnError.SsoErrorDisabled;
            case ConnectionResult.SERVICE_UPDATING:
                return SingleSignOnError.SsoErrorServiceIsUpdating;
            // An invalid service and an unavailable API share one code, so callers cannot tell
            // them apart.
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.API_UNAVAILABLE:
                return SingleSignOnError.SsoErrorServiceNotSupported;
            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                return SingleSignOnError.SsoErrorServiceLacksPermissions;
            // Sign-in-required and resolution-required both become SsoErrorResolutionRequired.
            case ConnectionResult.SIGN_IN_REQUIRED:
            case ConnectionResult.RESOLUTION_REQUIRED:
                return SingleSignOnError.SsoErrorResolutionRequired;
            case ConnectionResult.INVALID_ACCOUNT:
            case ConnectionResult.SIGN_IN_FAILED:
                return SingleSignOnError.SsoErrorSignInFailed;
            case ConnectionResult.NETWORK_ERROR:
            case ConnectionResult.TIMEOUT:
            case ConnectionResult.INTERRUPTED:
                return SingleSignOnError.SsoErrorCommunicationsFailure;
            case ConnectionResult.DEVELOPER_ERROR:
                return SingleSignOnError.SsoErrorAppMisconfigured;
            // A failed license check and a restricted profile both count as restricted access.
            case ConnectionResult.LICENSE_CHECK_FAILED:
            case ConnectionResult.RESTRICTED_PROFILE:
                return SingleSignOnError.SsoErrorRestrictedAccess;
            // CANCELED is the only connection code that maps to SsoErrorCancelled.
            case ConnectionResult.CANCELED:
                return SingleSignOnError.SsoErrorCancelled;
            default:
                return SingleSignOnError.SsoErrorUnknown;
        }
    }

    /**
     * This mapping has no cases for a missing service, a service that is updating, missing
     * permissions or license failures, so those codes fall to SsoErrorUnknown. It adds
     * SIGN_IN_CANCELLED, which joins CANCELED as SsoErrorCancelled, and
     * SIGN_IN_CURRENTLY_IN_PROGRESS, which is the only code mapped to
     * SsoErrorAuthenticationInProgress.
     */
    static int GoogleSignInStatusCodes2InternalErrorCode(int statusCode) {
        switch (statusCode) {
            case GoogleSignInStatusCodes.SUCCESS:
                return SingleSignOnError.SsoErrorNone;
            case GoogleSignInStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
                return SingleSignOnError.SsoErrorVersionUpdateRequired;
            case GoogleSignInStatusCodes.SERVICE_DISABLED:
                return SingleSignOnError.SsoErrorDisabled;
            case GoogleSignInStatusCodes.SIGN_IN_REQUIRED:
            case GoogleSignInStatusCodes.RESOLUTION_REQUIRED:
                return SingleSignOnError.SsoErrorResolutionRequired;
            case GoogleSignInStatusCodes.INVALID_ACCOUNT:
            case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                return SingleSignOnError.SsoErrorSignInFailed;
            case GoogleSignInStatusCodes.NETWORK_ERROR:
            case GoogleSignInStatusCodes.TIMEOUT:
            case GoogleSignInStatusCodes.INTERRUPTED:
                return SingleSignOnError.SsoErrorCommunicationsFailure;
            case GoogleSignInStatusCodes.DEVELOPER_ERROR:
                return SingleSignOnError.SsoErrorAppMisconfigured;
            case GoogleSignInStatusCodes.CANCELED:
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                return SingleSignOnError.SsoErrorCancelled;
            case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                return SingleSignOnError.SsoErrorAuthenticationInProgress;
            default:
                return SingleSignOnError.SsoErrorUnknown;
        }
    }

    /**
     * Maps the resultCode that a Games activity returned. Activity.RESULT_CANCELED, which is 0,
     * becomes SsoErrorCancelled; each of the other cases is a GamesActivityResultCodes constant.
     */
    static int GamesActivityResultCodes2InternalErrorCode(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_CANCELED:
                return SingleSignOnError.SsoErrorCancelled;
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                return SingleSignOnError.SsoErrorResolutionRequired;
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                return SingleSignOnError.SsoErrorSignInFailed;
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                return SingleSignOnError.SsoErrorRestrictedAccess;
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                return SingleSignOnError.SsoErrorAppMisconfigured;
            case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
                return SingleSignOnError.SsoErrorCommunicationsFailure;
            default:
                return SingleSignOnError.SsoErrorUnknown;
        }
    }
}
