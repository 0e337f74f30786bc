/*
 * Calls its one listener's receivedBroadcast for every broadcast it gets, without reading the
 * intent. Which broadcasts arrive depends on where it is registered.
 */
package com.pelvotix.androidstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the Play Store's com.android.vending.billing.PURCHASES_UPDATED and tells its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.receivedBroadcast();
	}
}
