/*
 * Wraps a JSONException as the cause of a checked receipt parsing error.
 */
package com.soldelin.androidpayment.google;

import org.json.JSONException;

public class ReceiptParseException extends Exception {

    public ReceiptParseException(JSONException e) {
        super(e);
    }

}
