/*
 * Adapts an IGServiceConnection to the IGConnector contract. connect registers this object as the
 * connection's delegate and starts it, and the connection's success, failure and loss callbacks
 * are relayed to the IGConnectorDelegate held by the base class. On success the connected sender
 * is also stored in the IGServiceConnectionContext. The service connection and the context come
 * only from setters, so both must be set before connect runs and before a success callback
 * arrives.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.network.IGConnector;

public class IGServiceConnectionConnector extends IGConnector implements IGServiceConnection.Delegate {
    private final String TAG = IGServiceConnectionConnector.class.getSimpleName();
    private Activity activity;
    private IGServiceConnection serviceConnection;
    private IGPaymentActorBuilder dataSource;
    private IGServiceConnectionContext context;

    public IGServiceConnectionConnector() {
        super(null);
    }

    public IGServiceConnectionConnector(Activity activity, IGConnectorDelegate delegate) {
        super(delegate);
        this.activity = activity;
    }

    /**
     * The copy receives only the activity and the delegate; its service connection, context and
     * data source start as null and must be set again.
     */
    @Override
    public IGConnector createCopyWith(Activity activity, IGConnectorDelegate delegate) {
        return new IGServiceConnectionConnector(activity, delegate);
    }

    @Override
    public void connect() {
        PaymentLog.v(TAG, "connect");
        // With no service connection set, isConnected is false, so this branch runs and needs
        // setServiceConnection to have been called first.
        if (isConnected() == false) {
            // The delegate is set before connect so that a callback fired during connect already
            // reaches this object.
            this.serviceConnection.setDelegate(this);
            this.serviceConnection.connect();
        }
    }

    @Override
    public boolean isConnected() {
        return this.serviceConnection != null ? this.serviceConnection.isConnected() : false;
    }

    @Override
    public void destroy() {
        if (this.serviceConnection != null) {
            this.serviceConnection.destroy();
        }
        // After destroy, isConnected reports false until setServiceConnection supplies a new
        // connection.
        this.serviceConnection = null;
    }

    @Override
    public void didConnect(IGServiceConnection sender) {
        PaymentLog.v(TAG, "did connect");
        // The context must have been set, because this line dereferences it on every successful
        // connect.
        this.context.setServiceConnection(sender);
        this.getDelegate().paymentConnectorDidConnect(this);
    }

    @Override
    public void didFailedToConnect(IGServiceConnection sender, String errorMessage) {
        PaymentLog.v(TAG, "did failed connect");
        this.getDelegate().paymentConnectorDidFailed(this, errorMessage);
    }

    @Override
    public void didLostServiceConnection(IGServiceConnection sender) {
        PaymentLog.v(TAG, "did lost service connection");
        this.getDelegate().paymentConnectorLostConnection(this);
    }

    public IGContext getContext() {
        return context;
    }

    public void setContext(IGServiceConnectionContext context) {
        this.context = context;
    }

    public void setServiceConnection(IGServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    public void setDataSource(IGPaymentActorBuilder dataSource) {
        this.dataSource = dataSource;
    }

    public IGPaymentActorBuilder getDataSource() {
        return dataSource;
    }
}
