/*
 * IGHTTPRequest.notifyResult calls one of these: the decoded body on success, otherwise the status
 * and the kind of error.
 */
package com.soldelin.androidpayment.network;

public interface IGHTTPRequestDelegate<Decoder extends Decodeable> {
    /**
     * responseObject is null when the request had no response decoder.
     */
    public void httpRequestDidFinish(IGHTTPRequest request, Decoder responseObject);
    /**
     * statusCode is null when the request failed before a response code was read.
     */
    public void httpRequestDidFail(IGHTTPRequest request, Integer statusCode, IGHTTPRequest.IGHTTPError error);
}
