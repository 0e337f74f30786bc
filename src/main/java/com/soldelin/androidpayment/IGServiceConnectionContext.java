/*
 * Extends IGContext with the service connection. The connector overwrites that connection on each
 * successful connect, so until then the getter returns the constructor's value.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

public class IGServiceConnectionContext extends IGContext {
    private IGServiceConnection serviceConnection;

    public IGServiceConnectionContext(Activity activity, IGServiceConnection serviceConnection) {
        super(activity);
        this.serviceConnection = serviceConnection;
    }

    public IGServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public void setServiceConnection(IGServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }
}
