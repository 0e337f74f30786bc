/*
 * Parses the store's purchase JSON once when built, keeping productId as the sku and purchaseToken
 * as the token. The raw JSON and signature are returned as given.
 */
package com.pelvotix.androidstore.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned purchase: the store's JSON of it and its signature. */
public class Purchase {
	private final String mSku;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		// A JSON without productId throws JSONException. A missing purchaseToken yields ""
		// instead.
		mSku = json.getString("productId");
		mToken = json.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() { return mSku; }

	public String getToken() { return mToken; }

	public String getOriginalJson() { return mOriginalJson; }

	public String getSignature() { return mSignature; }

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
