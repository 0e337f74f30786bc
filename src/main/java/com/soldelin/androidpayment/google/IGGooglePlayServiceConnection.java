/*
 * Binds to Google Play's in-app billing service for one Activity and reports the outcome to the
 * delegate inherited from IGServiceConnection. connect releases any earlier binding, checks that a
 * matching service resolves in package com.android.vending, and binds with BIND_AUTO_CREATE. The
 * result arrives later in onServiceConnected, which marks the connection usable only if billing
 * API version 3 supports "inapp" items. The executors read the service through
 * getInAppBillingService once isConnected is true. The activity comes from the constructor and is
 * dereferenced by connect and onServiceConnected.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGServiceConnection;
import com.soldelin.androidpayment.PaymentLog;

import java.util.List;

public class IGGooglePlayServiceConnection extends IGServiceConnection implements ServiceConnection {

    /**
     * Records whether bindService was called, so destroy unbinds only a binding this object made.
     */
    private boolean                                 serviceBound                              = false;
    /**
     * True only after the billing-supported check passed; a bound service that failed that check
     * leaves it false.
     */
    private boolean                                 connected                                 = false;
    private IInAppBillingService                    inAppBillingService;
    private final String TAG = IGGooglePlayServiceConnection.class.getSimpleName();
    private Activity activity;

    public IGGooglePlayServiceConnection() {}

    public IGGooglePlayServiceConnection(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        PaymentLog.v(TAG, "on service connected");

        inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        try {

            // A non-OK support answer leaves connected false, so executors refuse to use the
            // service even though the binder reference is set.
            if (inAppBillingService.isBillingSupported(3, activity.getPackageName(), "inapp") != IGGooglePlayHelper.BILLING_RESPONSE_RESULT_OK) {

                PaymentLog.e(TAG, "connection requirements not given");
                getDelegate()
                        .didFailedToConnect(
                                this,
                                "failed to connect in onServiceConnected as in ap billing service response with billing not supported");

            } else {
                getDelegate().didConnect(this);
                connected = true;
            }

        } catch (RemoteException e) {

            PaymentLog.e(TAG, "connection failed");
            getDelegate().didFailedToConnect(this, "failed to connect in onServiceConnected with remote exception " + e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        PaymentLog.v(TAG, "on service disconnected");
        // The binding itself stays recorded, so a later destroy or connect still unbinds it.
        inAppBillingService = null;
        connected = false;
        getDelegate().didLostServiceConnection(this);
    }

    public IGGooglePlayServiceConnection createCopyWithActivity(Activity activity) {
        // The copy is unbound and disconnected; connect must be called on it.
        return new IGGooglePlayServiceConnection(activity);
    }

    @Override
    public void connect() {

        PaymentLog.v(TAG, "connect");

        // An already connected instance just reports didConnect again without rebinding.
        if (!isConnected()) {

            PaymentLog.v(TAG, "not connected yet, destroy older connections");
            // Releases any earlier binding first, so repeated connect calls do not stack bindings.
            destroy();

            // bind the in-app billing service

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // Confirms that some service handles the billing bind action in the Play Store package
            // before binding.
            List<ResolveInfo> queryIntentService = getActivity().getPackageManager().queryIntentServices(serviceIntent, 0);

            if (queryIntentService != null && !queryIntentService.isEmpty()) {

                PaymentLog.v(IGGooglePlayServiceConnection.class.getSimpleName(), "BIND Service");
                getActivity().bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
                // Connected stays false here; it only becomes true in onServiceConnected after the
                // support check.
                serviceBound = true;
            } else {
                PaymentLog.e(TAG, "query intent service null or empty; not connected");
                getDelegate().didFailedToConnect(this, "failed to connect in connect; queryService null or empty");
            }
        } else {

            PaymentLog.e(TAG, "connect failed");
            getDelegate().didConnect(this);
        }
    }

    @Override
    public void destroy() {
        PaymentLog.v(TAG, "destroy; cleaning up older connections");
        if (serviceBound) {
            getActivity().unbindService(this);
            serviceBound = false;
        }

        // Resets the connection state even when nothing was bound.
        connected = false;
        inAppBillingService = null;
    }

    public Activity getActivity() {
        return activity;
    }

    public IInAppBillingService getInAppBillingService() {
        return inAppBillingService;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }
}
