/*
 * Encodes a map of keys and values as one JSON object and writes it to the stream as UTF-8 bytes.
 * Every encode call puts the map's entries into a new JSONObject, so changes made to the map
 * between calls show up in later bodies. createCopy builds a new encoder over the same map rather
 * than over a copy of it.
 */
package com.soldelin.androidpayment.network;

import com.soldelin.androidpayment.PaymentLog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONEncoder implements Encodeable<JSONEncoder> {

    private HashMap<String, Object> contents;
    private final String TAG = JSONEncoder.class.getSimpleName();

    public JSONEncoder(HashMap<String, Object> contents) {
        this.contents = contents;
    }

    @Override
    public JSONEncoder createCopy() {
        // The copy shares the map, so printRequest and encodeBody both encode the same contents.
        return new JSONEncoder(contents);
    }

    @Override
    public void encode(OutputStream outputStream) throws EncodeException, IOException {
        PaymentLog.v(TAG, "encode");
        JSONObject jsonBody = new JSONObject();
        try {
            for (String key : contents.keySet()) {
                // org.json rejects some values here, such as non-finite numbers like NaN. That
                // raises JSONException, which becomes EncodeException.
                jsonBody.put(key, contents.get(key));
            }
            // toString without an indent produces compact single-line JSON.
            outputStream.write(jsonBody.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new EncodeException();
        }
    }
}
