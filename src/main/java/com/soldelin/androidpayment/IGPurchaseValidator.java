/*
 * Posts the session's receipt and signature to the crediting URL taken from the payment config,
 * with the session token in a header, and expects status 202. Success and every failure reach the
 * delegate. A malformed URL fails before any request is made, and an HTTP failure is turned into
 * an error enum name chosen from the transport error or status code. Delegate and session must be
 * set before validate, since both are read there without null checks.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.Decodeable;
import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Purchase Validator sends the signature and the receipt to the crediting service for crediting the user.
 */
public class IGPurchaseValidator implements IGHTTPRequestDelegate
{
    private static final String HTTP_HEADER_TOKEN = "TOKEN";

    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

    @SuppressWarnings("SpellCheckingInspection")
    private static final String HTTP_HEADER_API_VERSION = "API-VERSION";

    private static final String TAG = IGPurchaseValidator.class.getSimpleName();

    private static final String TAG_DATA = "data";

    private static final String TAG_SIGNATURE = "signature";

    private IGPurchaseValidatorDelegate validatorDelegate;

    private IGPaymentSession paymentSession;

    private IGPaymentConfig paymentConfig;

    /**
     * Keeps the started request referenced for as long as this validator lives; each validate call
     * replaces it.
     */
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;

    private IGContext context;

    public IGPurchaseValidator()
    {
    }

    /**
     * Leaves delegate, session and context null, so setValidatorDelegate and setPaymentSession are
     * needed before validate.
     */
    public IGPurchaseValidator(IGPaymentConfig paymentConfig)
    {
        this(paymentConfig, null, null, null);
    }

    public IGPurchaseValidator(IGPaymentConfig paymentConfig,
                               IGPurchaseValidatorDelegate validatorDelegate,
                               IGPaymentSession paymentSession,
                               IGContext context)
    {
        this.paymentConfig = paymentConfig;
        setValidatorDelegate(validatorDelegate);
        setPaymentSession(paymentSession);
        setContext(context);
    }

    public IGPurchaseValidator createCopyWith(IGPaymentConfig paymentConfig,
                                              IGPurchaseValidatorDelegate validatorDelegate,
                                              IGPaymentSession paymentSession,
                                              IGContext context)
    {
        return new IGPurchaseValidator(paymentConfig, validatorDelegate, paymentSession, context);
    }

    /**
     * do request to crediting service
     */
    public void validate()
    {
        PaymentLog.v(TAG, "validate");
        URL creditingURL = generateValidatorURL();
        // Returns silently because generateValidatorURL has already reported the failure to the
        // delegate.
        if (creditingURL == null)
        {
            return;
        }

        request = new IGHTTPRequest<JSONEncoder, JSONDecoder>(creditingURL);
        request.setDelegate(this);
        // Any other status makes the request fail, and httpRequestDidFail maps that status to an
        // error.
        request.setExpectedStatusCode(202);
        request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.POST);
        // The argument order is value first and header name second.
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", HTTP_HEADER_CONTENT_TYPE);
        request.setValueForHTTPHeaderField("3.1.0", HTTP_HEADER_API_VERSION);
        request.setValueForHTTPHeaderField(paymentSession.getToken(), HTTP_HEADER_TOKEN);

        JSONEncoder jsonEncoder = new JSONEncoder(createJSONBody());
        request.setBodyEncoder(jsonEncoder);
        request.start();
    }

    /**
     * creates a JSONObject with a data and signature key, containing the receipt data and signature
     *
     * @return HashMap containing the receipt data and signature
     */
    @SuppressWarnings("WeakerAccess")
    public HashMap<String, Object> createJSONBody()
    {
        HashMap<String, Object> content = new HashMap<String, Object>();

        // HashMap accepts null, so a session without a receipt or signature yields null values
        // under these keys rather than an exception.
        content.put(TAG_DATA, paymentSession.getReceiptAsJSON());
        content.put(TAG_SIGNATURE, paymentSession.getReceiptSignature());

        return content;
    }

    /**
     * generates the crediting service URL
     *
     * @return crediting service URL, or null if it is malformed
     */
    private URL generateValidatorURL()
    {
        URL url = null;

        try
        {
            String urlString = paymentConfig.generateCreditingURL();
            if (paymentConfig.isDebugRemote())
            {
                // In remote debug mode a fixed debug-session query parameter is appended; the
                // generated URL must therefore not already contain a query string, or it would end
                // up with two question marks.
                urlString = String.format("%s?%s", urlString, "XDEBUG_SESSION_START=PHPSTORM");
            }

            url = new URL(urlString);
        } catch (MalformedURLException exception)
        {
            // This is where the delegate hears of a bad URL; the method then returns null.
            validatorDelegate.purchaseValidatorDidFailWithError(exception.getMessage());
        }

        return url;
    }

    /**
     * Sets the payment session object containing all data for crediting
     *
     * @param paymentSession the new payment session
     */
    public void setPaymentSession(IGPaymentSession paymentSession)
    {
        PaymentLog.v(TAG, "set payment session");
        this.paymentSession = paymentSession;
    }

    /**
     * Sets the crediting delegate
     *
     * @param validatorDelegate crediting delegate
     */
    public void setValidatorDelegate(IGPurchaseValidatorDelegate validatorDelegate)
    {
        PaymentLog.v(TAG, "set validator delegate");
        this.validatorDelegate = validatorDelegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, Decodeable response)
    {
        PaymentLog.v(TAG, "http request did finish");
        validatorDelegate.purchaseValidatorDidValidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer statusCode, IGHTTPRequest.IGHTTPError httpError)
    {
        PaymentLog.v(TAG, "http request did fail");
        IGPurchaseValidatorError error;
        // A transport-level error always maps to Unknown; the status code is only examined when
        // httpError is null.
        if (httpError != null)
        {
            error = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnknown;
        } else
        {
            // For example, status 404 with no httpError yields SessionNotFound, and its name
            // "IGPurchaseValidatorErrorSessionNotFound" becomes the message. Statuses other than
            // 400, 404 and 500 give Unknown.
            switch (statusCode)
            {
                case 400:
                    error = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnexpectedResponse;
                    break;
                case 500:
                    error = IGPurchaseValidatorError.IGPurchaseValidatorErrorReceiptAlreadyReceived;
                    break;
                case 404:
                    error = IGPurchaseValidatorError.IGPurchaseValidatorErrorSessionNotFound;
                    break;
                default:
                {
                    error = IGPurchaseValidatorError.IGPurchaseValidatorErrorUnknown;
                }
            }
        }
        // Only the enum constant's name is passed on, as a plain string.
        validatorDelegate.purchaseValidatorDidFailWithError(error.name());
    }

    public IGPurchaseValidatorDelegate getValidatorDelegate()
    {
        return validatorDelegate;
    }

    public IGPaymentSession getPaymentSession()
    {
        return paymentSession;
    }

    public void setContext(IGContext context)
    {
        this.context = context;
    }

    public IGContext getContext()
    {
        return context;
    }

    public interface IGPurchaseValidatorDelegate
    {
        /**
         * Called when the crediting succeed.
         */
        void purchaseValidatorDidValidate();

        /**
         * Called when the crediting failed.
         */
        void purchaseValidatorDidFailWithError(String errorMsg);
    }

    public enum IGPurchaseValidatorError
    {
        IGPurchaseValidatorErrorUnknown,
        IGPurchaseValidatorErrorUnexpectedResponse,
        IGPurchaseValidatorErrorSessionNotFound,
        IGPurchaseValidatorErrorReceiptAlreadyReceived
    }
}
