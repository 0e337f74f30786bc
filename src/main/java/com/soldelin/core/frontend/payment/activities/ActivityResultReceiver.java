/*
 * An activity that hosts a payment provider's purchase flow. On creation it asks the shared
 * PaymentActivityProxy whether a purchase is in progress. If none is, it closes at once. Otherwise
 * it fetches the provider and hands itself over through onPaymentActivityReady. The result of any
 * activity started from here goes to the provider's onPurchaseResult, and then this activity
 * closes. On destruction it tells the provider. The proxy's provider and in-progress flag must be
 * set before this activity is started.
 */
package com.soldelin.core.frontend.payment.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;

public class ActivityResultReceiver extends Activity
{
    //==================================================================================================================
    // IMPLEMENTATION OF ACTIVITY
    //==================================================================================================================

    public final String TAG = ActivityResultReceiver.class.getSimpleName();
    /**
     * Stays null when onCreate finishes early or the proxy holds no provider, which is why
     * onDestroy checks it before use.
     */
    private IPaymentProvider mProvider;

    //==================================================================================================================
    // OVERRIDDENS
    //==================================================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PayLog.v(TAG, "on create activity result receiver");

        if(mProvider == null)
        {
            // When the flag is false, finish() runs and the provider is never fetched, so
            // mProvider stays null for this instance.
            if(PaymentActivityProxy.getInstance().GetPurchaseInProgess() == false)
            {
                finish(); // no purchase in progress, finishing activity early
            }
            else
            {
                mProvider = GetPaymentProvider();
                if(mProvider != null)
                {
                    // Gives the provider this activity; results of whatever the provider launches
                    // from it return through onActivityResult below.
                    mProvider.onPaymentActivityReady(this);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        PayLog.v(TAG, "on resuming payment activity");
    }

    //==================================================================================================================
    // IMPLEMENTATION OF ACTIVITY
    //==================================================================================================================

    private IPaymentProvider GetPaymentProvider()
    {
        return PaymentActivityProxy.getInstance().GetPaymentProvider();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        PayLog.v(TAG, "on activity result receiver got result " + requestCode + " " + resultCode);

        // The request and result codes are passed on unchanged; interpreting them is left to the
        // provider.
        mProvider.onPurchaseResult(requestCode, resultCode, data);

        // Closing after each result makes this activity serve a single purchase; onDestroy then
        // notifies the provider.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        PayLog.v(TAG, "on destroy activity result receiver");
        // Skipped when no provider was obtained in onCreate, so no destroy callback is sent in
        // that case.
        if(mProvider != null)
        {
            mProvider.onPaymentActivityDestroyed();
        }
    }
}
