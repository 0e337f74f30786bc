/*
 * Configures the Google Play variant of the prototype actor builder: setDefaultConfiguration
 * installs one prototype per role, and the build methods take copies from the base class and then
 * wire in the Google-specific pieces. Activity results go to the current purchase executor.
 * destroy tears down the connector and drops the context, so the next getContext call rebuilds it
 * from the current activity.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.androidpayment.Authentificator;
import com.soldelin.androidpayment.IGConnectorDelegate;
import com.soldelin.androidpayment.IGItemDeliveryObservator;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSessionCancelRequest;
import com.soldelin.androidpayment.IGPaymentSessionCreator;
import com.soldelin.androidpayment.IGPaymentSessionRequest;
import com.soldelin.androidpayment.IGPrototypeActorBuilder;
import com.soldelin.androidpayment.IGPurchaseTransaction;
import com.soldelin.androidpayment.IGPurchaseValidator;
import com.soldelin.androidpayment.IGRestorePaymentsExecutor;
import com.soldelin.androidpayment.IGServiceConnectionConnector;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.StoreInstaller;
import com.soldelin.androidpayment.network.IGConnector;

public class IGGooglePlayActorBuilder extends IGPrototypeActorBuilder<IGGooglePlayContext>
{
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = IGGooglePlayActorBuilder.class.getSimpleName();
    /**
     * Each builder has its own context. It keeps the builder's activity from the first
     * getContext() call until destroy.
     */
    private IGGooglePlayContext googlePlayContext;
    /**
     * Template for connections; each connector gets its own copy bound to the activity. It must be
     * set, as setDefaultConfiguration does, before buildConnector runs.
     */
    private IGGooglePlayServiceConnection serviceConnectionPrototype;
    /**
     * Created in setDefaultConfiguration and shared by every restore executor this builder builds.
     */
    private GoogleReceiptToPaymentConverter receiptToPaymentConverter;

    public IGGooglePlayActorBuilder(Activity activity, IGPaymentConfig config)
    {
        // Passes config and activity to the base setup; defaultInstance takes the same two
        // arguments in the other order.
        setup(config, activity);
    }

    @Override
    public IGGooglePlayContext getContext()
    {
        if (googlePlayContext == null)
        {
            // Built with a null service connection; the connector's service connection is supplied
            // separately in buildConnector.
            googlePlayContext = new IGGooglePlayContext(getActivity(), null);
        }
        return googlePlayContext;
    }

    @Override
    public void setDefaultConfiguration()
    {
        PaymentLog.v(TAG, "setting google play default configuration");
        // Replaces every prototype, so calling this again discards custom prototypes set earlier.
        // The connector prototype must stay an IGServiceConnectionConnector and the restore
        // prototype an IGGooglePlayRestorePaymentsExecutor, or the casts in the build methods
        // throw.
        receiptToPaymentConverter = new GoogleReceiptToPaymentConverter();
        setStoreInstallerPrototype(new StoreInstaller());
        setAuthentificatorPrototype(new Authentificator());
        setConnectorPrototype(new IGServiceConnectionConnector());
        setServiceConnectionPrototype(new IGGooglePlayServiceConnection());
        setProductRequestPrototype(new IGGooglePlayProductRequest());
        setPaymentSessionRequestPrototype(new IGPaymentSessionRequest());
        setPurchaseExecutorPrototype(new IGGooglePlayPurchaseExecutor());
        setSessionCreatorPrototype(new IGPaymentSessionCreator());
        setSessionCancelRequestPrototype(new IGPaymentSessionCancelRequest());
        setPurchaseValidatorPrototype(new IGPurchaseValidator());
        setPurchaseConfirmatorPrototype(new IGGooglePlayPurchaseConfirmator());
        setPurchaseTransactionPrototype(new IGPurchaseTransaction());
        setRestorePaymentsExecutorPrototype(new IGGooglePlayRestorePaymentsExecutor());
        setItemDeliveryObservatorPrototype(new IGItemDeliveryObservator());
    }

    @Override
    public IGConnector buildConnector(IGConnectorDelegate connectorDelegate)
    {
        // The base builds the connector from its prototype; this method then adds a new service
        // connection, the shared context, and this builder as data source.
        IGServiceConnectionConnector googlePlayConnector = (IGServiceConnectionConnector) super
                .buildConnector(connectorDelegate);
        googlePlayConnector.setServiceConnection(buildServiceConnection());
        googlePlayConnector.setContext(getContext());
        googlePlayConnector.setDataSource(this);
        return googlePlayConnector;
    }

    private IGGooglePlayServiceConnection buildServiceConnection()
    {
        PaymentLog.v(TAG, "build service connection");
        return serviceConnectionPrototype.createCopyWithActivity(getActivity());
    }

    @Override
    public IGRestorePaymentsExecutor buildRestorePaymentsExecutor()
    {
        PaymentLog.v(TAG, "build restore payments executor");
        IGGooglePlayRestorePaymentsExecutor restorePaymentsExecutor = (IGGooglePlayRestorePaymentsExecutor) super
                .buildRestorePaymentsExecutor();
        // Without setDefaultConfiguration the converter is null and the executor receives null.
        restorePaymentsExecutor.setReceiptToPaymentConverter(receiptToPaymentConverter);
        return restorePaymentsExecutor;
    }

    public static IGGooglePlayActorBuilder defaultInstance(IGPaymentConfig config, Activity activity)
    {
        return new IGGooglePlayActorBuilder(activity, config);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        PaymentLog.v(TAG, "handle activity result with request code %s and result code %s", String.valueOf(requestCode), String.valueOf(resultCode));
        IGGooglePlayPurchaseExecutor purchaseExecutor = (IGGooglePlayPurchaseExecutor) getPurchaseExecutor();
        // With no purchase executor built yet the result is false, meaning the activity result was
        // not handled here.
        return purchaseExecutor != null && purchaseExecutor.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void resume(Activity activity)
    {
        PaymentLog.v(TAG, "resume");
    }

    @Override
    public void pause()
    {
    }

    /**
     * Releases the connector and the context with its activity.
     */
    @Override
    public void destroy()
    {
        if (getConnector() != null)
        {
            getConnector().destroy();
        }
        // Dropping the context releases the activity; a later getContext call creates a new
        // context from the current activity.
        googlePlayContext = null;
    }

    @Override
    public boolean isConnected()
    {
        // False when no connector has been built; otherwise the connector's own state.
        return getConnector() != null && getConnector().isConnected();
    }

    public IGGooglePlayServiceConnection getServiceConnectionPrototype()
    {
        return serviceConnectionPrototype;
    }

    public void setServiceConnectionPrototype(IGGooglePlayServiceConnection serviceConnectionPrototype)
    {
        this.serviceConnectionPrototype = serviceConnectionPrototype;
    }
}
