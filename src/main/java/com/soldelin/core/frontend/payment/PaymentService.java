/*
 * Coordinates in-app purchases between a store provider, a remote payment-session API and a local
 * session store, and reports outcomes through IPaymentCallbacks. Calls must come in order:
 * initialize, then connect with a PaymentConfig that passes validation, then requestProducts,
 * because purchase and the pending-purchase requests check the connection and the provider's
 * product cache. A purchase runs as a chain of asynchronous callbacks: a session is created
 * remotely, the provider buys the product, the receipt is sent to the session API, and consume
 * then finishes it. Store pending purchases are first matched one by one with their sessions into
 * a rebuilt list, and can then be resolved in order, each entry either resending its receipt or
 * being consumed. The fields mCreatingSession, mPurchasingPurchase and mConsumingPurchase track
 * the single purchase in flight and gate new purchase and pending requests.
 */
package com.soldelin.core.frontend.payment;

import android.app.Activity;

import androidx.annotation.VisibleForTesting;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentEnvironment;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApi;
import com.soldelin.core.frontend.payment.sessionapi.IPaymentSessionApiCallbacks;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionCreationResponse;
import com.soldelin.core.frontend.payment.sessionapi.data.SessionGetResponse;
import com.soldelin.core.frontend.payment.storage.ISessionStorage;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implements both callback interfaces itself and hands this object to the provider and the session
 * API in initialize, so their asynchronous results come back to the methods below.
 */
public class PaymentService implements IPaymentService, IPaymentProviderCallbacks, IPaymentSessionApiCallbacks
{
    private final Activity mMainActivity;
    private final IPaymentCallbacks mCallbacks;
    /**
     * May be null; initialize then reports an initialization failure instead of initializing
     * anything.
     */
    private final IPaymentProvider mProvider;
    private final IPaymentSessionApi mPaymentSessionApi;
    private final ISessionStorage mSessionStorage;

    /**
     * Incoming queue of store pending purchases from the last successful request;
     * processPendingPurchases removes one entry per step, and purchase() refuses to start while
     * the queue is non-empty.
     */
    private final List<PendingPurchase> mPendingPurchases = new ArrayList<>();
    /**
     * Pending purchases already matched with session data, in store order; reported to the caller
     * once the incoming queue is empty, then drained from the front by continuePendingPurchases.
     */
    private final List<PaymentPurchase> mRebuiltPendingPurchasesWithData = new ArrayList<>();
    /**
     * Purchase the provider reported as bought but not yet handed to consume; set in
     * onProviderPurchaseSuccess and by continuePendingPurchases, moved to mConsumingPurchase by
     * consume, and cleared on failure or cancel.
     */
    private PaymentPurchase mPurchasingPurchase;
    /**
     * Purchase whose consume call is with the provider; cleared when the provider reports consume
     * success or failure.
     */
    private PaymentPurchase mConsumingPurchase;
    /**
     * True from createSession until the session API answers, which blocks a second purchase in
     * that window.
     */
    private boolean mCreatingSession;

    /**
     * Assigned only after validateConfiguration passes; supplies the environment, session-creation
     * data and tracking ids, and is compared with the new config when connect is called while
     * already connected.
     */
    private PaymentConfig mCachedConfiguration;
    /**
     * Set by purchase() only when an old product id is given. It is used and cleared in
     * onSessionCreatedSuccess, and cleared in onSessionCreatedFailed.
     */
    private PaymentProduct mProductToBeReplaced;

    private boolean mAutoResolvePendingPurchases;
    /**
     * True while continuePendingPurchases is working through the rebuilt list; it makes a sent
     * receipt lead to consume instead of onPurchaseSubmittedToWallet, and makes consume results
     * advance to the next entry.
     */
    private boolean mIsResolvingPendingPurchases;
    /**
     * Changed only by the provider's initialization callbacks; connect refuses to run until it is
     * true.
     */
    private boolean mProviderInitialized;

    /**
     * Only stores the collaborators; nothing is initialized or connected until initialize and
     * connect are called.
     */
    public PaymentService(Activity activity,
                          IPaymentCallbacks callbacks,
                          IPaymentSessionApi paymentSessionApi,
                          IPaymentProvider currentProvider,
                          ISessionStorage sessionStorage)
    {
        Logger.debug(LoggerTag.Initialization, "PaymentService::constructor - creating instance of payment service; getting instance for provider");

        mMainActivity = activity;
        mCallbacks = callbacks;
        mProvider = currentProvider;
        mPaymentSessionApi = paymentSessionApi;
        mSessionStorage = sessionStorage;
    }

    @Override
    public void initialize()
    {
        // A missing provider is routed through onProviderInitializationFailed, so the flag stays
        // false and the caller hears about it the same way as a failure reported by the provider.
        if (mProvider == null)
        {
            PaymentError error = new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not found!");
            onProviderInitializationFailed(error);
            return;
        }

        // The provider reports initialization and every later store event back through this
        // class's IPaymentProviderCallbacks methods.
        mProvider.initialize(mMainActivity, this);
        mSessionStorage.initialize(mMainActivity);
        mPaymentSessionApi.setCallbacks(this);
    }

    @Override
    public String getProviderName()
    {
        return mProvider.getProviderName();
    }

    @Override
    public void onProviderInitializationSuccess()
    {
        // Set before notifying, so a connect call made from inside the success callback passes its
        // initialization check.
        mProviderInitialized = true;
        mCallbacks.onInitializationSuccess();
    }

    @Override
    public void onProviderInitializationFailed(PaymentError error)
    {
        mProviderInitialized = false;
        mCallbacks.onInitializationFailed(error);
    }

    @Override
    public void connect(PaymentConfig config)
    {
        Logger.debug(LoggerTag.Connection, "PaymentService::connect - connecting to provider with config: " + config.toString());

        if(!mProviderInitialized)
        {
            PaymentError error = new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Provider not initialized.");
            Logger.warning(LoggerTag.Connection, "PaymentService::connect - failed. Error: " + error.toString());
            mCallbacks.onConnectFailed(error);
            return;
        }

        // When already connected, a config equal to the cached one just repeats the success
        // callback, and a different one is refused; the existing connection is left as it is in
        // both cases.
        if (isConnected())
        {
            if(!mCachedConfiguration.equals(config))
            {
                PaymentError error = new PaymentError(ErrorCodes.PaymentStoreAlreadyConnectedError, "You are trying to call connect (with another config) but you are already connected. Call Disconnect first!");
                mCallbacks.onConnectFailed(error);
            }
            else
            {
                // we are already connected and asking to connect again with the same configuration, just notify caller that we are connected
                onProviderConnectSuccess();
            }

            return;
        }

        // Any exception from validation, from setting the environment or from provider.connect is
        // reported as PaymentConfigurationInvalidError carrying the exception message; for
        // example, a config with an empty Market yields "market empty or null". Success arrives
        // later through onProviderConnectSuccess.
        try
        {
            setConfigurationInternal(config);
            mProvider.connect();
        }
        catch (Exception e)
        {
            PaymentError error = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError, e.getMessage());
            Logger.warning(LoggerTag.Connection, "PaymentService::connect - configuration validation failed. Error: " + error.toString());
            mCallbacks.onConnectFailed(error);
        }
    }

    @VisibleForTesting
    void setConfigurationInternal(PaymentConfig config) throws Exception
    {
        Logger.debug(LoggerTag.Initialization, "PaymentService::setConfigurationInternal - set configuration");

        // Validation runs before anything is changed, so a rejected config leaves the previous
        // environment and cached config in place.
        validateConfiguration(config);
        mPaymentSessionApi.setEnvironment(config.Environment);

        mCachedConfiguration = config;
    }

    @VisibleForTesting
    void validateConfiguration(PaymentConfig config) throws Exception
    {
        if (config == null)
        {
            throw new NullPointerException("configuration is null");
        }

        if (config.PlayerId < 0)
        {
            throw new Exception("player id invalid");
        }

        if (config.Market == null || config.Market.isEmpty())
        {
            throw new Exception("market empty or null");
        }

        if (config.GameName == null || config.GameName.isEmpty())
        {
            throw new Exception("game name empty or null");
        }

        if (config.WorldId == null || config.WorldId.isEmpty())
        {
            throw new Exception("world empty or null");
        }

        if (config.UserAgent == null || config.UserAgent.isEmpty())
        {
            throw new Exception("user agent empty or null");
        }

        if (config.Environment == PaymentEnvironment.NONE)
        {
            throw new Exception("The Environment is None (was not set)");
        }
    }

    @Override
    public void disconnect()
    {
        Logger.debug(LoggerTag.Connection, "PaymentService::disconnect - disconnecting from provider");

        // Disconnecting while not connected only logs; no callback is raised.
        if (!isConnected())
        {
            Logger.warning(LoggerTag.Connection, "PaymentService::disconnect - not calling disconnect once not yet connected");
            return;
        }

        mProvider.disconnect();
    }

    @Override
    public boolean isConnected()
    {
        // Connection state lives in the provider; the service keeps no flag of its own.
        return mProvider.isConnected();
    }

    @Override
    public void requestProducts(List<String> productIds)
    {
        Logger.debug(LoggerTag.ProductsRequest, "PaymentService::requestProducts - requesting products: " + Arrays.toString(productIds.toArray()));

        if (!isConnected())
        {
            PaymentError error = new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "You cannot start a purchase before calling init and setting a valid configuration. (Did you call Connect?)");
            onProviderProductsRequestFailed(error);
            return;
        }

        // Checked after the connection test, so a call that is both disconnected and empty reports
        // the not-connected error.
        if (productIds.isEmpty())
        {
            PaymentError productsRequestError = new PaymentError(ErrorCodes.PaymentProductRequestError, "Cannot request products with empty productId list");
            onProviderProductsRequestFailed(productsRequestError);
            return;
        }

        // The provider receives true only for the PRODUCTION environment and false for any other
        // value.
        mProvider.requestProducts(productIds, (mCachedConfiguration.Environment == PaymentEnvironment.PRODUCTION));
    }

    @Override
    public void onProviderProductsRequestSuccess(List<PaymentProduct> products)
    {
        Logger.debug(LoggerTag.ProductsRequest, "PaymentService::onProductsRequestedSuccessfully - products amount received: " + products.size());

        mCallbacks.onProductsRequestSuccess(products);
    }

    @Override
    public void onProviderProductsRequestFailed(PaymentError error)
    {
        Logger.debug(LoggerTag.ProductsRequest, "PaymentService::onProductsRequestedFailed - error: " + error.toString());

        mCallbacks.onProductsRequestFailed(error);
    }

    @Override
    public void purchase(PaymentPurchase purchase)
    {
        purchase(purchase, null);
    }

    @Override
    public void purchase(PaymentPurchase purchase, String oldProductId)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::purchase - starting purchase");

        if (!isConnected())
        {
            Logger.error(LoggerTag.Purchase, "PaymentService::purchase - You cannot start a purchase before calling init and setting a valid configuration. (Did you call Connect?)");
            raisePurchaseFailed(new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "You cannot start a purchase before calling init and setting a valid configuration. (Did you call Connect?)"), purchase);
            return;
        }

        // A new purchase is allowed only when no bought-but-unconsumed purchase is held, no
        // session request is outstanding and the incoming pending queue is empty. This refusal
        // goes straight to the callback instead of through raisePurchaseFailed, so the session
        // storage entry and mPurchasingPurchase of the purchase in progress stay untouched.
        boolean canPurchase = mPurchasingPurchase == null && !mCreatingSession && mPendingPurchases.size() <= 0;
        if (!canPurchase)
        {
            String purchasingPurchaseText = (mPurchasingPurchase != null) ? mPurchasingPurchase.toString() : "unknown";
            String message = "You cannot start a new purchase since there is already another purchase (or pending purchase) in progress: " + purchasingPurchaseText;
            Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
            mCallbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError, message), purchase);
            return;
        }

        // The product must already be in the provider's cache from requestProducts; the cached
        // product is attached to the purchase just before the session is created.
        PaymentProduct product = mProvider.getProduct(purchase.getProductIdentifier());
        if (product == null)
        {
            String message = "Product not cached. Have you requested this product yet?. Product: " + purchase;
            Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
            raisePurchaseFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError, message), purchase);
            return;
        }

        // For a replacement, the old product must also be cached; it is kept in
        // mProductToBeReplaced and handed to the provider only once the session exists.
        if (oldProductId != null)
        {
            PaymentProduct productToBeReplaced = mProvider.getProduct(oldProductId);
            if (productToBeReplaced == null)
            {
                String message = "Replacement Product not cached. Have you requested this product yet?. Replacement Product Id: " + oldProductId;
                Logger.error(LoggerTag.Purchase, "PaymentService::purchase - " + message);
                raisePurchaseFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError, message), purchase);
                return;
            }

            mProductToBeReplaced = productToBeReplaced;
        }

        purchase.Product = product;
        // mCreatingSession blocks further purchases until onSessionCreatedSuccess or
        // onSessionCreatedFailed clears it.
        mCreatingSession = true;
        mPaymentSessionApi.createSession(mCachedConfiguration, purchase, mProvider.getProviderName());
    }

    @Override
    public void consume(PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::completePurchase - completing purchase");

        if (!isConnected())
        {
            Logger.error(LoggerTag.Purchase, "PaymentService::completePurchase - You cannot complete a purchase before calling init and setting a valid configuration. (Did you call Connect?)");
            PaymentError error = new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "You cannot complete a purchase before calling init and setting a valid configuration. (Did you call Connect?)");
            onProviderPurchaseConsumeFailed(error, purchase);
            return;
        }

        // A held purchase moves from the purchasing slot to the consuming slot. If none is held
        // but a consume is already outstanding, that one is checked again; with neither, the call
        // fails.
        if (mPurchasingPurchase != null)
        {
            mConsumingPurchase = mPurchasingPurchase;
            mPurchasingPurchase = null;
        }
        else if (mConsumingPurchase == null)
        {
            Logger.error(LoggerTag.Purchase, "PaymentService::completePurchase - Cannot complete purchase once no current purchase found.");
            mCallbacks.onConsumeFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError, "Cannot complete purchase once no current purchase found."), purchase);
            return;
        }

        // Only the product id is compared, so a different purchase object for the same product is
        // accepted; the provider is then given the held purchase, not the argument.
        if (!mConsumingPurchase.getProductIdentifier().equals(purchase.getProductIdentifier()))
        {
            String message = "You cannot consume a purchase that was not started: " + purchase.toString();
            Logger.error(LoggerTag.Purchase, "PaymentService::completePurchase - " + message);
            PaymentError error = new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, message);
            onProviderPurchaseConsumeFailed(error, purchase);
            return;
        }

        mProvider.consume(mConsumingPurchase);
    }

    @Override
    public void requestPendingPurchases(boolean autoResolve)
    {
        Logger.debug(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - requesting pending purchases");

        if (!isConnected())
        {
            Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - You cannot request pending purchases before calling init and setting a valid configuration. (Did you call Connect?)");
            mCallbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "You cannot request pending purchases before calling init and setting a valid configuration. (Did you call Connect?)"));
            return;
        }

        // Refused while any purchase is held or being consumed, so store pending purchases are not
        // fetched while a purchase of this service is still in flight.
        if (mPurchasingPurchase != null || mConsumingPurchase != null)
        {
            Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - You cannot request pending purchases while another purchase is being processed. No pending purchases should be resolved in this state.");
            mCallbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError, "You cannot request pending purchases while another purchase is being processed. No pending purchases should be resolved in this state."));
            return;
        }

        // Matching pending purchases needs cached products, so with an empty product cache the
        // request is rejected.
        if (mProvider.getProductsAmount() == 0)
        {
            Logger.error(LoggerTag.PendingPurchase, "PaymentService::requestPendingPurchases - You cannot request pending purchases without having requested the products. Call requestproducts first.");
            mCallbacks.onPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentProductNotCachedError, "You cannot request pending purchases without having requested the products. Call requestproducts first."));
            return;
        }

        // Read when the last pending purchase has been matched in processPendingPurchases.
        mAutoResolvePendingPurchases = autoResolve;
        mProvider.requestPendingPurchases();
    }

    private boolean hasPendingPurchasesToBeProcessed()
    {
        return !mRebuiltPendingPurchasesWithData.isEmpty();
    }

    /**
     * Acts only during pending resolution, so consume results from an ordinary purchase neither
     * start nor end a resolution run. Each finished entry leads either to the next one or to the
     * finish callback, which closes the loop started by continuePendingPurchases.
     */
    private void continueProcessingPendingPurchasesIfNeeded()
    {
        if (mIsResolvingPendingPurchases)
        {
            if(hasPendingPurchasesToBeProcessed())
            {
                continuePendingPurchases();
            }
            else
            {
                continuePendingPurchaseFinished();
            }
        }
    }

    private void continuePendingPurchaseFinished()
    {
        Logger.debug(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchaseFinished - Finished continuing pending purchases.");
        // The flag is cleared before the caller is notified.
        mIsResolvingPendingPurchases = false;
        mCallbacks.onContinuePendingPurchasesFinished();
    }

    @Override
    public void continuePendingPurchases()
    {
        // An empty rebuilt list ends the run at once; this is also how a run ends normally after
        // its last entry.
        if (!hasPendingPurchasesToBeProcessed())
        {
            continuePendingPurchaseFinished();
            return;
        }

        // A purchase in flight aborts the whole run: the active purchase is reported as failed,
        // the finish callback is raised, and the remaining entries stay in the list.
        if (mPurchasingPurchase != null || mConsumingPurchase != null)
        {
            Logger.error(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchases - You cannot continue pending purchases while another purchase is being processed. No pending purchases should be resolved in this state.");
            mCallbacks.onPurchaseFailed(new PaymentError(ErrorCodes.PaymentPurchaseAlreadyInProgressError, "You cannot continue pending purchases while another purchase is being processed. No pending purchases should be resolved in this state."), (mPurchasingPurchase == null) ? mConsumingPurchase : mPurchasingPurchase);
            continuePendingPurchaseFinished();
            return;
        }

        mIsResolvingPendingPurchases = true;

        // Entries are taken from the front, so they are resolved in store order, one at a time;
        // the next is taken only after this one's consume or receipt result arrives.
        PaymentPurchase pendingPurchase = mRebuiltPendingPurchasesWithData.remove(0);

        // An entry with a valid session in the "open" state has its receipt sent again through
        // onProviderPurchaseSuccess, and because the resolving flag is set, receipt success then
        // consumes it. Any other entry, including one without a session, is consumed directly.
        if (PaymentSession.isValid(pendingPurchase.Session) && pendingPurchase.Session.State.equals("open"))
        {
            Logger.verbose(LoggerTag.PendingPurchase,"PaymentService::continuePendingPurchases - sendProviderReceipt from pending game purchases " + pendingPurchase);

            if (!isConnected())
            {
                Logger.error(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchases - You cannot continue pending purchases before calling init and setting a valid configuration. (Did you call Connect?)");
                PaymentError storePaymentError = new PaymentError(ErrorCodes.PaymentStoreNotConnectedError, "You cannot continue pending purchases before calling init and setting a valid configuration. (Did you call Connect?)");
                mCallbacks.onPurchaseFailed(storePaymentError, pendingPurchase);
                // The run is set to resolving, so this moves on to the next entry or ends the run.
                continueProcessingPendingPurchasesIfNeeded();
                return;
            }

            onProviderPurchaseSuccess(pendingPurchase);
        }
        else
        {
            Logger.verbose(LoggerTag.PendingPurchase, "PaymentService::continuePendingPurchases - consume pending purchase " + pendingPurchase);
            // Placing the entry in mPurchasingPurchase lets consume move it to the consuming slot
            // and pass the product-id check against itself.
            mPurchasingPurchase = pendingPurchase;
            consume(pendingPurchase);
        }
    }

    @Override
    public String createPaymentSessionTrackingId()
    {
        // Stays an empty string until a config has passed validation in connect.
        String sessionTrackingId = "";
        if (mCachedConfiguration != null)
        {
            sessionTrackingId = mCachedConfiguration.createPaymentSessionTrackingId();
        }

        return sessionTrackingId;
    }

    //region IPaymentProviderCallbacks
    @Override
    public void onProviderConnectSuccess()
    {
        Logger.debug(LoggerTag.Connection, "PaymentService::onConnected - on connect success");
        mCallbacks.onConnectSuccess();
    }

    @Override
    public void onProviderConnectFailed(PaymentError error)
    {
        Logger.debug(LoggerTag.Connection, "PaymentService::onConnectFailed - on connection failure: " + error.toString());
        mCallbacks.onConnectFailed(error);
    }

    @Override
    public void onProviderDisconnected()
    {
        Logger.debug(LoggerTag.Connection, "PaymentService::onDisconnected - on disconnected");
        mCallbacks.onDisconnected();
    }

    @Override
    public void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchases)
    {
        Logger.debug(LoggerTag.PendingPurchase, "PaymentService::onPendingPurchasesRequestedSuccessfully - pending purchases requested successfully; received " + pendingPurchases.size() + " pendings");

        // The incoming queue and the entries rebuilt from an earlier request are replaced.
        mPendingPurchases.clear();
        mRebuiltPendingPurchasesWithData.clear();
        mPendingPurchases.addAll(pendingPurchases);

        processPendingPurchases();
    }

    @Override
    public void onProviderPendingPurchasesRequestFailed(PaymentError error)
    {
        Logger.debug(LoggerTag.PendingPurchase, "PaymentService::onPendingPurchasesRequestFailed - Error: " + error.toString());
        mCallbacks.onPendingPurchasesRequestFailed(error);
    }

    @Override
    public void onProviderPurchaseSuccess(PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::onProductPurchasedSuccessfully - on product purchased successfully; " + purchase.toString());
        // Also called by continuePendingPurchases for open pending entries, so the held purchase
        // may be a rebuilt pending entry rather than one started with purchase().
        mPurchasingPurchase = purchase;
        // The purchase is stored before its receipt is sent. processPendingPurchases looks sessions
        // up from this storage when the store supplies none.
        mSessionStorage.add(purchase);

        String providerReceiptPayloadJson = "";

        // A receipt payload that cannot be serialized fails the purchase through
        // onProviderReceiptSentFailed, which also continues a pending resolution run; the session
        // API is not contacted.
        try
        {
            providerReceiptPayloadJson = mProvider.createReceiptPayloadJson(purchase);
        }
        catch (JSONException e)
        {
            PaymentError error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, "getReceiptPayloadJson failed to build the payload");
            onProviderReceiptSentFailed(error, purchase);
            return;
        }

        mPaymentSessionApi.sendProviderReceipt(purchase, mProvider.getProviderName(), providerReceiptPayloadJson);
    }

    @Override
    public void onProviderPurchaseFailed(PaymentError error, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::onPaymentProviderError - Error: " + error.toString() + ", Purchase: " + purchase);

        // The remote session is marked cancelled before the failure is raised; user cancellation
        // sends the same update.
        mPaymentSessionApi.updateSession(purchase, "cancel");
        raisePurchaseFailed(error, purchase);
    }

    /**
     * Shared failure path for purchase steps: drops the purchase from session storage, notifies,
     * and only then releases the purchasing slot, so the slot still holds its value while the
     * callback runs. mConsumingPurchase and mCreatingSession are not changed here.
     */
    private void raisePurchaseFailed(PaymentError error, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::raisePurchaseFailed - Error: " + error.toString() + ", Purchase: " + purchase);

        mSessionStorage.remove(purchase);
        mCallbacks.onPurchaseFailed(error, purchase);
        mPurchasingPurchase = null;
    }

    @Override
    public void onProviderPurchaseCancelled(PaymentPurchase purchase)
    {
        Logger.verbose(LoggerTag.Purchase, "PaymentService::onPurchaseCancelledByUser - on purchase cancelled by user; " + purchase.toString());

        // Unlike the failure path, the purchase is left in session storage; only the remote
        // session is cancelled and the purchasing slot released.
        mPaymentSessionApi.updateSession(purchase, "cancel");

        mCallbacks.onPurchaseCancelled(purchase);
        mPurchasingPurchase = null;
    }

    @Override
    public void onProviderPurchaseConsumeSuccess(PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::onPurchaseCompleted - purchase completed; " + purchase.toString());

        // Clearing the consuming slot before continuing lets the next pending entry pass the
        // in-progress check in continuePendingPurchases.
        mConsumingPurchase = null;
        mSessionStorage.remove(purchase);
        mCallbacks.onConsumeSuccess(purchase);
        continueProcessingPendingPurchasesIfNeeded();
    }

    @Override
    public void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase, "PaymentService::onPaymentProviderError - Error: " + error.toString() + ", Purchase: " + purchase);

        // A failed consume is treated as finished: the stored entry and the consuming slot are
        // dropped, and a resolution run moves on to the next entry.
        mSessionStorage.remove(purchase);
        mConsumingPurchase = null;
        mCallbacks.onConsumeFailed(error, purchase);
        continueProcessingPendingPurchasesIfNeeded();
    }
    //endregion

    //region IPaymentSessionApiCallbacks
    @Override
    public void onSessionCreatedSuccess(SessionCreationResponse data, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.CorporateSystems,"PaymentService::onSessionCreatedSuccess - on session created with purchase data " + purchase.toString());

        // The session from the API is attached and stored before the provider purchase starts, so
        // a store pending purchase that arrives later without a session can be matched to it
        // through storage.
        PaymentSession session = new PaymentSession(data.sessionId, data.token, data.status);
        purchase.Session = session;
        mSessionStorage.add(purchase);

        mCreatingSession = false;

        // mProductToBeReplaced is read and cleared once, so it applies only to the purchase that
        // set it.
        if (mProductToBeReplaced == null)
        {
            mProvider.purchase(purchase);
        }
        else
        {
            PaymentProduct productToBeReplaced = mProductToBeReplaced;
            mProductToBeReplaced = null;
            mProvider.purchase(purchase, productToBeReplaced);
        }
    }

    @Override
    public void onSessionCreatedFailed(PaymentError error, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.CorporateSystems,"PaymentService::onSessionCreatedFailed - on session not created with error " + error.toString());

        // Cleared so later purchase() calls are not blocked by a failed session request, nor
        // sent as a replacement.
        mCreatingSession = false;
        mProductToBeReplaced = null;
        raisePurchaseFailed(error, purchase);
    }

    @Override
    public void onProviderReceiptSentSuccess(PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase,"PaymentService::onProviderReceiptSentSuccess - on provider receipt sent");

        // During pending resolution the receipt is followed at once by consume; otherwise the
        // purchase stays in mPurchasingPurchase, blocking new purchases, until the caller calls
        // consume.
        if(mIsResolvingPendingPurchases)
        {
            consume(purchase);
        }
        else
        {
            mCallbacks.onPurchaseSubmittedToWallet(purchase);
        }
    }

    @Override
    public void onProviderReceiptSentFailed(PaymentError error, PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Purchase,"PaymentService::onProviderReceiptSentFailed - on provider receipt not sent with error " + error.toString());

        raisePurchaseFailed(error, purchase);

        // During resolution the next entry is started directly; raisePurchaseFailed has already
        // released the purchasing slot, so the in-progress check passes unless a consume is
        // outstanding.
        if(mIsResolvingPendingPurchases)
        {
            continuePendingPurchases();
        }
    }

    @Override
    public void onGetSessionSuccess(SessionGetResponse data, PendingPurchase pendingPurchase)
    {
        Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onSessionForPurchaseReceivedSuccess - on session for purchase received " + data.toString());

        // The store's pending purchase is rebuilt from the session data the API returned; 0, 0 and
        // false are passed for the last three arguments regardless of the response.
        PaymentPurchase paymentPurchaseWithData = new PaymentPurchase(data.productId,
                                                                      data.signature,
                                                                      data.featureMainType,
                                                                      data.featureSubType,
                                                                      data.payload,
                                                                      data.locale,
                                                                      data.crmTargetId,
                                                                      0,
                                                                      0,
                                                                      false);

        // A product already on the pending purchase is reused; otherwise one is built from the
        // session data, as a Subscription when isSubscription is set and a Consumable otherwise,
        // with its price text from getLocalizedPrice.
        if(pendingPurchase.Product == null)
        {
            PaymentProduct product = new PaymentProduct(data.productId,
                                                        (data.isSubscription) ? PaymentProductType.Subscription : PaymentProductType.Consumable,
                                                        data.price,
                                                        data.currency,
                                                        getLocalizedPrice(data.price, data.locale, data.currency),
                                                        data.productId,
                                                        "");

            paymentPurchaseWithData.Product = product;
        }
        else
        {
            paymentPurchaseWithData.Product = pendingPurchase.Product;
        }

        paymentPurchaseWithData.Session = new PaymentSession(data.sessionId, data.token, data.status);
        // Receipt and purchase data come from the store's entry, not the session response, so a
        // later receipt resend uses what the store reported.
        paymentPurchaseWithData.ProviderReceipt = pendingPurchase.ProviderReceipt;
        paymentPurchaseWithData.ProviderPurchaseData = pendingPurchase.ProviderPurchaseData;

        processPendingPurchases(paymentPurchaseWithData);
    }

    /**
     * Treats price as an amount in the currency's smallest unit. With a locale shaped like
     * language_COUNTRY and a non-empty currency code, the decimal point moves left by the
     * currency's default fraction digits and the result is formatted for that locale: 499 with
     * en_US and USD becomes 4.99, shown as $4.99. Any other locale shape or an empty currency
     * returns the raw number, such as 499 for locale en.
     */
    String getLocalizedPrice(long price, String locale, String currencyCode)
    {
        BigDecimal bigDecimal = new BigDecimal(price);
        int currencyDecimalFractionDigits = 0;

        // A locale such as en_US_POSIX splits into three parts and also falls through to the raw
        // number.
        String[] localeParts = locale.split("_");
        Locale priceLocale = null;
        if(localeParts.length == 2 && !currencyCode.isEmpty())
        {
            // Currency.getInstance throws IllegalArgumentException for a code that is not a known
            // ISO 4217 currency, and nothing here catches it. A currency with zero default
            // fraction digits, such as JPY, keeps 500 as 500 before formatting.
            Currency currency = Currency.getInstance(currencyCode);
            currencyDecimalFractionDigits = currency.getDefaultFractionDigits();

            bigDecimal = bigDecimal.movePointLeft(currencyDecimalFractionDigits);

            String localeCountry = localeParts[1];
            String localeLanguage = localeParts[0];
            priceLocale = new Locale(localeLanguage, localeCountry);

            return NumberFormat.getCurrencyInstance(priceLocale).format(bigDecimal);
        }

        return String.valueOf(price);
    }

    @Override
    public void onGetSessionFailed(PaymentError error, PendingPurchase purchase)
    {
        Logger.debug(LoggerTag.CorporateSystems, "PaymentService::onSessionForPurchaseReceivedFailed - on session for purchase failed with error " + error.toString());

        // A failed lookup for one entry is reported as a failed pending-purchase request.
        mCallbacks.onPendingPurchasesRequestFailed(error);
    }
    //endregion

    private void processPendingPurchases()
    {
        Logger.debug(LoggerTag.PendingPurchase, "PaymentService::processPendingPurchases - processing pending purchases");

        // Handles one queued entry per call and returns. The entry's result comes back through
        // processPendingPurchases(PaymentPurchase), which appends it and calls this again, so the
        // queue is drained in order. For example, with [A, B], where A has a stored session and B
        // none: A waits for getSession, its rebuilt form is appended, B is then wrapped directly,
        // and the callback receives [A, B].
        if (!mPendingPurchases.isEmpty())
        {
            PendingPurchase pendingPurchase = mPendingPurchases.remove(0);
            Logger.debug(LoggerTag.PendingPurchase, "PaymentService::processPendingPurchasesWithoutState - set current purchase from pending purchase; " + pendingPurchase.toString());

            if (pendingPurchase.Session == null)
            {
                // A store entry without its own session is matched against the sessions saved at
                // session creation or at purchase success.
                pendingPurchase.Session = mSessionStorage.get(pendingPurchase);
            }

            if (PaymentSession.isValid(pendingPurchase.Session))
            {
                mPaymentSessionApi.getSession(pendingPurchase);
            }
            else
            {
                // Without a valid session the store data is wrapped as it is, and the call
                // recurses at once instead of waiting for the API.
                processPendingPurchases(new PaymentPurchase(pendingPurchase));
            }

            return;
        }

        // All pendings were checked and processed
        mCallbacks.onPendingPurchasesRequestSuccess(mRebuiltPendingPurchasesWithData);

        // The list reported above is the service's own working list, not a copy, and
        // continuePendingPurchases empties it from the front; resolution starts here only when
        // requestPendingPurchases asked for auto-resolve.
        if (mAutoResolvePendingPurchases)
        {
            continuePendingPurchases();
        }
    }

    /**
     * Appends one rebuilt entry and moves on to the next queued pending purchase; both the session
     * lookup result and the no-session branch arrive here.
     */
    @VisibleForTesting
    void processPendingPurchases(PaymentPurchase paymentPurchaseWithData)
    {
        mRebuiltPendingPurchasesWithData.add(paymentPurchaseWithData);
        processPendingPurchases();
    }
}
