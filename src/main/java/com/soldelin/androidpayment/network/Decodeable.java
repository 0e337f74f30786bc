/*
 * Reads an object's contents from an input stream, reports malformed data as DecodeException, and
 * gives a text form for logging.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.InputStream;

public interface Decodeable<O extends Decodeable> extends Copyable<O> {
    public static class DecodeException extends Exception {
    }

    public void decode(InputStream inputStream) throws DecodeException, IOException;

    public String toHumanReadableString();
}
