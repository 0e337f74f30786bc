/*
 * Talks to the payment session server for the payment service. createSession, sendProviderReceipt,
 * updateSession and getSession each build a path, a token and a JSON body and hand them to send.
 * send runs the HTTP call on one background thread and posts the status and body back to the main
 * looper. Each answer lambda then checks for the status it expects and calls the matching
 * IPaymentSessionApiCallbacks method, except updateSession, which only logs. Call setCallbacks,
 * and setEnvironment or setPaymentServiceURL, before any request: send reads the base address when
 * the request is made, and the answers call mCallbacks directly.
 */
package com.soldelin.core.frontend.payment.sessionapi;

import android.os.Handler;
import android.os.Looper;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.json.PaymentJsonConverter;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.sessionapi.payload.fourzero.PaymentSessionApi40CreateSessionPayload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment session API 4.0: JSON over HTTP to the payment session server. Requests run off the
 * main thread, one at a time; the callbacks come on the main thread.
 */
public class PaymentSessionApi implements IPaymentSessionApi
{
    /**
     * This base address is used only for PaymentEnvironment.PRODUCTION; the paths below are
     * appended to it.
     */
    private static final String PRODUCTION_URL = "https://www.paysvc.example";
    private static final String SESSION_URI = "/api/sessions";
    /**
     * The provider name is appended after the trailing slash, which gives each provider its own
     * receipt path.
     */
    private static final String CREDITING_URI = "/provider/notifications/";
    /**
     * Sent in the API-VERSION header of every request.
     */
    private static final String API_VERSION = "4.0.0";

    /** What a request's answer is handed to, on the main thread; status -1 when none came. */
    private interface IAnswer
    {
        void answer(int status, String body);
    }

    /**
     * A single thread runs the requests in the order they were sent, never two at once.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Answers are posted through this handler so the callbacks run on the main thread and not on
     * the executor.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IPaymentSessionApiCallbacks mCallbacks;
    private String mEnvironmentURL;
    private String mPaymentServiceURL;

    @Override
    public void setCallbacks(IPaymentSessionApiCallbacks callbacks)
    {
        mCallbacks = callbacks;
    }

    @Override
    public void setEnvironment(PaymentEnvironment environment)
    {
        // Any value other than PRODUCTION, NONE and null included, clears the environment address.
        mEnvironmentURL = (environment == PaymentEnvironment.PRODUCTION) ? PRODUCTION_URL : null;
    }

    /**
     * Points every later request at this address (e.g. a server on this machine), whatever the
     * environment.
     */
    public void setPaymentServiceURL(String paymentServiceURL)
    {
        mPaymentServiceURL = paymentServiceURL;
    }

    @Override
    public void createSession(PaymentConfig config, final PaymentPurchase purchase, String providerName)
    {
        // The tracking id comes from the config's clock at this call, so two sessions created for
        // one player within the same second share an id.
        PaymentSessionApi40CreateSessionPayload payload = new PaymentSessionApi40CreateSessionPayload(config, purchase, config.createPaymentSessionTrackingId(), providerName);
        Logger.debug(LoggerTag.CorporateSystems, "PaymentSessionApi::createSession - " + payload);

        // No token header is sent, because the session and its token are what this request
        // creates.
        send("POST", SESSION_URI, null, PaymentJsonConverter.ConvertToJson(payload).toString(), HttpURLConnection.HTTP_OK, (status, body) ->
        {
            // Only a 200 body is parsed; any other status, including -1 when the request threw,
            // goes straight to the failure path.
            SessionCreationResponse data = (status == HttpURLConnection.HTTP_OK) ? PaymentJsonConverter.CreateFromJson(SessionCreationResponse.class, body) : null;
            // A parsed response counts as success only if a session built from its id, token and
            // status passes PaymentSession.isValid; otherwise the raw status and body go into the
            // error.
            if (data != null && PaymentSession.isValid(new PaymentSession(data.sessionId, data.token, data.status)))
            {
                mCallbacks.onSessionCreatedSuccess(data, purchase);
            }
            else
            {
                mCallbacks.onSessionCreatedFailed(failure(ErrorCodes.PaymentWalletCreateSessionError, status, body), purchase);
            }
        });
    }

    @Override
    public void sendProviderReceipt(final PaymentPurchase purchase, String providerName, String providerReceiptPayloadJson)
    {
        // The purchase must already hold its session, because the token is read from
        // purchase.Session here, before anything is sent.
        send("POST", CREDITING_URI + providerName, purchase.Session.Token, providerReceiptPayloadJson, HttpURLConnection.HTTP_ACCEPTED, (status, body) ->
        {
            // Only 202 counts as success, so a 200 or 204 is reported as a failure.
            if (status == HttpURLConnection.HTTP_ACCEPTED)
            {
                mCallbacks.onProviderReceiptSentSuccess(purchase);
            }
            else
            {
                mCallbacks.onProviderReceiptSentFailed(failure(ErrorCodes.PaymentWalletReceiptValidationError, status, body), purchase);
            }
        });
    }

    /**
     * Nothing waits for this answer: a failure is only logged.
     */
    @Override
    public void updateSession(PaymentPurchase purchase, String status)
    {
        // Without a valid session there is no id or token to address, so the update is skipped
        // with a warning.
        if (!PaymentSession.isValid(purchase.Session))
        {
            Logger.warning(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - no session to set to " + status);
            return;
        }

        String body;
        try
        {
            // JSONObject.put declares JSONException, hence the try block; for example, status
            // "cancel" gives {"status":"cancel"}.
            body = new JSONObject().put("status", status).toString();
        }
        catch (JSONException e)
        {
            Logger.error(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - " + e);
            return;
        }

        // A 204 is expected here; any other status is only logged, and mCallbacks hears nothing
        // either way.
        send("PUT", SESSION_URI + "/" + purchase.Session.SessionId, purchase.Session.Token, body, HttpURLConnection.HTTP_NO_CONTENT, (answerStatus, text) ->
        {
            if (answerStatus != HttpURLConnection.HTTP_NO_CONTENT)
            {
                Logger.warning(LoggerTag.CorporateSystems, "PaymentSessionApi::updateSession - " + failure(ErrorCodes.PaymentWalletUpdateSessionError, answerStatus, text));
            }
        });
    }

    @Override
    public void getSession(final PendingPurchase pendingPurchase)
    {
        PaymentSession session = pendingPurchase.Session;
        // GET sends no body, so send never opens the output stream; pendingPurchase.Session must
        // be non-null, or reading its id throws.
        send("GET", SESSION_URI + "/" + session.SessionId, session.Token, null, HttpURLConnection.HTTP_OK, (status, body) ->
        {
            // Unlike createSession, any non-null parsed object counts as success, and its session
            // is not checked.
            SessionGetResponse data = (status == HttpURLConnection.HTTP_OK) ? PaymentJsonConverter.CreateFromJson(SessionGetResponse.class, body) : null;
            if (data != null)
            {
                mCallbacks.onGetSessionSuccess(data, pendingPurchase);
            }
            else
            {
                mCallbacks.onGetSessionFailed(failure(ErrorCodes.PaymentWalletGetSessionError, status, body), pendingPurchase);
            }
        });
    }

    private static PaymentError failure(ErrorCodes code, int status, String body)
    {
        // The message carries the raw answer, so status 500 with the body "oops" gives "Payment
        // session server answered 500: oops"; with -1 the body is the exception text.
        return new PaymentError(code, "Payment session server answered " + status + ": " + body);
    }

    /**
     * Sends the request off the main thread and hands its status and body to the answer on the
     * main thread.
     */
    private void send(final String method, String path, final String token, final String body, final int expectedStatus, final IAnswer answer)
    {
        // The override address wins over the environment address, and the path is appended
        // unchanged.
        final String url = ((mPaymentServiceURL != null) ? mPaymentServiceURL : mEnvironmentURL) + path;
        Logger.verbose(LoggerTag.CorporateSystems, "PaymentSessionApi::send - " + method + " " + url);

        mExecutor.execute(() ->
        {
            // -1 remains if opening the connection or writing the body throws before a response
            // code arrives.
            int status = -1;
            String text = "";
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("API-VERSION", API_VERSION);
                // Among the callers here, only createSession passes a null token.
                if (token != null)
                {
                    connection.setRequestProperty("TOKEN", token);
                }
                if (body != null)
                {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                // A non-expected status reads the error stream, which is null when there is no
                // error, so a 200 where 202 was expected gives an empty body.
                InputStream in = (status == expectedStatus) ? connection.getInputStream() : connection.getErrorStream();
                if (in != null)
                {
                    try (InputStream answerStream = in)
                    {
                        // The whole body is read into memory and decoded as UTF-8, whatever
                        // charset the server declares.
                        text = new String(answerStream.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                connection.disconnect();
            }
            catch (IOException e)
            {
                // The exception text replaces the body, and status keeps what it held: -1 before a
                // response code, or the real code if reading the body failed.
                text = e.toString();
            }

            // Copied into final locals because the lambda can only capture effectively final
            // values, and status and text are reassigned above.
            final int answerStatus = status;
            final String answerText = text;
            // Requests are sent in order on one thread and the main looper runs posts in order, so
            // answers arrive in request order.
            mMainHandler.post(() -> answer.answer(answerStatus, answerText));
        });
    }
}
