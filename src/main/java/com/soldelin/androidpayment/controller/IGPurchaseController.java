package com.soldelin.androidpayment.controller;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.AuthentificationDelegate;
import com.soldelin.androidpayment.Authentificator;
import com.soldelin.androidpayment.IGConnectorDelegate;
import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGItemDeliveryObservator;
import com.soldelin.androidpayment.IGItemDeliveryObservatorDelegate;
import com.soldelin.androidpayment.IGPayment;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.IGPaymentObservable;
import com.soldelin.androidpayment.IGPaymentQueue;
import com.soldelin.androidpayment.IGPaymentSessionTrackingId;
import com.soldelin.androidpayment.IGProductIdentifier;
import com.soldelin.androidpayment.IGProductRequest;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.IGPurchaseExecutorError;
import com.soldelin.androidpayment.IGPurchaseTransactionError;
import com.soldelin.androidpayment.IGRemoteProduct;
import com.soldelin.androidpayment.IGRestorablePayment;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.StoreInstaller;
import com.soldelin.androidpayment.network.IGConnector;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Provides an abstract interface to the payment process
 */
@Api
public class IGPurchaseController implements IGProductRequest.IGProductRequestDelegate, IGPaymentObservable.IGPaymentObserver<IGPaymentQueue.IGPaymentEvent, IGPayment>, IGConnectorDelegate, IGItemDeliveryObservatorDelegate, AuthentificationDelegate, StoreInstaller.Delegate {

    private static final String TAG = IGPurchaseController.class.getSimpleName();
    private static IGPurchaseController staticInstance;
    /**
     * Whether to wait for additional steps after purchase steps, such as tracking or purchase
     */
    private boolean waitForContinueDuringPurchaseSteps = false;
    /**
     * Whether the store is either installed/uninstalled/unknown
     */
    private InstallationStatus installationStatus = InstallationStatus.UNKNOWN;
    /**
     * Config contains all context inforamtion for the purchase
     */
    private IGPurchaseConfig purchaseConfig;

    /**
     * Generates and keeps an instance of the purchase controller until it will be destroyed.
     * Make sure to destroy the controller on application destroy.
     * @param activity product activity
     * @param cfg product configuration
     */
    @Api
    public static void registerPurchaseController(Activity activity, IGPaymentConfig cfg) {
        // cfg must not be null. It is read here before the double registration check.
        PaymentLog.v(TAG, "Register purchase controller with purchaseConfig %s and provider %s.", cfg.getPaymentBackend(), cfg.getConfigPaymentProvider());
        // Only one controller may be registered at a time. onDestroy clears it so registration can
        // happen again.
        if(staticInstance != null) {
            PaymentLog.v(TAG, "registerPurchaseController invoked twice. Cancel");
            throw new RuntimeException("The purchase controller is already registered. Its only possible to register once.");
        }
        PaymentLog.v(TAG, "Successfully created purchase controller");
        staticInstance = new IGPurchaseController(activity, cfg);
    }

    /**
     * Returns the current isntance of the purchaseController.
     * You need to make sure to invoke registerPurchaseController first.
     * @return purchse controller
     */
    @SuppressWarnings("unused")
    @Api
    public static IGPurchaseController getPurchaseController() {
        return staticInstance;
    }

    /**
     * Whether to run in mock / live mode and which MOCK mode to use
     * @return context
     */
    public IGContext getContext() {
        return getModule().getActorBuilder().getContext();
    }

    /**
     * @return the platform specific module instance
     */
    public IGPaymentModule getModule() {
        return module;
    }

    /**
     * All supported events to be notified about
     */
    @Api
    public enum IGPurchaseEvent {
        @Api
        IGPurchaseEventUnknown(0),
        @Api
        IGPurchaseEventPurchasableProductsUpdated(1),
        @Api
        IGPurchaseEventUnknownProductsFound (2),
        @Api
        IGPurchaseEventRequestingProductsFailed (3),
        @Api
        IGPurchaseEventPendingPurchasesUpdated(4),
        @Api
        IGPurchaseEventCompleted(5),
        @Api
        IGPurchaseEventFinished(6),
        @Api
        IGPurchaseEventPurchased(7),
        @Api
        IGPurchaseEventFailed(8),
        @Api
        IGPurchaseEventFailedAsRestorable(9),
        @Api
        IGPurchaseEventCancelled(10),
        @Api
        IGPurchaseEventConnectedToService(12),
        @Api
        IGPurchaseEventFailedToConnectToService(13),

        @Api
        IGPurchaseEventTracked (11),
        @Api
        IGPurchaseEventDidLostConnectivity(99),
        @Api
        IGPurchaseEventProductAlreadyInUse(98),
        @Api
        IGPurchaseEventAuthentificated(97),
        @Api
        IGPurchaseEventAutentificationFailed(96),
        @Api
        IGPurchaseEventStoreMissing(95),
        @Api
        IGPurchaseEventStoreFound(94);


        /**
         * Values do not follow declaration order: Tracked is 11 though declared after 13, and 94
         * to 99 count down. Use getVal rather than ordinal for external values.
         */
        private int val;

        /**
         * internal casting support
         */
        IGPurchaseEvent(int val) {
            this.val = val;
        }

        /**
         * Numeric value of the event
         * @return value
         */
        public int getVal() {
            return this.val;
        }
    }

    /* maintenance */
    /**
     * Whether restorable payments are processed one after another
     */
    private boolean continuePendingPurchases;
    /**
     * Purchasable products will be filled in as result of requesting products that are dynamically configured
     */
    private ArrayList<IGProduct> purchasableProducts;
    /**
     * Local products of the last product request
     */
    private ArrayList<IGLocalProduct> localProducts;
    /**
     * payment queue to store
     */
    private IGPaymentQueue paymentQueue;
    /**
     * payment module per platform
     */
    private IGPaymentModule module;
    /**
     * Whether a product request is waiting for its answer
     */
    private boolean productsRequested;
    /**
     * The current payment in progress
     */
    private IGPayment currentPayment;
    /**
     * Seconds to wait for the premium currency after a purchase before failing it.
     */
    private double receivePremiumTimeout;
    /**
     * Timer needed for not waiting forever for a fully processed purchase
     */
    private Timer timerPremiumCurrencyReceived;
    /**
     * Event broadcast before Completed when the current payment finishes. Unknown means none.
     */
    private IGPurchaseEvent notifyEvent;
    /**
     * Observers registered for purchase events
     */
    private IGPaymentObservable<IGPurchaseEvent, Object> paymentObservables;
    /**
     * An observer used to track all required action to finalize the purchase process
     */
    private IGItemDeliveryObservator itemDeliveryObservator;

    /**
     * Whether a purchase controller is registered
     * @return true if registered
     */
    @Api
    public static boolean isRegistered(){
        return staticInstance != null;
    }

    /**
     * Building a controller directly does not register it, so getPurchaseController and
     * isRegistered do not see it.
     */
    @Api
    public IGPurchaseController(Activity context, IGPaymentConfig cfg) {
        this(IGPaymentModule.getModule(context, cfg));
        PaymentLog.v(TAG, "ctr with activity and config");
    }

    protected IGPurchaseController(IGPaymentModule module) {
        super();

        PaymentLog.v(TAG, "ctr with payment module");
        // define all basic feature set of the purchase controller here
        this.continuePendingPurchases = false;
        this.productsRequested= false;
        // In seconds, converted to milliseconds in startWaitingForCrowns.
        this.receivePremiumTimeout = 10;
        // Unknown means no extra event is broadcast when the payment finishes.
        this.notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;

        this.module = module;
        this.paymentObservables = new IGPaymentObservable<>();
    }

    /* configuration */

    /**
     * set run mode
     * @param mode mode
     */
    @SuppressWarnings("unused")
    @Api
    public void setMode(int mode) {
        PaymentLog.v(TAG, "set mode %s", String.valueOf(mode));
        getContext().setMode(mode);
    }

    /**
     * Set mock mode game
     * @param game name of the game
     */
    @SuppressWarnings("unused")
    @Api
    public void setMockGame(String game){
        PaymentLog.v(TAG, "set mock game %s", game);
        getContext().setMockGame(game);
    }

    @SuppressWarnings("unused")
    @Api
    public void checkInstallation() {
        // A new installer is built on every call. The result arrives through
        // onCheckInstallationSucceed or onCheckInstallationFailed.
        StoreInstaller store = module.getActorBuilder().buildStoreInstaller(this);
        store.checkInstallation();
    }

    @SuppressWarnings("unused")
    @Api
    public void install() {
        PaymentLog.v(TAG, "install");
        StoreInstaller store = module.getActorBuilder().buildStoreInstaller(this);
        store.install();
    }

    @SuppressWarnings("unused")
    @Api
    public InstallationStatus getInstallationStatus() {
        return this.installationStatus;
    }

    @Override
    public void onCheckInstallationSucceed(boolean success) {
        PaymentLog.v(TAG, "on installation succeed %s", String.valueOf(success));
        if( success ) {
            this.installationStatus = InstallationStatus.INSTALLED;
            broadCastEvent(IGPurchaseEvent.IGPurchaseEventStoreFound);
        } else  {
            this.installationStatus = InstallationStatus.UNINSTALLED;
            broadCastEvent(IGPurchaseEvent.IGPurchaseEventStoreMissing);
        }
    }

    @Override
    public void onCheckInstallationFailed() {
        PaymentLog.v(TAG, "on installation failed rasied as unknown event");
        // installationStatus is left unchanged, so it keeps its previous value.
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventUnknown, "on check installation failed in IGPurchaseController");
    }

    @SuppressWarnings("unused")
    @Api
    public void authentificate() {
        PaymentLog.v(TAG, "authenticate");
        Authentificator auth = module.getActorBuilder().buildAuthentificator(this);
        auth.authenticate();
    }

    @Override
    public void didAuthentificate(Authentificator manager) {
        PaymentLog.v(TAG, "did authenticate");
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventAuthentificated);
    }

    @Override
    public void didFailedAuthentification(Authentificator manager, String message) {
        PaymentLog.v(TAG, "did failed authentication");
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventAutentificationFailed);
    }

    @SuppressWarnings("unused")
    @Api
    public void connect() {
        PaymentLog.v(TAG, "connect");
        IGConnector connector = module.getActorBuilder().buildConnector(this);
        connector.connect();
    }

    @Override
    public void paymentConnectorDidConnect(IGConnector connector) {
        PaymentLog.v(TAG, "payment connector did connect");
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventConnectedToService);
    }

    @Override
    public void paymentConnectorDidFailed(IGConnector connector, String message) {
        PaymentLog.v(TAG, "payment connector did failed");
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventFailedToConnectToService, "failed to connect to service " + message);
    }

    @Override
    public void paymentConnectorLostConnection(IGConnector connector) {
        PaymentLog.v(TAG, "payment connector lost connection");
        IGPurchaseExecutor purchaseExecutor = this.getModule().getActorBuilder().getPurchaseExecutor();
        // A purchase still running is cancelled before DidLostConnectivity is broadcast.
        if(purchaseExecutor!= null && purchaseExecutor.isPurchaseInProgress()){
            purchaseExecutor.cancelPurchase();
        }
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventDidLostConnectivity);
    }

    /**
     * add target to event observables
     */
    @SuppressWarnings("unused")
    public void addTarget(IGPaymentObservable.IGPaymentObserver observer, IGPurchaseEvent event) {
        PaymentLog.v(TAG, "add target to observables");
        paymentObservables.addTarget(observer, event);
    }

    /**
     * remove from event observables
     */
    @SuppressWarnings("unused")
    public void removeTarget(IGPaymentObservable.IGPaymentObserver observer, IGPurchaseEvent event) {
        PaymentLog.v(TAG, "remove target from observables");
        paymentObservables.removeTarget(observer, event);
    }

    /**
     * Check if event is valid
     * @param event event
     * @return true or false depending on if event defined in events
     */
    protected boolean checkEventValid(int event) {
        PaymentLog.v(TAG, "check event valid");
        boolean valid = false;
        // Linear scan over the defined values. For example, 11 and 97 are valid, while 14 is not.
        for(IGPurchaseEvent ev : IGPurchaseEvent.values()){
            if(ev.getVal() == event){
                valid = true;
                break;
            }
        }
        return valid;
    }

    /**
     * Send event and sending params
     * @param event event
     */
    private void broadCastEvent(IGPurchaseEvent event) {
        PaymentLog.v(TAG, "broadcast event with event only %s", event);
        broadCastEvent(event, null);
    }

    /**
     * Trigger event and sending params
     * @param event event
     * @param param parame
     */
    protected void broadCastEvent(IGPurchaseEvent event, Object param) {
        PaymentLog.v(TAG, "broadcast event with parameters %s for event %s", param, event);
        paymentObservables.fireEvent(event, param);
    }

    /**
     * Requests the store products matching the given local products.
     * @param localProducts input local products
     */
    @SuppressWarnings("unused")
    public void requestPurchasableProductsForLocalProducts(ArrayList<IGLocalProduct> localProducts) {
        PaymentLog.v(TAG, "request purchasable products for local products");
        for(IGLocalProduct prod : localProducts){
            PaymentLog.v(TAG, "products request contains product with id %s", prod.getProductId());
        }
        // Must be set before the request is sent, or the delegate callbacks would discard the
        // answer.
        this.productsRequested = true;
        this.localProducts = localProducts;
        IGProductRequest productRequest = this.module.generateProductRequest();
        productRequest.setProductRequestDelegate(this);
        String[] products = new String[localProducts.size()];
        for(int i = 0; i < localProducts.size(); i++){
            IGLocalProduct prod = localProducts.get(i);
            products[i] = prod.getProductId();
        }
        productRequest.requestValidProductIds(products);
    }

    @SuppressWarnings("unused")
    @Api
    public void requestPurchasableProductsForLocalProductsByStrings(ArrayList<String> localProducts) {
        PaymentLog.v(TAG, "request purchasable products for local products by strings");
        for(String prod : localProducts){
            PaymentLog.v(TAG, "products request contains product with id %s", prod);
        }
        this.productsRequested = true;
        ArrayList<IGLocalProduct> localProds = new ArrayList<>();
        String[] products = new String[localProducts.size()];
        for(int i = 0; i < localProducts.size(); i++){
            final String prodStr = localProducts.get(i);
            products[i] = prodStr;
            IGLocalProduct prod = new IGLocalProduct() {
                @Override
                public String getProductId() {
                    return prodStr;
                }
            };
            localProds.add(prod);
        }
        this.localProducts = localProds;
        IGProductRequest productRequest = this.module.generateProductRequest();
        productRequest.setProductRequestDelegate(this);
        productRequest.requestValidProductIds(products);
    }

    /**
     * Ask the store for pending payments
     */
    @SuppressWarnings("unused")
    @Api
    public void requestPendingPurchases() {
        PaymentLog.v(TAG, "request pending purchases");
        this.getPaymentQueue().requestPendingPayments();
    }

    /**
     * Continue interrupted purchase
     */
    @SuppressWarnings("unused")
    @Api
    public void continueInterruptedPurchase() {
        PaymentLog.v(TAG, "continue interrupted purchases");
        // Only the first restorable payment is resumed. The rest follow through
        // paymentQueueDidFinish while continuePendingPurchases is set.
        if (getRestorablePayments() != null && this.getRestorablePayments().size() > 0) {
            continuePendingPurchases = true;
            IGRestorablePayment payment = this.getRestorablePayments().get(0);
            currentPayment = payment;
            this.getPaymentQueue().addPayment(payment);
        }
    }

    /**
     * Cancel interrupted purchase
     */
    @SuppressWarnings("unused")
    @Api
    public void cancelInterruptedPurchase() {
        PaymentLog.v(TAG, "cancel interrupted purchases");
        if (getRestorablePayments() != null && this.getRestorablePayments().size() > 0) {
            // Set on cancel as well, so once this payment is finished any remaining restorable
            // payments are requested again.
            continuePendingPurchases = true;
            IGRestorablePayment payment = this.getRestorablePayments().get(0);
            currentPayment = payment;
            // Reset so the finish handling adds no second Cancelled and only Completed follows.
            notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;
            this.getPaymentQueue().cancelPayment(payment);
            broadCastEvent(IGPurchaseEvent.IGPurchaseEventCancelled, payment);
            // Runs the finish handling directly instead of waiting for a queue event. If the queue
            // later reports this payment as finished, currentPayment is already null and the
            // identity check drops that report.
            paymentQueueDidFinish(payment);
        }
    }

    @SuppressWarnings("unused")
    @Api
    public void completeFailedPurchase() {
        PaymentLog.v(TAG, "complete failed purchase; NOT SUPPORTED");
    }

    /**
     * Generates payment tracking id to be used for the current purchase process.
     * @return tracking id
     */
    @Api
    public String getPaymentSessionTrackingId(IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "get payment session tracking id from config");
        return IGPaymentSessionTrackingId.GetPaymentSessionTrackingId(cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product 01");
        purchaseProduct(product, developpayload,
                getPaymentSessionTrackingId(cfg),
                cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param sessionTrackingId tracking session id
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, IGPurchaseConfig cfg,
                                String userAgent, String externalTrackingId, String sessionTrackingId) {
        PaymentLog.v(TAG, "purchase product 02");
        // A null or empty tracking ID is replaced by a freshly generated one.
        if (sessionTrackingId == null || sessionTrackingId.equals("")) {
            PaymentLog.v(TAG, "payment session tracking id not provided with the purchase, generating now. Normally it should be asked for from the unity side and provided with the purchase");
                    sessionTrackingId= this.getPaymentSessionTrackingId(cfg);
        }
        // Reorders the arguments into the (sessionTrackingId, userAgent, externalTrackingId, cfg)
        // overload.
        purchaseProduct(product, developpayload,
                sessionTrackingId,
                userAgent, externalTrackingId, cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param sessionTrackingId tracking session id
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, String sessionTrackingId, IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product 03");
        purchaseProduct(product, developpayload, sessionTrackingId, null, null, cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param sessionTrackingId tracking session id
     * @param userAgent user agent
     * @param externalTrackingId tracking id external
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, String sessionTrackingId, String userAgent, String externalTrackingId, IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product 04");
        purchaseProduct(product, developpayload, sessionTrackingId, userAgent, externalTrackingId,
                null, null,
                cfg);
    }

    /**
     * Make a purchase of product
     * @param product product
     * @param developpayload dev payload
     * @param sessionTrackingId session tracker
     * @param userAgent agent
     * @param externalTrackingId tracker id
     * @param oneTimeBonusApplicable one time bonus
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, String sessionTrackingId, String userAgent, String externalTrackingId, Boolean oneTimeBonusApplicable, IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product 05");
        purchaseProduct(product, developpayload, sessionTrackingId, userAgent, externalTrackingId,
                null, null,
                oneTimeBonusApplicable, cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param sessionTrackingId tracking session id
     * @param userAgent user agent
     * @param externalTrackingId tracking id external
     * @param bonusPercent pct bonus
     * @param bonusAbsolute abs bonus
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, String sessionTrackingId,
                                String userAgent, String externalTrackingId,
                                Integer bonusPercent, Integer bonusAbsolute,
                                IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product 06");
        purchaseProduct(product, developpayload, sessionTrackingId, userAgent, externalTrackingId,
                bonusPercent, bonusAbsolute, null, cfg);
    }

    /**
     * Make a purchase of product
     * @param product product purcchase
     * @param developpayload developer payload
     * @param sessionTrackingId tracking session id
     * @param userAgent user agent
     * @param externalTrackingId tracking id external
     * @param bonusPercent pct bonus
     * @param bonusAbsolute abs bonus
     * @param oneTimeBonusApplicable mark bonus as one time bonus
     * @param cfg config
     */
    @Api
    public void purchaseProduct(IGProduct product, String developpayload, String sessionTrackingId,
                                String userAgent, String externalTrackingId,
                                Integer bonusPercent, Integer bonusAbsolute,
                                Boolean oneTimeBonusApplicable,
                                IGPurchaseConfig cfg) {
        PaymentLog.v(TAG, "purchase product main");
        // An empty payload is treated the same as none.
        if (developpayload != null && developpayload.isEmpty())
            developpayload = null;

        if (cfg != null) {
            this.purchaseConfig = cfg;
            PaymentLog.v(TAG, "Purchase config updated to market %s, world %s, player %s", this.purchaseConfig.getMarket(), this.purchaseConfig.getWorld(), String.valueOf(this.purchaseConfig.getPlayerId()));
        }

        // A null cfg reuses the config of the previous purchase, so only the first purchase must
        // supply one.
        if (purchaseConfig == null) {
            throw new IllegalArgumentException("No config given to purchaseController");
        }
        // Only one payment runs at a time. currentPayment is cleared only in
        // paymentQueueDidFinish.
        if (currentPayment != null) {
            throw new IllegalStateException("There is a payment still in progress. Please prevent the user from further purchases");
        }
        // Purchases are refused while the queue holds pending payments. Resolve them first with
        // continueInterruptedPurchase or cancelInterruptedPurchase.
        if (!getRestorablePayments().isEmpty()) {
            throw new IllegalStateException("You'll need to process pending purchases with continue or cancel payment first");
        }
        IGProductIdentifier productID = new IGProductIdentifier(product.getProduct().getProductId());

        currentPayment = new IGPayment(
                productID,
                developpayload,
                sessionTrackingId,
                userAgent,
                this.purchaseConfig.getMarket(),
                this.purchaseConfig.getWorld(),
                this.purchaseConfig.getPlayerId().intValue(),
                product.getProduct().getExpectedPriceInCents(),
                product.getProduct().getCurrencyCode(),
                bonusPercent,
                bonusAbsolute,
                oneTimeBonusApplicable,
                externalTrackingId);

        // Reset so an event left over from an earlier payment is not broadcast when this one
        // finishes.
        this.notifyEvent = IGPurchaseEvent.IGPurchaseEventUnknown;
        this.getPaymentQueue().addPayment(currentPayment);
    }

    /**
     * Observe purchase delivery
     * @param payment payment
     */
    @SuppressWarnings("unused")
    @Api
    public void observeCoinsDelivery(IGPayment payment) {
        PaymentLog.v(TAG, "observe coins delivery");
        // Each call replaces the stored observator, so the timeout cancels only the most recently
        // started observation.
        itemDeliveryObservator = this.getModule().getActorBuilder().buildItemDeliveryObservator(this);
        try {
            itemDeliveryObservator.observe(payment);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            PaymentLog.v(TAG, "Failed to observe the payment status change due to: %s", e.toString());
        } catch (InterruptedException e) {
            e.printStackTrace();
            PaymentLog.v(TAG, "Failed to observe the payment status change due to: %s", e.toString());
        }
    }

    @Override
    public void onItemDelivered(IGItemDeliveryObservator observator, IGPayment payment) {
        PaymentLog.v(TAG, "on item delivered %s", payment);
        // Matched against currentPayment, not against the payment passed in, so a delivery for
        // another payment finishes nothing.
        didReceivePremiumCurrencyForProductWithExternalProductIdentifier(
                this.externalProductIdentifierForPayment(payment)
        );
    }

    /**
     * Did receive premium
     * @param productID productAppIDIncludingSuffix
     */
    @SuppressWarnings("unused")
    @Api
    public void didReceivePremiumCurrencyForProductWithExternalProductIdentifier(
            String productID
    ) {
        PaymentLog.v(TAG, "did receive premium for product with external product identifier %s", productID);
        Boolean match = false;
        String extProdID = externalProductIdentifierForPayment(currentPayment);
        PaymentLog.v(TAG, "current payment external product identifier: %s; external product identifier: %s", extProdID, productID);
        // A prefix match, so a caller may pass the identifier with or without its suffix and still
        // match the current payment. This needs a current payment: with currentPayment null,
        // reading its identifier fails before any match.
        if (extProdID.startsWith(productID)) {
            match = true;
        }
        if (match) {
            if (timerPremiumCurrencyReceived != null) {
                // Stops the pending timeout so it cannot later finish the same payment a second
                // time as Failed.
                timerPremiumCurrencyReceived.cancel();
            }
            try {
                // Set before finishing so that when the queue reports this payment as finished,
                // paymentQueueDidFinish broadcasts Finished ahead of Completed.
                this.notifyEvent = IGPurchaseEvent.IGPurchaseEventFinished;
                this.getPaymentQueue().finishPayment(currentPayment);
            } catch (Exception e) {
                e.printStackTrace();
                PaymentLog.v(TAG, "Failed to finish payment due to: %s", e.toString());
            }
        }
    }

    /**
     * Get currnet payment external product ID
     * @param payment payment
     * @return external constructed product identifier
     */
    @Api
    public String externalProductIdentifierForPayment(IGPayment payment) {
        PaymentLog.v(TAG, "external product identifier for payment %s", payment);
        return payment.getPaymentSession().getProductIdentifier().toStringIncludingSuffix();
    }

    /**
     * Avtivity result handler
     * @param requestCode req code
     * @param resultCode res code
     * @param data data
     * @return whether handeld successfully
     */
    @SuppressWarnings("unused")
    @Api
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return this.module.handleActivityResult(requestCode, resultCode, data);
    }

    /* request products delegate methods */
    @Override
    public void productRequestDidRetrieveValidProducts(IGRemoteProduct[] products) {
        // Answers that arrive while no request is outstanding are dropped. If a second request
        // starts before the first answers, the first answer clears the flag and is matched against
        // the newer localProducts, and the second answer is dropped.
        if (!productsRequested) {
            return;
        }
        PaymentLog.v(TAG, "product request did retrieve valid products with a count of %s", products.length);
        productsRequested = false;
        ArrayList<IGProduct> tmpProds = new ArrayList<>();
        ArrayList<IGLocalProduct> validLocalProds = new ArrayList<>();

        for (IGRemoteProduct prod : products) {
            PaymentLog.v(TAG, "received  product %s", prod.getProductId());
            // Remote products with no matching local product are skipped. If local IDs repeat, the
            // first matching entry wins.
            IGLocalProduct localProd = this.localProductForProductIdentifier(prod.getProductId());
            if (localProd != null) {
                PaymentLog.v(TAG, "received  local product %s", localProd.getProductId());
                IGProduct comProd = new IGProduct(localProd, prod);
                tmpProds.add(comProd);
                validLocalProds.add(localProd);
            }
        }
        this.purchasableProducts = tmpProds;
        // Broadcast even when no product matched, and always before UnknownProductsFound.
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventPurchasableProductsUpdated, this.purchasableProducts);

        // Find invalid local products
        ArrayList<IGLocalProduct> invalidLocalProds = new ArrayList<>();
        invalidLocalProds.addAll(localProducts);
        // validLocalProds holds the very instances taken from localProducts, so removeAll leaves
        // exactly the local products the store did not return.
        invalidLocalProds.removeAll(validLocalProds);
        if (invalidLocalProds.size() > 0) {
            PaymentLog.v(TAG, "received invalid products with a count of %s", invalidLocalProds.size());
            for (IGLocalProduct prod : invalidLocalProds) {
                PaymentLog.v(TAG, "received invalid product %s", prod);
            }
            broadCastEvent(IGPurchaseEvent.IGPurchaseEventUnknownProductsFound,
                    invalidLocalProds);
        }
    }

    /**
     * Identify local products based on productIdentifier
     * @param productIdentifier product identifier
     * @return LocalProduct
     */
    @SuppressWarnings("unused")
    @Api
    private IGLocalProduct localProductForProductIdentifier(String productIdentifier) {
        PaymentLog.v(TAG, "local product for product identifier %s", productIdentifier);
        // Requires localProducts to be set by one of the request methods first.
        for (IGLocalProduct prod : localProducts) {
            if (productIdentifier.equals(prod.getProductId())) {
                return prod;
            }
        }
        return null;
    }

    @Override
    public void productRequestDidFailWithError(String error) {
        if (!productsRequested) {
            return;
        }
        PaymentLog.v(TAG, "product request did fail with error %s", error);
        productsRequested = false;
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventRequestingProductsFailed, error);
    }

    /* purchase delegate methods */
    @Override
    public void fireEvent(IGPaymentQueue.IGPaymentEvent event, IGPayment param) {
        PaymentLog.v(TAG, "fire event: %s for payment %s", event.getClass().getSimpleName(), param);
        switch (event) {
            case IGPaymentEventPurchased:
                paymentQueueDidPurchase(param);
                break;
            case IGPaymentEventFailed:
                paymentQueueDidFailed(param);
                break;
            case IGPaymentEventFinished:
                paymentQueueDidFinish(param);
                break;
            case IGPaymentQueuePendingPaymentsFound:
                paymentQueueDidFoundPendingPurchases();
                break;
            case IGPaymentEventTracked:
                paymentQueueDidTrackPayment(param);
                break;
            default:
                break;
        }
    }

    /**
     * Continue current purchase step
     */
    @SuppressWarnings("unused")
    @Api
    public void continueCurrentPurchaseStep() {
        PaymentLog.v(TAG, "continue current purchase step");
        // Passes currentPayment as it is, which may be null when no purchase is running.
        this.getPaymentQueue().continuePayment(currentPayment);
    }

    /**
     * Purchase done, wait for the premium currency
     * @param param param
     */
    private void paymentQueueDidPurchase(IGPayment param) {
        if (param != currentPayment) {
            return;
        }
        PaymentLog.v(TAG, "payment queue did purchase %s", param);
        startWaitingForCrowns();
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventPurchased, param);
    }

    /**
     * Something went wrong
     * @param param param
     */
    private void paymentQueueDidFailed(IGPayment param) {
        if (param != currentPayment) {
            return;
        }
        PaymentLog.v(TAG, "payment queue did Failed %s", param);
        boolean callFinish = true;
        this.notifyEvent = IGPurchaseEvent.IGPurchaseEventFailed;

        // Maps the queue error to the event broadcast when the payment finishes. The checked codes
        // exclude each other, so at most one branch applies. User cancel becomes Cancelled, an
        // already owned item becomes ProductAlreadyInUse, and validation or session request
        // failures become FailedAsRestorable. Any other error stays Failed.
        if (param.getError() != null && param.getError().getErrorCode() == IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed
                && param.getError().getFailureReason() != null && param.getError().getFailureReason().getErrorCode() == IGPurchaseExecutorError.IGPurchaseExecutorErrorUserCancelled) {
            this.notifyEvent = IGPurchaseEvent.IGPurchaseEventCancelled;
            callFinish = false;
        }

        if (param.getError() != null && param.getError().getErrorCode() == IGPurchaseTransactionError.IGPurchaseTransactionErrorPurchaseFailed
                && param.getError().getFailureReason() != null && param.getError().getFailureReason().getErrorCode() == IGPurchaseExecutorError.IGPurchaseExecutorErrorItemAlreadyOwned) {
            this.notifyEvent = IGPurchaseEvent.IGPurchaseEventProductAlreadyInUse;
            callFinish = false;
        }
        if (param.getError() != null && param.getError().getErrorCode() == IGPurchaseTransactionError.IGPurchaseTransactionErrorValidationFailed) {
            this.notifyEvent = IGPurchaseEvent.IGPurchaseEventFailedAsRestorable;
            callFinish = false;
        }
        if (param.getError() != null && param.getError().getErrorCode() == IGPaymentQueue.IGPaymentQueueError.IGPaymentQueuePaymentSessionRequestFailed) {
            this.notifyEvent = IGPurchaseEvent.IGPurchaseEventFailedAsRestorable;
            callFinish = false;
        }

        // A session creation error keeps the Failed event but, like the cases above, passes false
        // as the second argument of finishPayment.
        if (param.getError() != null && param.getError().getErrorCode() == IGPaymentQueue.IGPaymentQueueError.IGPaymentQueuePaymentSessionCreationError) {
            callFinish = false;
        }

        // An exception here is only logged. notifyEvent stays set and currentPayment is not
        // cleared, so further purchases throw until the payment finishes by another path.
        try {
            this.getPaymentQueue().finishPayment(param, callFinish);
        } catch (Exception e) {
            PaymentLog.v("purchaseController", e.toString());
        }
    }

    /**
     * Cleanup purchase
     * @param param param
     */
    private void paymentQueueDidFinish(IGPayment param) {
        // Events for payments other than the current one are ignored by reference identity,
        // including pending payments that were not picked up.
        if (param != currentPayment)
            return;
        PaymentLog.v(TAG, "payment queue did finish %s", param);
        if (this.notifyEvent != IGPurchaseEvent.IGPurchaseEventUnknown) {
            PaymentLog.v(TAG, "broadcasting event from notify event variable with event type %s", this.notifyEvent);
            broadCastEvent(this.notifyEvent, param);
        }
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventCompleted, param);
        // Cleared only after Completed is broadcast, so observers still see getCurrentPayment
        // during both events. A purchaseProduct call made from inside a Completed observer still
        // throws IllegalStateException.
        currentPayment = null;

        // Load next
        if (param instanceof IGRestorablePayment) {
            // Only this spot reads continuePendingPurchases. If more restorable payments remain,
            // it asks the queue for them again rather than adding the next one itself, and the
            // flag stays true for the next round.
            if (continuePendingPurchases &&
                    getRestorablePayments().size() > 0) {
                requestPendingPurchases();
            } else {
                continuePendingPurchases = false;
            }
        }
    }

    /**
     * Inform about pending purchase
     */
    private void paymentQueueDidFoundPendingPurchases() {
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventPendingPurchasesUpdated, getRestorablePayments());
    }

    /**
     * Track event tracking completion passing event processing
     * @param param param
     */
    private void paymentQueueDidTrackPayment(IGPayment param) {
        PaymentLog.v(TAG, "payment queue did track payment %s", param);
        broadCastEvent(IGPurchaseEvent.IGPurchaseEventTracked, param);

        // Continue automatically unless the caller continues the steps itself
        if (!isWaitForContinueDuringPurchaseSteps())
            continueCurrentPurchaseStep();
    }

    /**
     * Starts the timeout for receiving the premium currency
     */
    private void startWaitingForCrowns() {
        PaymentLog.v(TAG, "start waiting for crowns");
        // The cast binds to receivePremiumTimeout before the multiply, so fractional seconds are
        // dropped before converting to milliseconds. For example, 10 gives 10000 ms, 2.5 gives
        // 2000 ms and 0.9 gives 0 ms. Timer.schedule rejects a negative delay, so a negative
        // timeout throws here.
        long timeoutMS = (long) receivePremiumTimeout * 1000;
        // Only one timeout is active at a time, and a new purchase step restarts it.
        if (timerPremiumCurrencyReceived != null)
            timerPremiumCurrencyReceived.cancel();
        timerPremiumCurrencyReceived = new Timer();
        timerPremiumCurrencyReceived.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the caller's, so the timeout handling and
                // its broadcasts happen off the thread that started the purchase.
                waitingForCrownsDidTimeout();
            }
        }, timeoutMS);
    }

    /**
     * Timeout
     */
    private void waitingForCrownsDidTimeout() {
        PaymentLog.v(TAG, "waiting for crowns did timeout");
        try {
            // Observation is stopped first so a late delivery cannot finish the payment after it
            // was failed here.
            if (itemDeliveryObservator != null) {
                itemDeliveryObservator.cancel();
            }
            this.notifyEvent = IGPurchaseEvent.IGPurchaseEventFailed;
            // If the payment already finished, currentPayment is null. The resulting exception is
            // caught and only logged.
            this.getPaymentQueue().finishPayment(currentPayment);
        } catch (Exception e) {
            PaymentLog.v(TAG, "Finish payment timeout");
        }
    }

    /* activity life cycling */
    @SuppressWarnings("unused")
    @Api
    public void onPause() {
        if (this.module != null)
            this.module.onPause();
    }

    /**
     * Resume actions
     * @param context activity
     */
    @SuppressWarnings("unused")
    @Api
    public void onResume(Activity context) {
        PaymentLog.v(TAG, "on resume");
        if (this.module != null)
            this.module.onResume(context);
    }

    /**
     * Cleanup
     */
    @SuppressWarnings("unused")
    @Api
    public void onDestroy() {
        if (this.module != null)
            this.module.onDestroy();
        // Only the static reference is cleared. This instance keeps its fields, and
        // registerPurchaseController may be called again.
        staticInstance = null;
    }

    /* properties */

    /**
     * Getter for the store listener
     * @return paymentQueue
     */
    protected IGPaymentQueue getPaymentQueue() {
        PaymentLog.v(TAG, "get payment queue");
        // Created on first use and subscribed once to the five queue events handled in fireEvent.
        // Any call that touches the queue triggers this, and queue events outside these five never
        // reach this controller.
        if (this.paymentQueue == null) {
            this.paymentQueue = this.module.getPaymentQueue();
            this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventFinished);
            this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventPurchased);
            this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventFailed);
            this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentQueuePendingPaymentsFound);
            this.paymentQueue.addTarget(this, IGPaymentQueue.IGPaymentEvent.IGPaymentEventTracked);
        }
        return paymentQueue;
    }

    /**
     * Get list of all restorable payments
     * @return restorable payments
     */
    @SuppressWarnings("unused")
    @Api
    public List<IGRestorablePayment> getRestorablePayments() {
        PaymentLog.v(TAG, "get restorable/pending payments");
        return this.getPaymentQueue().getPendingPayments();
    }

    /**
     * Get waiting
     * @return boolean
     */
    @SuppressWarnings("unused")
    @Api
    public boolean isWaitForContinueDuringPurchaseSteps() {
        return waitForContinueDuringPurchaseSteps;
    }

    /**
     * Set waiting
     * @param waitForContinueDuringPurchaseSteps waiting
     */
    @SuppressWarnings("unused")
    @Api
    public void setWaitForContinueDuringPurchaseSteps(boolean waitForContinueDuringPurchaseSteps) {
        this.waitForContinueDuringPurchaseSteps = waitForContinueDuringPurchaseSteps;
    }

    /**
     * Purchasable products of the last product request
     * @return array of purchasable products
     */
    @SuppressWarnings("unused")
    @Api
    public ArrayList<IGProduct> getPurchasableProducts() {
        return purchasableProducts;
    }

    /**
     * Local products for remote service
     * @return local products
     */
    @SuppressWarnings("unused")
    @Api
    public ArrayList<IGLocalProduct> getLocalProducts() {
        return localProducts;
    }

    /**
     * Get current payment
     * @return current payment
     */
    @SuppressWarnings("unused")
    @Api
    public IGPayment getCurrentPayment() {
        return currentPayment;
    }

    /**
     * Timer getter
     * @return time
     */
    @SuppressWarnings("unused")
    @Api
    public double getReceivePremiumTimeout() {
        return receivePremiumTimeout;
    }

    /**
     * Timer setter
     * @param premiumTimeout time
     */
    @SuppressWarnings("unused")
    @Api
    public void setReceivePremiumTimeout(double premiumTimeout) {
        receivePremiumTimeout = premiumTimeout;
    }

    /**
     * Has payment needs to be confirmed/completed
     * @return whether it has not approveied payments
     */
    @SuppressWarnings("unused")
    @Api
    public boolean hasInterruptedPurchase() {
        // Asks the payment queue on every call, which also creates and subscribes the queue on
        // first use.
        return getRestorablePayments().size() > 0;
    }

    /**
     * Single purchase just returns the first purchase that wasn't finished yet.
     * @return current payment
     */
    @SuppressWarnings("unused")
    @Api
    public IGPayment getCurrentInterruptedPurchase() {
        PaymentLog.v(TAG, "get current interrupted purchases");
        if (getRestorablePayments().size() > 0) {
            PaymentLog.v(TAG, "found %s interrupted purchases", String.valueOf(getRestorablePayments().size()));
            // The same first entry that continueInterruptedPurchase and cancelInterruptedPurchase
            // act on.
            return getRestorablePayments().get(0);
        }
        return null;
    }

    @SuppressWarnings("unused")
    @Api
    public boolean isConnected() {
        return getModule().getActorBuilder().isConnected();
    }


}
