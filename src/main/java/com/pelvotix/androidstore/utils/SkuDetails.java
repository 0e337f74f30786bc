/*
 * Keeps a product's raw JSON and its productId. A JSON without productId throws JSONException when
 * built.
 */
package com.pelvotix.androidstore.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, as the store sent them. */
public class SkuDetails {
	private final String mSku;
	private final String mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = json;
		mSku = new JSONObject(json).getString("productId");
	}

	public String getSku() { return mSku; }

	public String getJson() { return mJson; }
}
