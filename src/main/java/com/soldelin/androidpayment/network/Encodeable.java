/*
 * Writes an object's contents to an output stream, and reports contents it cannot write as
 * EncodeException.
 */
package com.soldelin.androidpayment.network;

import java.io.IOException;
import java.io.OutputStream;

public interface Encodeable<O extends Encodeable> extends Copyable<O> {
    public static class EncodeException extends Exception {
    }

    public void encode(OutputStream outputStream) throws EncodeException, IOException;
}
