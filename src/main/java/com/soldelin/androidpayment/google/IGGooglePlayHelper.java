package com.soldelin.androidpayment.google;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The response codes of the in-app billing service (API version 3) and their descriptions.
 */
public final class IGGooglePlayHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Codes that mean the store or the app is at fault. */
    public static final Set<Integer> BILLING_ERRORS = new HashSet<>(Arrays.asList(
            BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, BILLING_RESPONSE_RESULT_ERROR));

    /** Codes that the buyer or the item's state explain. */
    public static final Set<Integer> BILLING_WARNINGS = new HashSet<>(Arrays.asList(
            BILLING_RESPONSE_RESULT_USER_CANCELED, BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
            BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED));

    private static final String[] DESCRIPTIONS = {
            "0:OK",
            "1:User canceled",
            "2:Billing service unavailable",
            "3:Billing unavailable for this API version",
            "4:Requested item unavailable",
            "5:Developer error: invalid arguments",
            "6:Error during the API action",
            "7:Item already owned",
            "8:Item not owned"
    };

    private IGGooglePlayHelper() {
    }

    /**
     * The response code of a bundle or intent extra: a missing code means OK; the service sends
     * it as an Integer or a Long.
     */
    public static int getResponseCode(Object response) {
        if (response == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (response instanceof Integer) {
            return (Integer) response;
        }
        if (response instanceof Long) {
            return ((Long) response).intValue();
        }
        throw new IllegalArgumentException("Unexpected type for the response code: " + response.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCRIPTIONS.length) {
            return DESCRIPTIONS[code];
        }
        return code + ":Unknown response code";
    }
}
