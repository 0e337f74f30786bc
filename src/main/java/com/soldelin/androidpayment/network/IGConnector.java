/*
 * Abstract base that holds a delegate for subclasses that connect, report whether they are
 * connected, and tear down. createCopyWith rebuilds a connector against another Activity and
 * delegate. networkStatusChangedEvent does nothing unless a subclass overrides it.
 */
package com.soldelin.androidpayment.network;

import android.app.Activity;

import com.soldelin.androidpayment.IGConnectorDelegate;

public abstract class IGConnector {
    private IGConnectorDelegate delegate;

    public IGConnector(IGConnectorDelegate delegate) {
        this.delegate = delegate;
    }

    public abstract IGConnector createCopyWith(Activity currentActivity, IGConnectorDelegate delegate);
    public abstract void connect();
    public abstract boolean isConnected();
    public abstract void destroy();

    public IGConnectorDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(IGConnectorDelegate delegate) {
        this.delegate = delegate;
    }
    public void networkStatusChangedEvent() {}
}
