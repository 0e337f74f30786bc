/*
 * Stand-in for Google Play services' GoogleSignInStatusCodes (Play services is not rebuilt): the
 * status codes of a sign-in, the common ones with the sign-in's own.
 */
package com.google.android.gms.auth.api.signin;

import java.lang.reflect.Field;

public final class GoogleSignInStatusCodes {

    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int DEVELOPER_ERROR = 10;
    public static final int INTERRUPTED = 14;
    public static final int TIMEOUT = 15;
    public static final int CANCELED = 16;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }

    /** The constant's name for the code. */
    public static String getStatusCodeString(int statusCode) {
        for (Field field : GoogleSignInStatusCodes.class.getFields()) {
            try {
                if (field.getInt(null) == statusCode) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "unknown status code: " + statusCode;
    }
}
