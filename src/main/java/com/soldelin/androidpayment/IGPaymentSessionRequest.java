package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Purpose of Class IGPaymentSessionRequest
 * used to get an existing payment session from the SDK Server
 */
public class IGPaymentSessionRequest implements IGHTTPRequestDelegate<JSONDecoder>
{

    private final String TAG = IGPaymentSessionRequest.class.getSimpleName();

    /**
     * HTTP header field token name
     */
    private static final String HTTP_HEADER_TOKEN = "TOKEN";
    /**
     * HTTP headerfiled Api Version
     */
    private static final String HTTP_HEADER_API_VERSION = "API-VERSION";

    /**
     * Get request
     */
    private static final String HTTP_METHOD_GET = "GET";

    /**
     * The HTTP request which is used to request the session from the SDK Server
     */
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;

    private IGRestorablePayment restorablePayment;

    private IGPaymentConfig config;

    /**
     * The delegate for the session request
     */
    private IGSessionRequestDelegate sessionRequestDelegate;

    /**
     * Constructor
     */
    public IGPaymentSessionRequest()
    {
        super();
    }

    /**
     * The delegate is not set here; call setIGSessionRequestDelegate before requestSession,
     * because both the success and the failure paths call it.
     */
    public IGPaymentSessionRequest(IGPaymentConfig config, IGRestorablePayment restorablePayment) {
        super();
        this.config = config;
        this.restorablePayment = restorablePayment;
    }

    /**
     * Returns a new request for the given payment; the delegate of this instance is not copied and
     * must be set again.
     */
    public IGPaymentSessionRequest createCopyWith(IGPaymentConfig config, IGRestorablePayment restorablePayment) {
        return new IGPaymentSessionRequest(config, restorablePayment);
    }

    /**
     * Method to request a session from the server
     */
    public void requestSession()
    {
        PaymentLog.v(TAG, "request session");
        URL url = this.generateRequestURL();
        if (url == null) {
            return;
        }
        request = new IGHTTPRequest<JSONEncoder, JSONDecoder>(url);
        request.setDelegate(this);
        request.setExpectedStatusCode(200);
        request.setValueForHTTPHeaderField("3.1.0", HTTP_HEADER_API_VERSION);
        // The session id goes into the URL path, while the payment token travels in this header.
        request.setValueForHTTPHeaderField(restorablePayment.getToken(), HTTP_HEADER_TOKEN);

        JSONDecoder jsonDecoder = new JSONDecoder();
        request.setResponseDecoder(jsonDecoder);
        request.start();
    }

    /**
     * method to generate the URL used for requesting a session.
     * @return URL built from the session id.
     */
    private URL generateRequestURL()
    {
        URL ret = null;

        try {
            // The session id of the restorable payment selects which existing session the server
            // returns.
            String requestUrlPath = this.config.generateRequestSessionURL(
                    this.restorablePayment.getSessionId());
            ret = new URL(requestUrlPath);
        } catch (MalformedURLException e) {
            // The exception text is kept as the reason, so the delegate can tell a bad URL from a
            // network failure.
            IGError<String, Object> reason = new IGError<String, Object>(e.toString());
            IGError<IGPaymentSessionCreator.SessionCreationError,String> errorObj =
                    new IGError<IGPaymentSessionCreator.SessionCreationError,String>(
                            IGPaymentSessionCreator.SessionCreationError.UnknownError, reason);
            this.sessionRequestDelegate.sessionRequestDidFailRetrievingSessionWithError(errorObj);
        }
        return ret;
    }

    /**
     * Setter for delegate
     * @param delegate delegate for success or failure
     */
    public void setIGSessionRequestDelegate(IGSessionRequestDelegate delegate)
    {
        this.sessionRequestDelegate = delegate;
    }

    /**
     * Method called from the IGHTTPRequest class if the session request succeeded.
     * @param request The session request.
     * @param response with the session data.
     */
    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, JSONDecoder response)
    {
        IGPaymentSession paymentSession = new IGPaymentSession(response.getContents());
        // The restorable payment is handed back so the delegate can match the returned session to
        // its payment.
        this.sessionRequestDelegate.sessionRequestDidRetrievePaymentSession(paymentSession,
                this.restorablePayment);
    }

    /**
     * Method called from the IGHTTPRequest class if the session request failed.
     * @param request The session request.
     */
    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer errorCode, IGHTTPRequest.IGHTTPError error)
    {
        PaymentLog.v(TAG, "http request did fail");
        IGError<IGPaymentSessionCreator.SessionCreationError, String> errorObject;
        IGPaymentSessionCreator.SessionCreationError result = IGPaymentSessionCreator.SessionCreationError.UnknownError;

        switch(error) {
            case Unknown:
                result = IGPaymentSessionCreator.SessionCreationError.UnknownError;
                break;
            case NoConnection:
                result = IGPaymentSessionCreator.SessionCreationError.NoConnectionError;
                break;
            case EncodeContents:
                result = IGPaymentSessionCreator.SessionCreationError.ParseResponseError;
                break;
            // A non-200 status maps to UnknownError here, not to NoConnectionError as in
            // IGPaymentSessionCreator.
            case InvalidStatusCode:
                result = IGPaymentSessionCreator.SessionCreationError.UnknownError;
                break;
            case DecodeContents:
                result = IGPaymentSessionCreator.SessionCreationError.ParseResponseError;
                break;
        }
        // Only the error kind is passed on; unlike the URL failure, no reason text is attached.
        errorObject = new IGError<IGPaymentSessionCreator.SessionCreationError, String>(result);

        this.sessionRequestDelegate.sessionRequestDidFailRetrievingSessionWithError(errorObject);
    }

    public IGSessionRequestDelegate getSessionRequestDelegate() {
        return sessionRequestDelegate;
    }
    /**
     * Delegate for the session request.
     */
    public interface IGSessionRequestDelegate
    {
        /**
         * Delegate method for session retrieval.
         * @param restorablePayment instance of the restorable payment.
         * @param paymentSession IGPaymentSession object.
         */
        void sessionRequestDidRetrievePaymentSession(IGPaymentSession paymentSession, IGRestorablePayment restorablePayment);

        /**
         * Delegate method for request failure.
         * @param errorObject with the reason for the failure.
         */
        void sessionRequestDidFailRetrievingSessionWithError(IGError<IGPaymentSessionCreator.SessionCreationError, String> errorObject);
    }
}
