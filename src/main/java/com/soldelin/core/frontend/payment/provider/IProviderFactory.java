/*
 * Builds the store provider for an activity, together with the callbacks that the provider reports
 * to.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

public interface IProviderFactory
{
    IPaymentProvider GetPaymentProviderInstance(Activity mainActivity, IPaymentProviderCallbacks providerCallbacks);
}
