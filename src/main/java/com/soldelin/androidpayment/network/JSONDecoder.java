/*
 * Decodes a response body into a JSONObject by first reading all of it as text with a
 * StringDecoder and then parsing that text. The StringDecoder is kept so toHumanReadableString can
 * return the raw text. A parse failure becomes DecodeException. A read failure passes through as
 * IOException, which IGHTTPRequest maps to NoConnection.
 */
package com.soldelin.androidpayment.network;

import com.soldelin.androidpayment.PaymentLog;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONDecoder implements Decodeable<JSONDecoder> {

    private StringDecoder stringDecoder;
    private JSONObject contents;
    private final String TAG = JSONDecoder.class.getSimpleName();

    @Override
    public JSONDecoder createCopy() {
        // The copy starts empty and takes over no decoded state.
        return new JSONDecoder();
    }

    @Override
    public void decode(InputStream inputStream) throws DecodeException, IOException {
        PaymentLog.v(TAG, "decode JSON");
        stringDecoder = new StringDecoder();
        stringDecoder.decode(inputStream);
        try {
            // The top level must be an object, so a body such as [1,2] throws JSONException and
            // becomes DecodeException.
            contents = new JSONObject(stringDecoder.getContents());
        } catch (JSONException e) {
            throw new DecodeException();
        }
    }

    @Override
    public String toHumanReadableString() {
        // Returns the raw text with the newline that StringDecoder adds after each line.
        return stringDecoder.toHumanReadableString();
    }

    /**
     * This is null until a decode succeeds.
     */
    public JSONObject getContents() {
        return contents;
    }
}
