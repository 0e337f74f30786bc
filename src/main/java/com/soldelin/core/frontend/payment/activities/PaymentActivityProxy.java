/*
 * Process-wide holder that passes the payment provider and an in-progress flag from the code
 * starting a purchase to ActivityResultReceiver. That activity is instantiated by the system, so
 * it cannot receive them through a constructor. The single instance is created lazily on the first
 * getInstance call. Both the provider and the flag have to be set before the receiver activity
 * starts, because the receiver reads them only in onCreate.
 */
package com.soldelin.core.frontend.payment.activities;

import com.soldelin.core.frontend.payment.log.PayLog;
import com.soldelin.core.frontend.payment.provider.IPaymentProvider;

public class PaymentActivityProxy
{
    //==================================================================================================================
    // AAA IMPLEMENTATION SINGLETON
    //==================================================================================================================

    private final String TAG = PaymentActivityProxy.class.getSimpleName();
    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static PaymentActivityProxy mInstance;
    public static PaymentActivityProxy getInstance()
    {
        if(mInstance == null) mInstance = new PaymentActivityProxy();
        return(mInstance);
    }

    //==================================================================================================================
    // AA IMPLEMENTATION INTERNAL VARIABLES
    //==================================================================================================================

    private IPaymentProvider mProvider;
    /**
     * Defaults to false, so ActivityResultReceiver finishes immediately until
     * SetPurchaseInProgress(true) has been called.
     */
    private boolean mPurchaseIsInProgress;

    //==================================================================================================================
    // AA IMPLEMENTATION INTERNAL FUNCTIONS
    //==================================================================================================================

    public void SetPaymentProvider(IPaymentProvider provider)
    {
        PayLog.v(TAG, "setting payment provider");
        // Replaces any earlier provider; a null here makes the receiver skip
        // onPaymentActivityReady.
        mProvider = provider;
    }

    public void SetPurchaseInProgress(boolean isInProgress)
    {
        mPurchaseIsInProgress = isInProgress;
    }

    public boolean GetPurchaseInProgess()
    {
        return(mPurchaseIsInProgress);
    }

    public IPaymentProvider GetPaymentProvider()
    {
        PayLog.v(TAG, "getting payment provider");
        return(mProvider);
    }
}
