/*
 * Uses a plain string as the product id, which may be null; toString is the one inherited from
 * Object.
 */
package com.soldelin.androidpayment.controller;

public class IGStringProduct implements IGLocalProduct{
	private String productId;

	public IGStringProduct(String productId){
		this.productId = productId;
	}

	@Override
	public String getProductId() { return productId; }
}
