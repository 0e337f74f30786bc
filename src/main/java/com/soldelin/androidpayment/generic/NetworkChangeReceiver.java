/*
 * Forwards each received broadcast as a network status change to the connector of the module's
 * current actor builder. The intent is not inspected. The module, builder and connector are looked
 * up fresh on every call, and if any of them is null the event is dropped silently.
 */
package com.soldelin.androidpayment.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldelin.androidpayment.IGPaymentActorBuilder;
import com.soldelin.androidpayment.IGPaymentModule;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.androidpayment.network.IGConnector;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    private final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        PaymentLog.v(TAG, "on receive network change");
        IGPaymentModule module = IGPaymentModule.getModule();
        if (module != null)
        {
            IGPaymentActorBuilder prototypeActorBuilder = module.getActorBuilder();
            if (prototypeActorBuilder != null)
            {
                IGConnector connector = prototypeActorBuilder.getConnector();
                if (connector != null)
                {
                    connector.networkStatusChangedEvent();
                }
            }
        }
    }
}
