/*
 * Answers an installation check by calling the delegate synchronously with true; install has no
 * body. The no-argument constructor leaves the delegate null, so checkInstallation needs an
 * instance built with a delegate or obtained through createCopyWith.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

public class StoreInstaller {
	public interface Delegate {
		void onCheckInstallationSucceed(boolean installed);

		void onCheckInstallationFailed();
	}

	private Activity activity;
	private Delegate delegate;

	public StoreInstaller() {
	}

	public StoreInstaller createCopyWith(Activity activity, Delegate delegate) {
		return new StoreInstaller(activity, delegate);
	}

	public StoreInstaller(Activity activity, Delegate delegate) {
		this.activity = activity;
		this.delegate = delegate;
	}

	public void checkInstallation() {
		// always reports the store as installed
		delegate.onCheckInstallationSucceed(true);
	}

	public void install() {
	}

	public Activity getActivity() {
		return activity;
	}

	public Delegate getDelegate() {
		return delegate;
	}
}
