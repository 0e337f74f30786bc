/*
 * A minimal IGLocalProduct that holds only a product id. getProductId returns null until
 * setProductId has been called.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.controller.IGLocalProduct;

public class IGProductCPP implements IGLocalProduct {


	public IGProductCPP() {
	}

	public void setProductId(String val) {
		productID = val;
	}

	@Override
	public String getProductId() {
		return productID;
	}

	private String productID;


}
