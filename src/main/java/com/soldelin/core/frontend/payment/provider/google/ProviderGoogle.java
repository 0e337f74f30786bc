/*
 * Connects the app's payment layer to the Play Billing client. It checks that the Play Store app
 * is installed, connects a BillingClient, looks up product details, launches purchases and
 * consumes or acknowledges them, and reports results through IPaymentProviderCallbacks. initialize
 * must run first because it stores the activity and callbacks that later calls use. connect then
 * builds the client, and requestProducts fills the caches that purchase and consume require.
 * Product and pending-purchase lookups run an in-app pass and then a subscription pass, gathering
 * results in shared request objects that are reset when the lookup ends. The fields
 * currentPurchase and currentConsume track the one purchase and the one consume in flight, so
 * asynchronous billing responses are matched against them.
 */
package com.soldelin.core.frontend.payment.provider.google;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.GsonBuilder;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.data.ProviderReceipt;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.enums.PaymentProductType;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;
import com.soldelin.core.frontend.payment.provider.IPaymentProviderCallbacks;
import com.soldelin.core.frontend.payment.provider.google.fragment.GoogleLifecycleObserver;
import com.soldelin.core.frontend.payment.provider.google.fragment.IGoogleLifecycleCallbacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This instance is the billing client's listener for purchase updates, consume results, SKU
 * details and acknowledgements. Each kind of response therefore lands in one shared handler, and
 * the in-flight fields decide which request a response belongs to.
 */
public class ProviderGoogle implements IPaymentProvider, IGoogleLifecycleCallbacks, PurchasesUpdatedListener, ConsumeResponseListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener
{
    /**
     * Play Billing gives prices in micros, which are millionths of a currency unit. Dividing by
     * 10,000 gives hundredths, so 4,990,000 micros becomes 499 cents.
     */
    private static final long MICRO_DIVIDER = 10_000;
    public static final String PROVIDER_NAME = "google-play";

    /**
     * Holds the requested ids, the current SKU type and the SkuDetails gathered across the in-app
     * and subscription passes of one product lookup. It is reset when the lookup ends, whether it
     * succeeds or fails.
     */
    private final ProductsRequest productsRequest = new ProductsRequest();
    /**
     * Shared by requestPendingPurchases and the onResume fallback. Each of them resets it and
     * installs its own callbacks before querying, then it gathers purchases across the in-app and
     * subscription passes.
     */
    private final PendingPurchasesRequest pendingPurchasesRequest = new PendingPurchasesRequest();
    /**
     * initialize hands this object to the observer as its IGoogleLifecycleCallbacks target,
     * together with the main activity.
     */
    private final GoogleLifecycleObserver lifecycleObserver = new GoogleLifecycleObserver();
    /**
     * Maps each SKU to the SkuDetails from the last successful product lookup. Launching a billing
     * flow needs the SkuDetails object itself, so purchase and consume reject any product that is
     * not in this map.
     */
    private final Map<String, SkuDetails> skuReceivedCache = new HashMap<>();
    /**
     * Holds the converted products in the order the SKU details were received. getProduct scans
     * this list, and getProductsAmount reports its size.
     */
    private final ArrayList<PaymentProduct> productsReceivedCache = new ArrayList<>();
    private final GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();

    private Activity mainActivity;
    private IPaymentProviderCallbacks callbacks;
    private BillingClient billingClient;
    /**
     * Holds the single purchase whose billing flow is running, and null when none is.
     * purchaseInternal sets it, and whichever path reports the outcome (direct result,
     * onPurchasesUpdated or the onResume fallback) clears it.
     */
    private PaymentPurchase currentPurchase;
    /**
     * Holds the purchase whose consume or acknowledge call is awaiting a response.
     * handleConsumeResponse clears it before reporting the result.
     */
    private PaymentPurchase currentConsume;

    public ProviderGoogle()
    {
    }

    /**
     * Injects a ready client. Because connect only builds a client when the field is null, this
     * instance is the one that gets connected.
     */
    @VisibleForTesting
    ProviderGoogle(final BillingClient mockClient)
    {
        this();
        this.billingClient = mockClient;
    }

    @VisibleForTesting
    Activity getMainActivity()
    {
        return this.mainActivity;
    }

    @VisibleForTesting
    IPaymentProviderCallbacks getCallbacks()
    {
        return this.callbacks;
    }

    @Override
    public boolean isConnected()
    {
        // Reports false both before connect has created a client and after disconnect has dropped
        // it.
        return this.billingClient != null && this.billingClient.isReady();
    }

    @Override
    public boolean isSubscriptionsSupported()
    {
        // Asks the client itself, so the client must already exist, either from connect or from
        // the test constructor.
        return this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Packs the receipt signature, the session id and token, and the raw purchase JSON into one
     * JSON string. ProviderReceipt and Session must be set, as onPurchasesUpdated or
     * recreatePaymentPendingPurchase do for ProviderReceipt and ProviderPurchaseData.
     */
    @Override
    public String createReceiptPayloadJson(final PaymentPurchase purchase) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("signature", purchase.ProviderReceipt.Signature);
        json.put("sessionId", purchase.Session.SessionId);
        json.put("token", purchase.Session.Token);
        json.put("data", purchase.ProviderPurchaseData);

        final String jsonString = json.toString();
        Logger.debug(LoggerTag.Provider, "createReceiptPayloadJson - json length: " + jsonString.length());
        return jsonString;
    }

    /**
     * The callbacks are checked first because every later failure is reported through them.
     * Without callbacks the call only logs and leaves the provider untouched.
     */
    @Override
    public void initialize(final Activity mainActivity, final IPaymentProviderCallbacks callbacks)
    {
        Logger.debug(LoggerTag.Provider, "initialize");

        if (callbacks == null)
        {
            Logger.error(LoggerTag.Provider, "initialize - callback not provided!");
            return;
        }
        this.callbacks = callbacks;

        if (mainActivity == null)
        {
            this.callbacks.onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentProviderActivityError, "Activity null"));
            return;
        }
        // The activity must be stored before the store check, because isServiceAvailable reads its
        // package manager.
        this.mainActivity = mainActivity;

        // The observer is attached before the store check, so it stays attached even when
        // initialization then fails.
        this.lifecycleObserver.initialize(mainActivity, this);

        if (!this.isServiceAvailable())
        {
            this.callbacks.onProviderInitializationFailed(new PaymentError(ErrorCodes.PaymentStoreUnavailableError, "Google Play not installed and therefore cannot initialize Google Payment!"));
            return;
        }

        this.callbacks.onProviderInitializationSuccess();
    }

    /**
     * Detects the Play Store app by looking up its package. A missing package raises
     * NameNotFoundException, which becomes false. Requires initialize to have stored the activity.
     */
    @Override
    public boolean isServiceAvailable()
    {
        PackageManager mainActivityPackageManager = this.mainActivity.getApplicationContext().getPackageManager();

        try
        {
            mainActivityPackageManager.getPackageInfo("com.android.vending", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Reuses an existing client and builds one only when none exists. A new client sends purchase
     * updates to onPurchasesUpdated on this object, and enablePendingPurchases lets it report
     * purchases that complete later.
     */
    @Override
    public void connect()
    {
        Logger.debug(LoggerTag.Provider, "connecting");

        if (this.billingClient == null)
        {
            this.billingClient = BillingClient.newBuilder(this.getMainActivity().getApplicationContext())
                                              .enablePendingPurchases()
                                              .setListener(this)
                                              .build();
            Logger.verbose(LoggerTag.Provider, "connect - new billing client: " + this.billingClient);
        }

        Logger.verbose(LoggerTag.Provider, "connect - starting connection");
        // The connection result arrives asynchronously. OK reports success, and any other code is
        // mapped through getErrorCode into a connect failure that carries the native code and
        // message.
        this.billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result)
            {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    callbacks.onProviderConnectSuccess();
                }
                else
                {
                    callbacks.onProviderConnectFailed(
                            new PaymentError(
                                    getErrorCode(responseCode),
                                    "Could not connect to the Store: " + result.getResponseCode() + " :: " + result.getDebugMessage()
                            )
                    );
                }
            }

            // A disconnect from the service only notifies the callbacks. The client is kept, so
            // the next connect restarts the same instance.
            @Override
            public void onBillingServiceDisconnected()
            {
                callbacks.onProviderDisconnected();
            }
        });
    }

    /**
     * Both caches are cleared, so purchase and consume fail with a not-cached error until products
     * are requested again. The client is dropped so that the next connect builds a fresh one.
     */
    @Override
    public void disconnect()
    {
        this.skuReceivedCache.clear();
        this.productsReceivedCache.clear();

        if (this.isConnected())
        {
            this.billingClient.endConnection();
        }
        this.billingClient = null;

        this.callbacks.onProviderDisconnected();
    }

    @Override
    public void requestProducts(final List<String> productIdentifiers)
    {
        this.requestProducts(productIdentifiers, false);
    }

    /**
     * Only one product lookup may run at a time. A second call fails at once and leaves the
     * running lookup undisturbed. The lookup always starts with the in-app pass, and
     * processSkuDetailsResponse may chain a subscription pass.
     */
    @Override
    public void requestProducts(final List<String> productIdentifiers, final boolean allowPartialResults)
    {
        Logger.debug(LoggerTag.Provider, "requestProducts - amount: " + productIdentifiers.size());

        if (this.productsRequest.isInProgress())
        {
            this.callbacks.onProviderProductsRequestFailed(new PaymentError(ErrorCodes.PaymentProductRequestInProgressError, "Cannot start a product request with another in progress."));
            return;
        }

        this.productsRequest.setup(productIdentifiers, allowPartialResults);
        this.requestProductsByType(BillingClient.SkuType.INAPP);
    }

    /**
     * Both passes query the same list of requested ids and differ only in SKU type. The result
     * arrives in onSkuDetailsResponse.
     */
    void requestProductsByType(@BillingClient.SkuType String productType)
    {
        Logger.debug(LoggerTag.Provider, "requestProductsByType - type: " + productType);

        this.productsRequest.setCurrentRequest(productType);

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setType(this.productsRequest.getType());
        skuDetailsParamsBuilder.setSkusList(this.productsRequest.requestedProductIds);

        this.billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this);
    }

    /**
     * A failed pass is only logged and is still processed. A failed in-app pass can therefore
     * still go on to the subscription pass, and the counts then decide the outcome.
     */
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList)
    {
        boolean operationSuccessful = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;

        Logger.debug(LoggerTag.Provider, "onSkuDetailsResponse - success: " + operationSuccessful);

        if (operationSuccessful)
        {
            if (skuDetailsList != null)
            {
                this.productsRequest.receivedSkuDetails.addAll(skuDetailsList);
            }
            else
            {
                Logger.warning(LoggerTag.Provider, "onSkuDetailsResponse - no products found!");
            }
        }
        else
        {
            Logger.warning(LoggerTag.Provider, "onSkuDetailsResponse - failed with: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
        }

        this.processSkuDetailsResponse();
    }

    /**
     * Compares counts, not identities. For example, if 3 ids are requested and the in-app pass
     * returns 2, a subscription pass follows when subscriptions are supported. If it returns 1
     * more, the total of 3 matches and the lookup succeeds. If it returns 0, the lookup succeeds
     * with 2 products only when partial results are allowed. After the subscription pass no
     * further request is made.
     */
    private void processSkuDetailsResponse()
    {
        int receivedSkuDetailsAmount = this.productsRequest.receivedSkuDetails.size();
        int requestedProductIdentifiersAmount = this.productsRequest.requestedProductIds.size();
        boolean detailsMatch = receivedSkuDetailsAmount == requestedProductIdentifiersAmount;

        // products still missing after the in-app request are looked up among the subscriptions
        boolean makeSubsRequest = this.isSubscriptionsSupported()
                && !detailsMatch
                && this.productsRequest.getType().equals(BillingClient.SkuType.INAPP);

        if (makeSubsRequest)
        {
            this.requestProductsByType(BillingClient.SkuType.SUBS);
            return;
        }

        // A mismatch fails when nothing at all was received, even if partial results are allowed,
        // and it also fails whenever partial results are not allowed.
        if (!detailsMatch && (receivedSkuDetailsAmount <= 0 || !this.productsRequest.isAllowPartialResults()))
        {
            this.callbacks.onProviderProductsRequestFailed(new PaymentError(ErrorCodes.PaymentProductRequestError, "Miss-matched amount of products requested. \nRequested: " + this.productsRequest.requestedProductIds + "\nReceived: " + Arrays.toString(this.productsRequest.receivedSkuDetails.toArray())));
        }
        else
        {
            // Both caches are replaced as a whole, so products from an earlier lookup that this
            // one did not return are no longer purchasable.
            this.skuReceivedCache.clear();
            this.productsReceivedCache.clear();

            for (SkuDetails skuDetails : this.productsRequest.receivedSkuDetails)
            {
                String identifier = skuDetails.getSku();
                this.skuReceivedCache.put(identifier, skuDetails);
                PaymentProduct product = this.convertSkuDetailsToPaymentProduct(skuDetails);
                this.productsReceivedCache.add(product);
            }

            // The callback gets its own list, so changes it makes do not reach the cache.
            this.callbacks.onProviderProductsRequestSuccess(new ArrayList<>(this.productsReceivedCache));
        }

        // The reset runs on both branches, so the next requestProducts is not refused as in
        // progress.
        this.productsRequest.reset();
    }

    /**
     * Returns the first cached product with an exactly equal identifier. It returns null when
     * products were never requested, after disconnect, or when nothing matches.
     */
    @Override
    public PaymentProduct getProduct(final String productIdentifier)
    {
        if (this.productsReceivedCache.isEmpty())
        {
            return null;
        }
        for (PaymentProduct cachedProduct : this.productsReceivedCache)
        {
            if (cachedProduct.ProductIdentifier.equals(productIdentifier))
            {
                return cachedProduct;
            }
        }
        return null;
    }

    @Override
    public int getProductsAmount()
    {
        return this.productsReceivedCache.size();
    }

    /**
     * Only the SKU type INAPP maps to Consumable, and every other type becomes Subscription. The
     * price in cents is cut to an int after integer division, so any sub-cent remainder is
     * dropped.
     */
    PaymentProduct convertSkuDetailsToPaymentProduct(final @NonNull SkuDetails skuDetails)
    {
        String productIdentifier = skuDetails.getSku();
        String name = skuDetails.getTitle();
        String description = skuDetails.getDescription();
        String priceString = skuDetails.getPrice();
        String currencyCode = skuDetails.getPriceCurrencyCode();
        int priceInCents = (int) (skuDetails.getPriceAmountMicros() / MICRO_DIVIDER);
        PaymentProductType paymentProductType = skuDetails.getType().equals(BillingClient.SkuType.INAPP) ?
                PaymentProductType.Consumable :
                PaymentProductType.Subscription;
        return new PaymentProduct(productIdentifier, paymentProductType, priceInCents, currencyCode, priceString, name, description);
    }

    /**
     * Refused while another pending lookup runs. Otherwise it installs callbacks that drop
     * purchases Play already marks as acknowledged, rebuild the rest as PendingPurchase objects,
     * and attach the cached product, which is null if products were not requested first.
     */
    @Override
    public void requestPendingPurchases()
    {
        Logger.debug(LoggerTag.Provider, "requesting pending purchases");

        if (this.pendingPurchasesRequest.isInProgress())
        {
            this.callbacks.onProviderPendingPurchasesRequestFailed(new PaymentError(ErrorCodes.PaymentPendingPurchaseRequestInProgressError, "Cannot start a pending request with another in progress."));
            return;
        }

        this.pendingPurchasesRequest.reset();
        this.pendingPurchasesRequest.setCallbacks(new PendingPurchasesRequest.IPendingPurchasesRequestCallbacks()
        {
            @Override
            public void success(final List<Purchase> pendingPurchases)
            {
                List<PendingPurchase> purchases = new ArrayList<>();
                for (Purchase pending : pendingPurchases)
                {
                    if (pending.isAcknowledged())
                    {
                        // skip native acknowledged purchases
                        Logger.debug(LoggerTag.Provider, "skipping already acknowledged purchase: " + pending.getOriginalJson());
                        continue;
                    }

                    Logger.debug(LoggerTag.Provider, "new pending purchase found: " + pending.getOriginalJson());

                    PendingPurchase purchaseToFinish = recreatePaymentPendingPurchase(pending);
                    // Matching is by SKU against the product cache, so the product stays null if
                    // requestProducts has not succeeded first.
                    purchaseToFinish.Product = getProduct(pending.getSku());

                    purchases.add(purchaseToFinish);
                }
                callbacks.onProviderPendingPurchasesRequestSuccess(purchases);
            }

            @Override
            public void failed(final PaymentError error)
            {
                callbacks.onProviderPendingPurchasesRequestFailed(error);
            }
        });
        this.requestPendingPurchasesInternal(BillingClient.SkuType.INAPP);
    }

    /**
     * queryPurchases returns its result directly, so the in-app pass calls this method again for
     * subscriptions within the same call. For example, 1 in-app purchase and 2 subscriptions give
     * a single success with 3 purchases. On a non-OK code the failure is raised, the request is
     * reset and the remaining pass is skipped.
     */
    void requestPendingPurchasesInternal(@BillingClient.SkuType String type)
    {
        this.pendingPurchasesRequest.setCurrentRequest(type);

        Purchase.PurchasesResult purchasesResult = this.billingClient.queryPurchases(this.pendingPurchasesRequest.getType());
        int responseCode = purchasesResult.getResponseCode();

        Logger.debug(LoggerTag.Provider, "requesting pending purchases - queryPurchases responseCode: " + responseCode);

        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            PaymentError error = new PaymentError(
                    this.getErrorCode(responseCode),
                    "Error requesting pending purchases. NativeErrorCode: " + purchasesResult.getBillingResult().getResponseCode() + " Native Message: " + purchasesResult.getBillingResult().getDebugMessage()
            );
            this.pendingPurchasesRequest.raiseFailed(error);
            this.pendingPurchasesRequest.reset();
            return;
        }

        List<Purchase> pendingPurchasesFromPurchasesResult = purchasesResult.getPurchasesList();
        if (pendingPurchasesFromPurchasesResult != null)
        {
            Logger.debug(LoggerTag.Provider, type + " pending purchases found: " + pendingPurchasesFromPurchasesResult.size());
            this.pendingPurchasesRequest.pendingPurchases.addAll(pendingPurchasesFromPurchasesResult);
        }
        else
        {
            Logger.debug(LoggerTag.Provider, type + " pending purchases found: 0");
        }

        // Only the in-app pass chains to another pass, so the subscription pass always ends the
        // lookup.
        boolean makeSubsRequest = type.equals(BillingClient.SkuType.INAPP);

        if (makeSubsRequest)
        {
            this.requestPendingPurchasesInternal(BillingClient.SkuType.SUBS);
            return;
        }

        // The gathered list is handed to the callbacks before the reset, so they see both passes'
        // purchases.
        this.pendingPurchasesRequest.raiseSuccess(this.pendingPurchasesRequest.pendingPurchases);
        this.pendingPurchasesRequest.reset();
    }

    /**
     * Rebuilds the receipt from the order id, purchase token and signature, and keeps the original
     * JSON for createReceiptPayloadJson. The session is null when the developer payload holds no
     * valid session.
     */
    private PendingPurchase recreatePaymentPendingPurchase(final @NonNull Purchase purchase)
    {
        ProviderReceipt providerReceipt = new ProviderReceipt(purchase.getOrderId(),
                                                              purchase.getPurchaseToken(),
                                                              purchase.getSignature());
        PendingPurchase pendingPurchase = new PendingPurchase(purchase.getSku(), providerReceipt);

        pendingPurchase.ProviderPurchaseData = purchase.getOriginalJson();
        pendingPurchase.Session = this.restoreSessionFromDeveloperPayloadIfPossible(purchase.getDeveloperPayload());

        return pendingPurchase;
    }

    /**
     * Returns null for a null or empty payload, and also when the parsed session fails
     * PaymentSession.isValid. A payload that is not JSON makes Gson throw, and that exception is
     * not caught here.
     */
    PaymentSession restoreSessionFromDeveloperPayloadIfPossible(final String developerPayload)
    {
        // Try to rebuild the session from the developer payload
        if (developerPayload != null && developerPayload.length() > 0)
        {
            PaymentSession session = this.gsonBuilder.create().fromJson(developerPayload, PaymentSession.class);
            if (PaymentSession.isValid(session))
            {
                Logger.verbose(LoggerTag.Provider, "session found within old developer payload: " + session.toString());
                return session;
            }
        }
        return null;
    }

    /**
     * A plain purchase has no subscription to replace.
     */
    @Override
    public void purchase(final PaymentPurchase purchase)
    {
        this.purchase(purchase, null);
    }

    /**
     * Checks subscription support and then the SKU cache, reporting the first failure. The cached
     * SkuDetails goes into the flow parameters, and then the code either launches directly or
     * first looks up the subscription being replaced.
     */
    @Override
    public void purchase(final PaymentPurchase purchase, final PaymentProduct activeSubscription)
    {
        Logger.debug(LoggerTag.Provider, "purchase - purchasing: " + purchase.toString());

        if (purchase.isSubscription() && !this.isSubscriptionsSupported())
        {
            this.callbacks.onProviderPurchaseFailed(
                    new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError,
                                     "A subscriptions product was requested to be bought but subscriptions as a feature is not available."),
                    purchase
            );
            return;
        }

        String productIdentifier = purchase.getProductIdentifier();
        if (!this.skuReceivedCache.containsKey(productIdentifier))
        {
            this.callbacks.onProviderPurchaseFailed(
                    new PaymentError(ErrorCodes.PaymentProductNotCachedError, "Product to be purchased not found in provider. Wanted: " + productIdentifier),
                    purchase
            );
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        SkuDetails skuDetails = this.skuReceivedCache.get(productIdentifier);
        builder.setSkuDetails(skuDetails);

        if (activeSubscription == null)
        {
            this.purchaseInternal(purchase, builder);
        }
        else
        {
            this.replaceSubscription(purchase, activeSubscription, builder);
        }
    }

    /**
     * Validates the replacement and then queries the subscription purchase history asynchronously,
     * because replacing a subscription needs the old purchase's token.
     */
    void replaceSubscription(final PaymentPurchase purchase,
                             final PaymentProduct activeSubscription,
                             final BillingFlowParams.Builder builder)
    {
        Logger.verbose(LoggerTag.Provider, "purchase - searching replacing product: " + activeSubscription.toString());

        PaymentError replacementError = this.getReplaceSubscriptionError(purchase, activeSubscription);

        if (replacementError != null)
        {
            this.callbacks.onProviderPurchaseFailed(replacementError, purchase);
            return;
        }

        // A non-OK result or a null record list is reported as a failed purchase. The history
        // records are handed on only when both checks pass.
        this.billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener()
        {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && purchaseHistoryRecordList != null)
                {
                    Logger.verbose(LoggerTag.Provider, "purchase history request succeeded and found: " + purchaseHistoryRecordList.size());

                    replaceSubscriptionInternal(purchase, activeSubscription, purchaseHistoryRecordList, builder);
                }
                else
                {
                    // Handle any other error codes.
                    callbacks.onProviderPurchaseFailed(
                            new PaymentError(ErrorCodes.PaymentProductNotCachedError, "Cannot find replacement products for the subscription (id: " + activeSubscription.ProductIdentifier + ") to be replaced is not a subscription product!"),
                            purchase
                    );
                }
            }
        });
    }

    /**
     * Returns the first rule that fails, or null when all pass. The checks in order are: same
     * product id, new product not a subscription, old product not a subscription, and subscription
     * updates not supported by the client.
     */
    private PaymentError getReplaceSubscriptionError(final PaymentPurchase purchase, final PaymentProduct activeSubscription)
    {
        if (purchase.Product.ProductIdentifier.equals(activeSubscription.ProductIdentifier))
        {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError, "The replacement product cannot have the same product id as from the product being purchased!");
        }

        if (purchase.Product.ProductType != PaymentProductType.Subscription)
        {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError, "The replacement product from the purchase is not a subscription product!");
        }

        if (activeSubscription.ProductType != PaymentProductType.Subscription)
        {
            return new PaymentError(ErrorCodes.PaymentProductInvalidError, "The product (id: " + activeSubscription.ProductIdentifier + ") to be replaced is not a subscription product!");
        }

        if (this.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            return new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError, "The feature subscriptions update is not available.");
        }

        return null;
    }

    /**
     * Takes the first history record whose SKU equals the active subscription's id and passes its
     * SKU and token as the old SKU. IMMEDIATE_WITHOUT_PRORATION makes the switch take effect at
     * once without adjusting the price.
     */
    void replaceSubscriptionInternal(PaymentPurchase purchase, PaymentProduct activeSubscription, List<PurchaseHistoryRecord> purchaseHistoryRecordList, BillingFlowParams.Builder builder)
    {
        PurchaseHistoryRecord entitledSubscription = null;
        for (PurchaseHistoryRecord purchaseRecord : purchaseHistoryRecordList)
        {
            if (activeSubscription.ProductIdentifier.equals(purchaseRecord.getSku()))
            {
                entitledSubscription = purchaseRecord;
                break;
            }
        }

        if (entitledSubscription == null)
        {
            this.callbacks.onProviderPurchaseFailed(
                    new PaymentError(ErrorCodes.PaymentProductNotCachedError, "Subscription to be replaced not found in history. Wanted: " + activeSubscription.ProductIdentifier),
                    purchase
            );
            return;
        }

        builder.setOldSku(entitledSubscription.getSku(), entitledSubscription.getPurchaseToken());
        builder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);

        this.purchaseInternal(purchase, builder);
    }

    /**
     * currentPurchase is set before the flow launches because the result of the flow is delivered
     * to onPurchasesUpdated, which reads this field. An OK direct result only means the flow
     * started, and the final outcome arrives later.
     */
    void purchaseInternal(final PaymentPurchase purchase, final BillingFlowParams.Builder builder)
    {
        this.currentPurchase = purchase;

        Logger.verbose(LoggerTag.Provider, "purchase - launching billing flow...");

        BillingResult directBillingResult = this.billingClient.launchBillingFlow(this.getMainActivity(), builder.build());

        int responseCode = directBillingResult.getResponseCode();
        Logger.verbose(LoggerTag.Provider, "purchase - direct billing result: " + responseCode);
        // If onPurchasesUpdated has already resolved and cleared the purchase, the direct result
        // is not reported a second time.
        if (this.currentPurchase != null)
        {
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                this.callbacks.onProviderPurchaseCancelled(purchase);
                this.currentPurchase = null;
            }
            // Handle any other error codes.
            else if (responseCode != BillingClient.BillingResponseCode.OK)
            {
                PaymentError error = new PaymentError(this.getErrorCode(responseCode), "Failed to purchase: " + directBillingResult.getDebugMessage());
                this.callbacks.onProviderPurchaseFailed(error, purchase);
                this.currentPurchase = null;
            }
        }
    }

    // Work-around for a purchase still running when the app comes back from the background:
    // the current purchase is looked up among the pending purchases and finished from there,
    // otherwise it is marked as cancelled.
    @Override
    public void onResume()
    {
        // With no purchase in flight, returning to the foreground needs no action.
        if (this.currentPurchase == null)
        {
            return;
        }

        Logger.debug(LoggerTag.Provider, "onResume - Internal work-around: The user sent the app to the background after finishing the purchase.");

        // Both pending passes finish inside requestPendingPurchasesInternal, so the shared request
        // object can be reset and given these callbacks here.
        this.pendingPurchasesRequest.reset();
        this.pendingPurchasesRequest.setCallbacks(new PendingPurchasesRequest.IPendingPurchasesRequestCallbacks()
        {
            @Override
            public void success(final List<Purchase> pendingPurchases)
            {
                // synthesize the purchase event
                for (Purchase pendingPurchase : pendingPurchases)
                {
                    // The first pending purchase whose SKU matches the current purchase is fed
                    // through the normal update path as an OK result. If none matches, the
                    // purchase is reported as cancelled.
                    if (currentPurchase.getProductIdentifier().equals(pendingPurchase.getSku()))
                    {
                        fallbackPurchasesUpdated(Arrays.asList(pendingPurchase));
                        return;
                    }
                }

                markCurrentPurchaseAsCancelled();
            }

            @Override
            public void failed(final PaymentError error) { /* purchase stays pending */ }
        });
        // The lookup covers in-app purchases and then subscriptions before success or failure
        // runs.
        this.requestPendingPurchasesInternal(BillingClient.SkuType.INAPP);
    }

    /**
     * Synthesizes a USER_CANCELED result so onPurchasesUpdated reports a cancellation for
     * currentPurchase and clears it.
     */
    private void markCurrentPurchaseAsCancelled()
    {
        BillingResult.Builder fallbackResult = BillingResult.newBuilder();
        fallbackResult.setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED);
        fallbackResult.setDebugMessage("Purchase marked as cancelled when coming from the background");

        this.onPurchasesUpdated(fallbackResult.build(), null);
    }

    /**
     * Synthesizes an OK result so the recovered purchase goes through the same matching and state
     * checks as a live update.
     */
    private void fallbackPurchasesUpdated(final @NonNull List<Purchase> purchases)
    {
        BillingResult.Builder fallbackResult = BillingResult.newBuilder();
        fallbackResult.setResponseCode(BillingClient.BillingResponseCode.OK);
        this.onPurchasesUpdated(fallbackResult.build(), purchases);
    }

    /**
     * A non-OK result ends the current purchase as cancelled or failed. An OK result with no
     * purchases is a failure. Otherwise the first purchase whose SKU matches currentPurchase
     * decides the outcome. Updates that arrive while no purchase is in flight are only logged.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        int responseCode = billingResult.getResponseCode();

        Logger.debug(LoggerTag.Provider, "onPurchasesUpdated - Billing result: " + responseCode);

        // Purchase not successful
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            if (this.currentPurchase != null)
            {
                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                {
                    this.callbacks.onProviderPurchaseCancelled(this.currentPurchase);
                }
                else
                {
                    PaymentError error = new PaymentError(this.getErrorCode(responseCode), "Failed to purchase: " + billingResult.getDebugMessage() + "; Response code: " + responseCode);
                    this.callbacks.onProviderPurchaseFailed(error, this.currentPurchase);
                }
                this.currentPurchase = null;
            }
            else
            {
                Logger.warning(LoggerTag.Provider, "onPurchasesUpdated - not ok but no current purchase " + responseCode);
            }

            return;
        }

        // Here the code was OK, so a missing or empty list means the store reported success
        // without naming a purchase.
        if (purchases == null || purchases.size() == 0)
        {
            if (this.currentPurchase != null)
            {
                this.callbacks.onProviderPurchaseFailed(
                        new PaymentError(ErrorCodes.PaymentProductInvalidError, "Purchase call succeeded but no purchase found for purchase"),
                        this.currentPurchase
                );
                this.currentPurchase = null;
            }
            else
            {
                Logger.warning(LoggerTag.Provider, "onPurchasesUpdated - ok but no purchases or current purchases available");
            }

            return;
        }

        Logger.verbose(LoggerTag.Provider, "onPurchasesUpdated - purchase found amount: " + purchases.size());

        // Gathers the SKUs that do not match the current purchase for the final error message, for
        // example "skuA,skuB,".
        StringBuilder nonMatchingSkus = new StringBuilder();
        for (Purchase purchase : purchases)
        {
            Logger.verbose(LoggerTag.Provider, "onPurchasesUpdated - resolving purchase for: " + purchase.toString());

            String receivedSku = purchase.getSku();

            // With no current purchase every entry counts as non-matching, so the loop only
            // collects SKUs and nothing is reported.
            boolean currentPurchaseMatching = this.currentPurchase != null && receivedSku.equals(this.currentPurchase.getProductIdentifier());
            if (!currentPurchaseMatching)
            {
                // log all non matching received sku for debugging
                nonMatchingSkus.append(receivedSku);
                nonMatchingSkus.append(",");
                continue;
            }

            Logger.verbose(LoggerTag.Provider, "onPurchasesUpdated - resolving the current purchase");
            // Only the PURCHASED state counts as success. Any other state is reported as a failure
            // with ItemNotOwned.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                Logger.verbose(LoggerTag.Provider, "onPurchasesUpdated - current purchase state: PURCHASED");

                // The receipt and the raw JSON are stored on the purchase object itself, where
                // consume and createReceiptPayloadJson later read them.
                this.currentPurchase.ProviderReceipt = new ProviderReceipt(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSignature());
                this.currentPurchase.ProviderPurchaseData = purchase.getOriginalJson();

                this.callbacks.onProviderPurchaseSuccess(this.currentPurchase);
            }
            else
            {
                // Purchase is not in the purchased state
                this.callbacks.onProviderPurchaseFailed(
                        new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, "Purchase found but in wrong state: " + purchase.getPurchaseState()),
                        this.currentPurchase
                );
            }

            // Only the first matching entry is resolved, and any entries after it are ignored.
            this.currentPurchase = null;

            // current purchase processed no need for further logic
            return;
        }

        // Process the input non current purchase mismatch issue
        if (this.currentPurchase != null)
        {
            // Reached only when no entry matched the purchase in flight. That purchase fails, and
            // the message lists the SKUs that did arrive.
            this.callbacks.onProviderPurchaseFailed(
                    new PaymentError(ErrorCodes.PaymentProductInvalidError, "The purchases being finalised (" + nonMatchingSkus.toString() + ") don't match with the one started."),
                    this.currentPurchase
            );
            this.currentPurchase = null;
        }
    }

    /**
     * Checks subscription support, then the receipt, then the SKU cache, reporting the first
     * failure. Subscriptions are acknowledged and all other purchases are consumed. Both results
     * go through handleConsumeResponse.
     */
    @Override
    public void consume(final PaymentPurchase purchase)
    {
        Logger.debug(LoggerTag.Provider, "consuming: " + purchase.toString());

        boolean isSubscription = purchase.isSubscription();
        if (isSubscription && !this.isSubscriptionsSupported())
        {
            this.callbacks.onProviderPurchaseConsumeFailed(
                    new PaymentError(ErrorCodes.PaymentProviderFeatureNotSupportedError,
                                     "A subscriptions product was requested to be bought but subscriptions as a feature is not available."),
                    purchase
            );
            return;
        }

        if (!purchase.isReceiptValid(true, true))
        {
            this.callbacks.onProviderPurchaseConsumeFailed(
                    new PaymentError(ErrorCodes.PaymentProviderItemNotOwnedError, "this item was never purchased"),
                    purchase
            );
            return;
        }

        String productIdentifier = purchase.getProductIdentifier();
        if (!this.skuReceivedCache.containsKey(productIdentifier))
        {
            this.callbacks.onProviderPurchaseConsumeFailed(
                    new PaymentError(ErrorCodes.PaymentProductNotCachedError, "Product not found. Have you requested this product yet?"),
                    purchase
            );
            return;
        }

        // Only this one consume is tracked. The response handlers resolve whichever purchase this
        // field holds, and they do not match responses by token.
        this.currentConsume = purchase;
        final String token = purchase.ProviderReceipt.Token;
        if (isSubscription)
        {
            this.acknowledgePurchase(token);
        }
        else
        {
            this.consumePurchase(token);
        }
    }

    /**
     * Subscriptions are acknowledged rather than consumed, so the user keeps owning them. The
     * response arrives in onAcknowledgePurchaseResponse.
     */
    void acknowledgePurchase(final String purchaseToken)
    {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                                                    .setPurchaseToken(purchaseToken)
                                                                    .build();
        this.billingClient.acknowledgePurchase(params, this);
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
    {
        this.handleConsumeResponse(billingResult);
    }

    /**
     * Consuming an in-app purchase lets the same product be bought again. The response arrives in
     * onConsumeResponse.
     */
    void consumePurchase(final String purchaseToken)
    {
        ConsumeParams params = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchaseToken)
                                            .build();

        this.billingClient.consumeAsync(params, this);
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
    {
        this.handleConsumeResponse(billingResult);
    }

    void handleConsumeResponse(@NonNull BillingResult billingResult)
    {
        // A response with no tracked consume is only logged, so it produces no callback.
        if (this.currentConsume == null)
        {
            Logger.warning(LoggerTag.Provider, "silently not consuming since current purchase is null");
            return;
        }

        // Cleared before the callbacks, which may start the next consume.
        final PaymentPurchase consumed = this.currentConsume;
        this.currentConsume = null;
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            this.callbacks.onProviderPurchaseConsumeSuccess(consumed);
        }
        else
        {
            PaymentError error = new PaymentError(this.getErrorCode(responseCode), "Failed consume purchase: " + billingResult.getDebugMessage());
            this.callbacks.onProviderPurchaseConsumeFailed(error, consumed);
        }
    }

    /**
     * Groups native billing codes into the app's error codes. For example, SERVICE_TIMEOUT and
     * BILLING_UNAVAILABLE both become PaymentStoreNotReachableError, and any code not listed
     * becomes PaymentUnknownError.
     */
    @NonNull
    ErrorCodes getErrorCode(final int responseCode)
    {
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return ErrorCodes.PaymentStoreNotReachableError;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return ErrorCodes.PaymentProviderFeatureNotSupportedError;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return ErrorCodes.PaymentProviderUserCancelledError;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return ErrorCodes.PaymentProductUnavailableError;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                return ErrorCodes.PaymentProviderDeveloperError;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return ErrorCodes.PaymentProviderItemAlreadyOwnedError;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return ErrorCodes.PaymentProviderItemNotOwnedError;
            default:
                return ErrorCodes.PaymentUnknownError;
        }
    }

    @Override
    public String getProviderName()
    {
        // The same constant identifies this provider wherever PROVIDER_NAME is used.
        return ProviderGoogle.PROVIDER_NAME;
    }
}
