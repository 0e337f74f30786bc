/*
 * Creates a payment session on the SDK server from one payment's data and reports the outcome
 * through a delegate. The full constructor copies the payment's fields and keeps the config.
 * requestSession builds the URL, sets up a POST request with this object as its HTTP delegate,
 * encodes the fields as a map and starts it. The request then calls back httpRequestDidFinish,
 * which wraps the decoded contents in an IGPaymentSession, or httpRequestDidFail, which turns the
 * HTTP error into a SessionCreationError name. requestSession needs an instance from the full
 * constructor or createCopyWith, because the no-argument constructor leaves config, delegate and
 * all payment fields null.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGHTTPRequest;
import com.soldelin.androidpayment.network.IGHTTPRequestDelegate;
import com.soldelin.androidpayment.network.JSONDecoder;
import com.soldelin.androidpayment.network.JSONEncoder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Class used to create a payment session.
 */
public class IGPaymentSessionCreator implements IGHTTPRequestDelegate<JSONDecoder>
{

    // String & HTTP elements
    private static final String TAG = IGPaymentSessionCreator.class.getSimpleName();
    /**
     * requestSession passes these header names as the second argument of
     * setValueForHTTPHeaderField, after the header value.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HTTP_HEADER_API_VERSION = "API-VERSION";

    // JSON Tags
    private static final String TAG_GAME = "game";
    private static final String TAG_MARKET = "market";
    private static final String TAG_WORLD = "world";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_PROVIDER = "provider";
    private static final String TAG_PRODUCT_ID = "productId";
    private static final String TAG_AMOUNT = "amount";
    private static final String TAG_CURRENCY = "currency";
    /**
     * From this key on, every body entry is optional: requestSession adds it only when its field
     * is non-null, and targetId also only when it is not empty.
     */
    private static final String TAG_ONETIME_BONUS_APPLICABLE = "oneTimeBonusApplicable";
    private static final String TAG_RESOURCE_BONUS_FIX = "bonusFix";
    private static final String TAG_RESOURCE_BONUS_PERCENTAL = "bonusPercental";
    private static final String TAG_USERAGENT = "userAgent";
    private static final String TAG_CRM_TARGET_ID = "targetId";
    private static final String TAG_PAYMENT_SESSION_TRACKING_ID = "paymentSessionTrackingId";

    /**
     * Request http instance
     */
    private IGHTTPRequest<JSONEncoder, JSONDecoder> request;

    /**
     * Session creation product identifier
     */
    private IGProductIdentifier productIdentifier;

    /**
     * Session creation market identifier
     */
    private String marketIdentifier;

    /**
     * Session creation world identifier
     */
    private String worldIdentifier;

    /**
     * Session creation player identifier
     */
    private Integer playerId;

    /**
     * Payment session tracking id
     */
    private String paymentSessionTrackingId = null;

    /**
     * Expected product price in cents
     */
    private Integer expectedPriceInCents;

    /**
     * Currency identifier
     */
    private String currencyIdentifier;

    /**
     * Delegate
     */
    private IGPaymentSessionCreatorDelegate sessionCreatorDelegate;

    /**
     * payment config
     */
    private IGPaymentConfig config;

    /**
     * user agent
     */
    private String userAgent;

    /**
     * game target id
     */
    private String crmTargetId;

    /**
     * resource bonus percental
     */
    private Integer resourceBonusPercental;

    /**
     * resource bonus absolut
     */
    private Integer resourceBonusAbsolut;

    /**
     * one time bonus possible
     */
    private Boolean oneTimeBonusApplicable;

    /**
     * IGPaymentSessionCreator
     */
    public IGPaymentSessionCreator() {
        super();
    }

    /**
     * creates a new IGPaymentSessionCreator object for the given payment
     * @param config payment config object
     * @param payment with playerId, productId,...
     * @param sessionCreatorDelegate delegate for success/failure callback
     * @return new IGPaymentSessionCreator object
     */
    public IGPaymentSessionCreator createCopyWith(IGPaymentConfig config,  IGPayment payment, IGPaymentSessionCreatorDelegate sessionCreatorDelegate) {
        // Reads nothing from the receiver and builds a fresh creator from the arguments alone, so
        // an empty instance can be used to produce working ones.
        return new IGPaymentSessionCreator(config, payment, sessionCreatorDelegate);
    }

    /**
     * Constructor
     */
    public IGPaymentSessionCreator(IGPaymentConfig config, IGPayment payment, IGPaymentSessionCreatorDelegate sessionCreatorDelegate)
    {
        this.sessionCreatorDelegate = sessionCreatorDelegate;
        this.config = config;
        this.paymentSessionTrackingId = payment.getPaymentSessionTrackingId();
        this.userAgent = payment.getUserAgent();
        this.productIdentifier = payment.getProductIdentifier();
        // Attaches the payment's developer payload as the identifier's suffix, which
        // requestSession later sends inside productId through toStringIncludingSuffix; a null
        // payment or product identifier throws NullPointerException here.
        this.productIdentifier.setSuffix(payment.getDeveloperPayload());
        this.marketIdentifier = payment.getMarketIdentifier();
        this.worldIdentifier = payment.getWorldIdentifier();
        this.playerId = payment.getPlayerId();
        this.expectedPriceInCents = payment.getExpectedPriceInCents();
        this.currencyIdentifier = payment.getCurrencyIdentifier();
        this.crmTargetId = payment.getCrmTargetId();
        this.resourceBonusPercental = payment.getResourceBonusPercental();
        this.resourceBonusAbsolut = payment.getResourceBonusAbsolut();
        this.oneTimeBonusApplicable = payment.getOneTimeBonusApplicable();

        // The message uses toString, so it also prints the delegate, the config and the still-null
        // request.
        PaymentLog.v(TAG, "instantiated session creator %s", this);
    }

    /**
     * Method to request a payment session from the SDK Server.
     */
    public void requestSession()
    {
        PaymentLog.v(TAG, "request session");
        URL sessionURL = computeRequestSessionURL();
        // A URL that could not be built is reported to the delegate at once as UnknownError, and
        // no request is created or started.
        if (sessionURL == null) {
            this.sessionCreatorDelegate.sessionCreatorDidFailCreatingSessionWithError(SessionCreationError.UnknownError.toString());
            return;
        }
        // Each call builds a new request and overwrites the field, so only the latest request is
        // kept and shown by toString.
        request = new IGHTTPRequest<JSONEncoder, JSONDecoder>(sessionURL);
        request.setHttpMethod(IGHTTPRequest.IGHTTPMethod.POST);
        request.setValueForHTTPHeaderField("application/x-www-form-urlencoded", HTTP_HEADER_CONTENT_TYPE);
        request.setValueForHTTPHeaderField("3.1.0", HTTP_HEADER_API_VERSION);
        // Any status other than 200 is meant to fail; httpRequestDidFail maps the
        // InvalidStatusCode case to NoConnectionError.
        request.setExpectedStatusCode(200);
        // Registers this object so the request can call back httpRequestDidFinish or
        // httpRequestDidFail.
        request.setDelegate(this);
        // The first eight entries are put without checks, so a null market, world, player, amount
        // or currency becomes a null map value.
        HashMap<String, Object> outputHashMap = new HashMap<String, Object>();
        outputHashMap.put(TAG_GAME, productIdentifier.getGameIdentifier());
        outputHashMap.put(TAG_MARKET, marketIdentifier);
        outputHashMap.put(TAG_WORLD, worldIdentifier);
        outputHashMap.put(TAG_PLAYER, playerId);
        outputHashMap.put(TAG_PROVIDER, config.getPaymentProviderName());
        // productId includes the developer-payload suffix that the constructor set on the
        // identifier.
        outputHashMap.put(TAG_PRODUCT_ID, productIdentifier.toStringIncludingSuffix());
        outputHashMap.put(TAG_AMOUNT, expectedPriceInCents);
        outputHashMap.put(TAG_CURRENCY, currencyIdentifier);
        if (userAgent != null)
            outputHashMap.put(TAG_USERAGENT, userAgent);
        if (paymentSessionTrackingId != null)
            outputHashMap.put(TAG_PAYMENT_SESSION_TRACKING_ID, paymentSessionTrackingId);

        if (resourceBonusPercental != null)
            outputHashMap.put(TAG_RESOURCE_BONUS_PERCENTAL, resourceBonusPercental);
        if (resourceBonusAbsolut != null)
            outputHashMap.put(TAG_RESOURCE_BONUS_FIX, resourceBonusAbsolut);
        if (oneTimeBonusApplicable != null)
            outputHashMap.put(TAG_ONETIME_BONUS_APPLICABLE, oneTimeBonusApplicable);
        // An empty target id is treated like a missing one: for example, "" leaves the targetId
        // key out of the body.
        if (crmTargetId != null && !crmTargetId.equals(""))
            outputHashMap.put(TAG_CRM_TARGET_ID, this.crmTargetId);

        // The map is handed to the encoder only after every optional key is decided, so nothing
        // added later would reach the body.
        JSONEncoder encoder = new JSONEncoder(outputHashMap);
        request.setBodyEncoder(encoder);

        JSONDecoder requestDecoder = new JSONDecoder();
        request.setResponseDecoder(requestDecoder);

        // start comes last, after headers, delegate, body encoder and response decoder are all
        // set, so the request begins fully configured.
        request.start();
    }

    /**
     * method to generate the URL used for requesting a session.
     */
    public URL computeRequestSessionURL()
    {
        // The base URL comes from the config. In remote-debug mode, "?" and a fixed debug-session
        // parameter are appended, so a base B becomes B?XDEBUG_SESSION_START=PHPSTORM.
        String urlString = this.config.generateSessionURL();
        URL url = null;
        try {
            if (this.config.isDebugRemote()) {
                urlString = String.format("%s?%s", urlString, "XDEBUG_SESSION_START=" + "PHPSTORM");
            }
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            // Only a log line is written and url stays null; requestSession turns that null into
            // an UnknownError callback.
            PaymentLog.e(TAG, "computeRequestSessionURL()");
        }
        return url;
    }

    /**
     * Called if a HTTP request did finish.
     * @param request Instance of the HTTP request which did finish.
     * @param response JSON that has been returned.
     */
    @Override
    public void httpRequestDidFinish(IGHTTPRequest request, JSONDecoder response)
    {
        PaymentLog.v(TAG, "http request did finish");

        // The raw decoded contents are handed to IGPaymentSession, which does any reading of the
        // session fields.
        IGPaymentSession paymentSession = new IGPaymentSession(response.getContents());
        this.sessionCreatorDelegate.sessionCreatorDidCreatePaymentSession(paymentSession);
    }

    /**
     * Called if a HTTP request did finish with error.
     * @param request Instance of the HTTP request which did fail.
     * @param error occurred error
     */
    @Override
    public void httpRequestDidFail(IGHTTPRequest request, Integer errorCode, IGHTTPRequest.IGHTTPError error)
    {
        PaymentLog.e(TAG, "http request did fail with error %s", error);

        // UnknownError is the fallback for any error value the switch does not list. A null error
        // would make the enum switch throw NullPointerException before any callback.
        SessionCreationError result = SessionCreationError.UnknownError;

        // Two transport problems, NoConnection and InvalidStatusCode, both become
        // NoConnectionError. EncodeContents and DecodeContents both become ParseResponseError.
        switch(error) {
            case Unknown:
                result = SessionCreationError.UnknownError;
                break;
            case NoConnection:
                result = SessionCreationError.NoConnectionError;
                break;
            case EncodeContents:
                result = SessionCreationError.ParseResponseError;
                break;
            case InvalidStatusCode:
                result = SessionCreationError.NoConnectionError;
                break;
            case DecodeContents:
                result = SessionCreationError.ParseResponseError;
                break;
        }

        // The delegate receives the constant's name as text, for example "ParseResponseError"
        // after a DecodeContents failure.
        this.sessionCreatorDelegate.sessionCreatorDidFailCreatingSessionWithError(result.toString());
    }

    /**
     * Delegate getter
     * @return delegate for success or failure
     */
    public IGPaymentSessionCreatorDelegate getSessionCreatorDelegate() {
        return sessionCreatorDelegate;
    }

    @Override
    public String toString() {
        // Relies on the toString of the product identifier, delegate, config and request, so the
        // output is only as detailed as those types make it.
        return "IGPaymentSessionCreator{" +
                "productIdentifier=" + productIdentifier +
                ", marketIdentifier='" + marketIdentifier + '\'' +
                ", worldIdentifier='" + worldIdentifier + '\'' +
                ", playerId=" + playerId +
                ", expectedPriceInCents=" + expectedPriceInCents +
                ", currencyIdentifier='" + currencyIdentifier + '\'' +
                ", sessionCreatorDelegate=" + sessionCreatorDelegate +
                ", config=" + config +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", crmTargetId='" + crmTargetId + '\'' +
                ", resourceBonusPercental=" + resourceBonusPercental +
                ", resourceBonusAbsolut=" + resourceBonusAbsolut +
                ", oneTimeBonusApplicable=" + oneTimeBonusApplicable +
                ", request=" + request +
                '}';
    }

    /**
     * Enum for possible session creation errors.
     */
    public enum SessionCreationError
    {
        /**
         * Within this class, only NoConnectionError, ParseResponseError and UnknownError are ever
         * produced; the other constants are never chosen here.
         */
        NoConnectionError,
        ParseResponseError,
        InvalidGameError,
        UnsetPropertyError,
        UnsupportedPropertyError,
        UnknownError,
    }

    /**
     * Delegate interface used to return the session or the failure error.
     */
    public interface IGPaymentSessionCreatorDelegate
    {
        void sessionCreatorDidCreatePaymentSession(IGPaymentSession paymentSession);
        /**
         * The error arrives as the enum constant's name from toString, not as the
         * SessionCreationError value itself, so callers compare strings.
         */
        void sessionCreatorDidFailCreatingSessionWithError(String errorText);
    }
}
