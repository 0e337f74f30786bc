package com.pelvotix.androidstore.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What an inventory query found: the details of the skus asked for, and the owned purchases. */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

	/** The skus that have details. */
	public Set<String> getSkus() { return mSkuMap.keySet(); }

	public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

	void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }

	void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
