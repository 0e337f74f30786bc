/*
 * Factory that decides which IPaymentProvider the payment code works with; it keeps no state and
 * always yields the same provider type.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.provider.google.ProviderGoogle;

/**
 * Factory for getting an instance of an payment provider
 */
public class ProviderFactory implements IProviderFactory
{
    //==================================================================================================================
    //  IMPLEMENTATION OF IPROVIDERFACTORY
    //==================================================================================================================

    @Override
    public IPaymentProvider GetPaymentProviderInstance(Activity mainActivity, IPaymentProviderCallbacks providerCallbacks)
    {
        // Each call constructs a new ProviderGoogle through its no-argument constructor, so
        // separate calls never share a provider instance.
        return new ProviderGoogle();
    }
}
