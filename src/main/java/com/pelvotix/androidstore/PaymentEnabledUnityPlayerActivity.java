package com.pelvotix.androidstore;

import android.content.Intent;

import com.pelvotix.androidstore.utils.IabHelper;
import com.unity3d.player.UnityPlayerActivity;

/** The game's activity: hands the purchase screen's result to the billing helper that UnityBridge set. */
public class PaymentEnabledUnityPlayerActivity extends UnityPlayerActivity {
	public static IabHelper helper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (helper == null || !helper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
