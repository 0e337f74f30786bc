/*
 * Stores the host activity and callbacks that concrete payment providers share, as protected
 * fields assigned by this constructor.
 */
package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

/**
 * Base class for all payment providers
 */
public abstract class ProviderBase implements IPaymentProvider
{
	protected IPaymentProviderCallbacks mCallbacks;
	protected Activity mMainActivity;

	public ProviderBase(Activity mainActivity, IPaymentProviderCallbacks providerCallbacks)
	{
		mCallbacks = providerCallbacks;
		mMainActivity = mainActivity;
	}
}
