/*
 * Runs one HTTP request on a background AsyncTask and reports the outcome to a delegate on the
 * main thread. start hands the request to the task, and doInBackground calls performAction.
 * performAction opens the connection and applies the headers. It writes the body through a copy of
 * bodyEncoder, checks the status against expectedStatusCode, and decodes the body through a copy
 * of responseDecoder. It stores the outcome in the notify fields instead of returning it.
 * onPostExecute then calls notifyResult, which reads those fields to choose httpRequestDidFail or
 * httpRequestDidFinish. Set the configuration before start, because the background run reads it.
 */
package com.soldelin.androidpayment.network;

import android.os.AsyncTask;

import com.soldelin.androidpayment.PaymentLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class IGHTTPRequest<Encoder extends Encodeable<Encoder>, Decoder extends Decodeable<Decoder>> {

    /**
     * toString returns the verb that performAction passes to setRequestMethod.
     */
    public enum IGHTTPMethod { GET("GET"), PUT("PUT"), POST("POST");
        private String encodedRepresentation;
        IGHTTPMethod(String encodedRepresentation) {
            this.encodedRepresentation = encodedRepresentation;
        }
        @Override
        public String toString() {
            return encodedRepresentation;
        }
    }

    /**
     * performAction throws this when the status differs from expectedStatusCode, and catches it to
     * record InvalidStatusCode.
     */
    public static class UnexpectedResponseCodeException extends Exception {}
    /**
     * Each value matches one catch branch in performAction: IOException gives NoConnection,
     * EncodeException gives EncodeContents, a status mismatch gives InvalidStatusCode,
     * DecodeException gives DecodeContents, and anything else gives Unknown.
     */
    public static enum IGHTTPError { Unknown, NoConnection, EncodeContents, InvalidStatusCode, DecodeContents }

    private URL url;
    private HashMap<String,String> requestProperties;             // request header properties
    private Encoder bodyEncoder;                                    // body encoder
    /**
     * Serves only as a template that decodeResponse copies. When it is null the body is not read
     * and the delegate receives null.
     */
    private Decoder responseDecoder;
    /**
     * The match must be exact, so with the default of 200 a response of 201 counts as a failure.
     */
    private Integer expectedStatusCode = 200;
    private IGHTTPMethod httpMethod = IGHTTPMethod.GET;
    private IGHTTPRequestDelegate<Decoder> delegate;
    private final String TAG = IGHTTPRequest.class.getSimpleName();
    /**
     * Holds the error body that decodeErrorMessage read on a status mismatch, and is cleared at
     * the start of each run.
     */
    private String errorMsg;

    /**
     * The background run writes these and notifyResult reads them. The status stays null when the
     * run fails before a response code arrives, for example when the connection fails.
     */
    private Integer notifyStatusCode;
    private IGHTTPError notifyError;
    private Decoder notifyReturnObject;

    /**
     * The connection and streams are kept as fields so the finally block's close can release
     * whatever was opened.
     */
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public IGHTTPRequest(URL url){
        this.url = url;
        this.requestProperties = new HashMap<>();
        PaymentLog.v(TAG, "instantiating with url %s", url);
    }

    /**
     * An AsyncTask executes only once, so each call to start builds a new task.
     */
    public void start() {
        PaymentLog.v(TAG, "start async call");
        AsyncTask<IGHTTPRequest, Void, Void> executionTask = new AsyncTask<IGHTTPRequest, Void, Void>() {

            // Kept so that onPostExecute can reach the request that doInBackground received.
            private IGHTTPRequest request;

            @Override
            protected Void doInBackground(IGHTTPRequest... params) {
                request = params[0];
                request.performAction();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                request.notifyResult();
            }
        };
        executionTask.execute(this);
    }

    /**
     * This method is public and can also run synchronously without start. In that case the caller
     * must call notifyResult itself to reach the delegate.
     */
    public void performAction() {
        PaymentLog.v(TAG, "perform action");
        printRequest();
        // Resetting these fields keeps a repeated run from reporting the previous run's result.
        notifyError = null;
        notifyStatusCode = null;
        notifyReturnObject = null;
        errorMsg = null;
        connection = null;
        try {
            // initialize HTTPURLConnection
            URLConnection urlConnection = url.openConnection();
            // The cast requires an http or https URL. Any other scheme throws ClassCastException,
            // which ends up as Unknown.
            connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod(getHttpMethod().toString());
            setConnectionRequestHeaders();
            setConnectionConfiguration();
            // The body has to be written before getResponseCode, because that call sends the
            // request and reads the status.
            if (bodyEncoder != null)
                encodeBody();
            Integer receivedResponseCode = connection.getResponseCode();
            PaymentLog.v(TAG, "response finished with code " + receivedResponseCode);
            // The status is stored before the comparison so that the delegate receives it with
            // InvalidStatusCode as well.
            notifyStatusCode = receivedResponseCode;
            if (!expectedStatusCode.equals(receivedResponseCode)) {
                // This runs before the throw so printException can log the server's error text. If
                // reading that text throws IOException, the run reports NoConnection instead of
                // InvalidStatusCode.
                decodeErrorMessage();
                throw new UnexpectedResponseCodeException();
            }
            Decoder contentDecoder = null;
            if (responseDecoder != null)
                contentDecoder = decodeResponse();
            notifyReturnObject = contentDecoder;
            printResponse();
        } catch (IOException ex) {
            ex.printStackTrace();
            this.notifyError = IGHTTPError.NoConnection;
            printException(ex);
        } catch (Encodeable.EncodeException ex) {
            ex.printStackTrace();
            this.notifyError = IGHTTPError.EncodeContents;
            printException(ex);
        } catch (UnexpectedResponseCodeException ex) {
            ex.printStackTrace();
            this.notifyError = IGHTTPError.InvalidStatusCode;
            printException(ex);
        } catch (Decodeable.DecodeException ex) {
            ex.printStackTrace();
            this.notifyError = IGHTTPError.DecodeContents;
            printException(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.notifyError = IGHTTPError.Unknown;
            printException(ex);
        } finally {
            close();
        }
    }

    /**
     * Encodes the body into memory with bodyEncoder itself, not a copy, only for logging. A
     * failure here is logged and does not affect the real run.
     */
    private void printRequest() {
        PaymentLog.v(TAG, this.url.toString());
        for (String headerK : requestProperties.keySet()) {
            String headerV = requestProperties.get(headerK);
            PaymentLog.v(TAG, "header: %s > %s", headerK, headerV);
        }
        if (this.bodyEncoder != null) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try {
                this.bodyEncoder.encode(outStream);
                PaymentLog.v(TAG, "HTTP request: %s ", outStream.toString("UTF-8"));
            } catch (Encodeable.EncodeException | IOException e) {
                PaymentLog.v(TAG, "Can not write body");
            }
        } else {
            PaymentLog.v(TAG, "EMPTY");
        }
    }

    /**
     * Logs only the server error body. The exception itself was already printed by the caller's
     * printStackTrace.
     */
    private void printException(Exception ex) {
        if (errorMsg != null)
            PaymentLog.v(TAG, errorMsg);
    }

    private void printResponse() {
        if (this.notifyReturnObject != null)
            PaymentLog.v(TAG, "HTTP request response: %s", this.notifyReturnObject.toHumanReadableString());
    }

    /**
     * Must run before the request is sent. The map keeps one value per header name.
     */
    public void setConnectionRequestHeaders() {
        for (String headerK : this.requestProperties.keySet()) {
            String headerV = this.requestProperties.get(headerK);
            this.connection.setRequestProperty(headerK, headerV);
        }
    }

    public void setConnectionConfiguration() {
        // configure output and input
        connection.setDoOutput(this.bodyEncoder != null);
        // every run reads the status (and an error body), which needs input even without a decoder
        connection.setDoInput(true);
    }

    /**
     * A fresh copy writes the body, and the stream is kept in a field so close can flush and close
     * it. A JSONEncoder copy still reads the same map.
     */
    public void encodeBody() throws Encodeable.EncodeException, IOException {
        outputStream = connection.getOutputStream();
        Encoder localBodyEncoder = bodyEncoder.createCopy();
        localBodyEncoder.encode(outputStream);
    }
    public void decodeErrorMessage() throws Decodeable.DecodeException, IOException {
        InputStream errorStream = connection.getErrorStream();
        // no error stream is available for non-error status codes or empty error bodies
        if (errorStream == null)
            return;
        // Reads the whole error body as text into errorMsg.
        StringDecoder errorMsgDecoder = new StringDecoder();
        errorMsgDecoder.decode(errorStream);
        errorMsg = errorMsgDecoder.getContents();
    }
    /**
     * Decoding into a copy leaves the template responseDecoder untouched, and the result belongs
     * only to this run. The stream is kept so close can release it.
     */
    public Decoder decodeResponse() throws Decodeable.DecodeException, IOException {
        inputStream = connection.getInputStream();
        Decoder contentDecoder = this.responseDecoder.createCopy();
        contentDecoder.decode(inputStream);
        return contentDecoder;
    }
    /**
     * Releases the output stream, then the input stream, then the connection.
     */
    public void close() {
        if (outputStream != null) {
            closeOutputStream();
        }
        if (inputStream != null) {
            closeInputStream();
        }
        if (connection != null)
            connection.disconnect();
    }
    /**
     * The flush comes before the close. Exceptions are swallowed so cleanup continues and the
     * recorded error is not replaced.
     */
    public void closeOutputStream() {
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // suppress
        }
    }
    public void closeInputStream() {
        try {
            this.inputStream.close();
        } catch (Exception e) {
            // suppress
        }
    }
    /**
     * A non-null notifyError selects the failure callback, and on failure the status passed on may
     * be null.
     */
    public void notifyResult() {
        if (this.notifyError != null)
            this.delegate.httpRequestDidFail(this, this.notifyStatusCode, this.notifyError);
        else
            this.delegate.httpRequestDidFinish(this, this.notifyReturnObject);
    }

    /**
     * The value comes first and the header name second. Setting the same name again replaces the
     * earlier value.
     */
    public void setValueForHTTPHeaderField(String value, String httpHeaderField) {
        this.requestProperties.put(httpHeaderField, value);
    }
    public String getValueForHTTPHeaderField(String httpHeaderField) {
        return this.requestProperties.get(httpHeaderField);
    }
    public Encoder getBodyEncoder() {
        return bodyEncoder;
    }
    public void setBodyEncoder(Encoder bodyEncoder) {
        this.bodyEncoder = bodyEncoder;
    }
    public Decoder getResponseDecoder() {
        return responseDecoder;
    }
    public void setResponseDecoder(Decoder responseDecoder) {
        this.responseDecoder = responseDecoder;
    }
    public Integer getExpectedStatusCode() {
        return expectedStatusCode;
    }
    public void setExpectedStatusCode(Integer expectedStatusCode) {
        this.expectedStatusCode = expectedStatusCode;
    }
    public IGHTTPMethod getHttpMethod() {
        return httpMethod;
    }
    public void setHttpMethod(IGHTTPMethod httpMethod) {
        this.httpMethod = httpMethod;
    }
    public IGHTTPRequestDelegate<Decoder> getDelegate() {
        return delegate;
    }
    public void setDelegate(IGHTTPRequestDelegate<Decoder> delegate) {
        this.delegate = delegate;
    }
    public String getErrorMsg() {
        return errorMsg;
    }
}
