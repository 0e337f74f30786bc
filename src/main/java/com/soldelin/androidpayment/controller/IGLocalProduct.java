package com.soldelin.androidpayment.controller;

/**
 * A locally known product, identified by its product id.
 */
public interface IGLocalProduct
{
	/**
	 * IGProduct.equals compares local products with equals, so implementations decide identity.
	 */
	public String getProductId();
	/**
	 * IGProduct.toString prints the local product through this.
	 */
	public String toString();
}
