/*
 * Android ServiceConnection for the in-app billing service. When bound, it wraps the binder,
 * checks that in-app billing is supported at API version 3 for this package, and reports success
 * or failure to the delegate. Disconnection notifies the delegate and clears the service and the
 * connected flag. Callers read the service and connection state through the getters.
 */
package com.soldelin.androidpayment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.soldelin.androidpayment.IGPaymentActorBuilderDelegate;
import com.soldelin.androidpayment.PaymentLog;

public class IGGooglePlayConnection implements ServiceConnection
{
    private final String TAG = IGGooglePlayConnection.class.getSimpleName();
    private IInAppBillingService inAppBillingService;
    private Activity activity;
    private boolean connected = false;
    private IGPaymentActorBuilderDelegate delegate;

    public IGGooglePlayConnection(Activity activity, IGPaymentActorBuilderDelegate delegate)
    {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        PaymentLog.v(TAG, "on service connected to google play");
        inAppBillingService = IInAppBillingService.Stub.asInterface(service);
        try
        {
            // Only a result equal to BILLING_RESPONSE_RESULT_OK counts as connected. Any other
            // code, or a RemoteException, is reported as a failure and leaves connected false,
            // though the service reference stays set.
            if (inAppBillingService.isBillingSupported(3, activity.getPackageName(), IGGooglePlayActorBuilder.ITEM_TYPE_INAPP) == IGGooglePlayHelper.BILLING_RESPONSE_RESULT_OK)
            {
                delegate.paymentActorBuilderDidConnect();
                // The flag is set after the delegate callback returns, so isConnected() read
                // inside paymentActorBuilderDidConnect still gives false.
                connected = true;
            }
            else
            {
                delegate.paymentActorBuilderFailedToConnect("failed to connect to google in onServiceConnected IGGooglePlayConnection");
            }
        }
        catch (RemoteException e)
        {
            delegate.paymentActorBuilderFailedToConnect("failed to connect to google in onServiceConnected IGooglePlayConnection with message " + e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        PaymentLog.v(TAG, "on service disconnected from google play");
        delegate.paymentActorBuilderDidLostConnectivity();
        inAppBillingService = null;
        connected = false;
    }

    public Activity getActivity()
    {
        return activity;
    }

    public IInAppBillingService getInAppBillingService()
    {
        return inAppBillingService;
    }

    public boolean isConnected()
    {
        return connected;
    }
}
