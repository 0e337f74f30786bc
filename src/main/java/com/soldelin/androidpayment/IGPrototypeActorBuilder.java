/*
 * Builds each payment actor by copying a prototype instance held in a field, passing in the stored
 * payment config, activity, or the context from getContext. A subclass supplies getContext and
 * setDefaultConfiguration, and setup stores the config and activity before calling
 * setDefaultConfiguration. The connector is built once and then reused. The latest authentificator
 * and purchase executor are kept so their getters can return them. buildPurchaseTransaction hands
 * this builder to the transaction, which then calls back into buildPurchaseExecutor and
 * buildPurchaseValidator. buildPurchaseExecutor in turn calls buildPurchaseConfirmator, so one
 * builder produces every actor of a purchase.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.network.IGConnector;

public abstract class IGPrototypeActorBuilder<O extends IGContext> implements IGPaymentActorBuilder
{
    private final String TAG = IGPrototypeActorBuilder.class.getSimpleName();

    /**
     * Read at each build call rather than captured by earlier copies, so setup with a new config
     * affects only actors built afterwards.
     */
    private IGPaymentConfig paymentConfig;

    /**
     * Each prototype field is only a template: its build method calls createCopyWith on it. The
     * field must therefore be set through its setter, or by setDefaultConfiguration, before that
     * build method runs, or the call throws NullPointerException.
     */
    private IGPaymentSessionCreator sessionCreatorPrototype;

    private IGPurchaseConfirmator purchaseConfirmatorPrototype;

    private IGPurchaseValidator purchaseValidatorPrototype;

    private IGPurchaseExecutor purchaseExecutorPrototype;

    private IGPurchaseTransaction purchaseTransactionPrototype;

    private IGProductRequest<O> productRequestPrototype;

    private IGPaymentSessionRequest paymentSessionRequestPrototype;

    private IGPaymentSessionCancelRequest sessionCancelRequestPrototype;

    private IGRestorePaymentsExecutor<O> restorePaymentsExecutorPrototype;

    private IGItemDeliveryObservator itemDeliveryObservatorPrototype;

    private StoreInstaller storeInstallerPrototype;

    private Authentificator authentificatorPrototype;

    private IGConnector connectorPrototype;

    /**
     * Cached connector; stays null until buildConnector first runs, and getConnector returns null
     * until then.
     */
    private IGConnector connector;

    /**
     * Holds only the most recent executor from buildPurchaseExecutor; each call replaces it.
     */
    private IGPurchaseExecutor<O> purchaseExecutor;

    private Activity activity;

    /**
     * Holds only the most recent result of buildAuthentificator, returned by getAuthentificator.
     */
    private Authentificator authentificator;

    /**
     * Leaves config, activity and all prototypes null, so setup must run before any build method.
     */
    public IGPrototypeActorBuilder()
    {
    }

    /**
     * Unlike setup, this does not call setDefaultConfiguration, so the prototypes still have to be
     * set separately.
     */
    public IGPrototypeActorBuilder(IGPaymentConfig paymentConfig, Activity activity)
    {
        this.paymentConfig = paymentConfig;
        this.activity = activity;
    }

    @Override
    public abstract O getContext();

    /**
     * Expected to fill in the prototypes. It runs after setup has stored the config and activity,
     * so an implementation can read them through getPaymentConfig and getActivity.
     */
    public abstract void setDefaultConfiguration();

    public void setup(IGPaymentConfig paymentConfig, Activity activity)
    {
        this.paymentConfig = paymentConfig;
        this.activity = activity;
        // Called last so the default configuration sees the new config and activity rather than
        // the old ones.
        setDefaultConfiguration();
    }

    @Override
    public StoreInstaller buildStoreInstaller(StoreInstaller.Delegate delegate)
    {
        PaymentLog.v(TAG, "build store installer");
        return storeInstallerPrototype.createCopyWith(activity, delegate);
    }

    @Override
    public Authentificator buildAuthentificator(AuthentificationDelegate delegate)
    {
        PaymentLog.v(TAG, "build Authentificator");
        // Replaces the previously stored authentificator, so getAuthentificator reflects only the
        // latest build.
        authentificator = authentificatorPrototype.createCopyWith(activity, delegate);

        return authentificator;
    }

    @Override
    public IGConnector buildConnector(IGConnectorDelegate connectorDelegate)
    {
        PaymentLog.v(TAG, "build connector");
        // Only the first call copies the prototype; later calls return the same connector and
        // ignore their connectorDelegate argument.
        if (connector == null)
        {
            connector = connectorPrototype.createCopyWith(activity, connectorDelegate);
        }

        return connector;
    }

    @Override
    public IGPaymentSessionCreator buildPaymentSessionCreator(IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate delegate,
                                                              IGPayment payment)
    {
        PaymentLog.v(TAG, "build payment session creator");

        return sessionCreatorPrototype.createCopyWith(paymentConfig, payment, delegate);
    }

    @Override
    public IGPaymentSessionCancelRequest buildPaymentSessionCancelRequestWith(IGPaymentSession session)
    {
        PaymentLog.v(TAG, "build payment session cancel request");

        return sessionCancelRequestPrototype.createCopyWith(paymentConfig, session);
    }

    @Override
    public IGPaymentSessionRequest buildPaymentSessionRequest(IGPaymentSessionRequest.IGSessionRequestDelegate sessionRequestDelegate,
                                                              IGRestorablePayment payment)
    {
        PaymentLog.v(TAG, "build payment session request");
        IGPaymentSessionRequest sessionRequest = paymentSessionRequestPrototype.createCopyWith(paymentConfig, payment);
        // The delegate is attached after copying because this createCopyWith takes only the config
        // and payment.
        sessionRequest.setIGSessionRequestDelegate(sessionRequestDelegate);

        return sessionRequest;
    }

    @Override
    public IGPurchaseTransaction buildPurchaseTransaction(IGPurchaseTransaction.IGPurchaseTransactionDelegate delegate,
                                                          IGPaymentSession paymentSession)
    {
        PaymentLog.v(TAG, "build purchase transaction");

        // Passing this lets the transaction build its executor and validator through this same
        // builder.
        IGPurchaseTransaction executingTransaction = purchaseTransactionPrototype.createCopyWith(paymentSession, this);
        executingTransaction.setTransactionDelegate(delegate);

        return executingTransaction;
    }

    @Override
    public IGPurchaseExecutor buildPurchaseExecutor(IGPurchaseExecutor.IGPurchaseExecutorDelegate executorDelegate,
                                                    IGPaymentSession paymentSession)
    {
        PaymentLog.v(TAG, "build purchase executor");

        // Overwrites the stored executor, so getPurchaseExecutor returns the one built last.
        purchaseExecutor = purchaseExecutorPrototype.createCopyWith(getContext());
        purchaseExecutor.setPaymentConfig(paymentConfig);
        purchaseExecutor.setExecutorDelegate(executorDelegate);
        purchaseExecutor.setPaymentSession(paymentSession);
        // The confirmator takes the session's receipt as it is at this moment; a receipt stored on
        // the session later is not passed on to it.
        purchaseExecutor.setPurchaseConfirmator(buildPurchaseConfirmator(paymentSession));

        return purchaseExecutor;
    }

    @Override
    public IGPurchaseConfirmator buildPurchaseConfirmator(IGPaymentSession paymentSession)
    {
        PaymentLog.v(TAG, "build purchase confirmator");

        IGPurchaseConfirmator purchaseConfirmator = purchaseConfirmatorPrototype.createCopyWith(getContext());
        purchaseConfirmator.setReceipt(paymentSession.getReceiptAsJSON());
        return purchaseConfirmator;
    }

    @Override
    public IGPurchaseConfirmator buildPurchaseConfirmator(String receiptAsJSON)
    {
        PaymentLog.v(TAG, "build purchase confirmator");

        IGPurchaseConfirmator purchaseConfirmator = purchaseConfirmatorPrototype.createCopyWith(getContext());
        // Same as the session overload, but the receipt string is given directly instead of being
        // read from a session.
        purchaseConfirmator.setReceipt(receiptAsJSON);
        return purchaseConfirmator;
    }

    @Override
    public IGProductRequest buildProductRequest()
    {
        PaymentLog.v(TAG, "build product request");

        return productRequestPrototype.createCopyWith(getContext());
    }

    @Override
    public IGPurchaseValidator buildPurchaseValidator(IGPurchaseValidator.IGPurchaseValidatorDelegate delegate,
                                                      IGPaymentSession paymentSession)
    {
        PaymentLog.v(TAG, "build purchase validator");

        return purchaseValidatorPrototype.createCopyWith(paymentConfig,
                                                         delegate,
                                                         paymentSession,
                                                         getContext());
    }

    @Override
    public IGItemDeliveryObservator buildItemDeliveryObservator(IGItemDeliveryObservatorDelegate delegate)
    {
        PaymentLog.v(TAG, "build item delivery observator");

        // Reads the config through getPaymentConfig rather than the field, so a subclass override
        // of that getter applies here but not in the other build methods.
        return itemDeliveryObservatorPrototype.createCopyWith(getPaymentConfig(), delegate);
    }

    @Override
    public IGRestorePaymentsExecutor buildRestorePaymentsExecutor()
    {
        PaymentLog.v(TAG, "build restore payments executor");

        return restorePaymentsExecutorPrototype.createCopyWith(getContext());
    }

    public void setAuthentificatorPrototype(Authentificator authentificatorPrototype)
    {
        this.authentificatorPrototype = authentificatorPrototype;
    }

    public void setProductRequestPrototype(IGProductRequest productRequestPrototype)
    {
        this.productRequestPrototype = productRequestPrototype;
    }

    public void setPaymentSessionRequestPrototype(IGPaymentSessionRequest paymentSessionRequestPrototype)
    {
        this.paymentSessionRequestPrototype = paymentSessionRequestPrototype;
    }

    public void setPurchaseExecutorPrototype(IGPurchaseExecutor purchaseExecutorPrototype)
    {
        this.purchaseExecutorPrototype = purchaseExecutorPrototype;
    }

    public void setSessionCreatorPrototype(IGPaymentSessionCreator sessionCreatorPrototype)
    {
        this.sessionCreatorPrototype = sessionCreatorPrototype;
    }

    public void setSessionCancelRequestPrototype(IGPaymentSessionCancelRequest sessionCancelRequestPrototype)
    {
        this.sessionCancelRequestPrototype = sessionCancelRequestPrototype;
    }

    public void setPurchaseValidatorPrototype(IGPurchaseValidator purchaseValidatorPrototype)
    {
        this.purchaseValidatorPrototype = purchaseValidatorPrototype;
    }

    public void setPurchaseConfirmatorPrototype(IGPurchaseConfirmator purchaseConfirmatorPrototype)
    {
        this.purchaseConfirmatorPrototype = purchaseConfirmatorPrototype;
    }

    public void setPurchaseTransactionPrototype(IGPurchaseTransaction purchaseTransactionPrototype)
    {
        this.purchaseTransactionPrototype = purchaseTransactionPrototype;
    }

    public void setRestorePaymentsExecutorPrototype(IGRestorePaymentsExecutor restorePaymentsExecutorPrototype)
    {
        this.restorePaymentsExecutorPrototype = restorePaymentsExecutorPrototype;
    }

    public void setItemDeliveryObservatorPrototype(IGItemDeliveryObservator itemDeliveryObservatorPrototype)
    {
        this.itemDeliveryObservatorPrototype = itemDeliveryObservatorPrototype;
    }

    public void setStoreInstallerPrototype(StoreInstaller storeInstallerPrototype)
    {
        this.storeInstallerPrototype = storeInstallerPrototype;
    }

    public IGConnector getConnectorPrototype()
    {
        return connectorPrototype;
    }

    public void setConnectorPrototype(IGConnector connectorPrototype)
    {
        this.connectorPrototype = connectorPrototype;
    }

    public IGPaymentConfig getPaymentConfig()
    {
        return paymentConfig;
    }

    public Activity getActivity()
    {
        return activity;
    }

    @Override
    public IGConnector getConnector()
    {
        // Returns null until buildConnector has run once.
        return connector;
    }

    @Override
    public IGPurchaseExecutor<O> getPurchaseExecutor()
    {
        return purchaseExecutor;
    }

    public Authentificator getAuthentificator()
    {
        return authentificator;
    }
}
