package com.soldelin.androidpayment.controller;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.IGRemoteProduct;

import java.math.BigInteger;
import java.util.Objects;

/**
 * Pairs a local product with its remote store product.
 */
@Api
public class IGProduct {
	/**
	 * Either part may be null. The getters below then return null rather than throwing.
	 */
	private IGLocalProduct localProduct;
	private IGRemoteProduct product;

	public IGProduct(IGLocalProduct localProduct, IGRemoteProduct product){
		this.localProduct = localProduct;
		this.product = product;
	}

	public IGRemoteProduct getProduct() { return product; }
	public IGLocalProduct getLocalProduct() {
		return localProduct;
	}

	@Override
	@Api
	public boolean equals(Object other){
		// Both the local and the remote product must be equal, a null part only to a null part.
		// For any other type this falls back to reference equality, which is false.
		if (other instanceof IGProduct) {
			return Objects.equals(((IGProduct) other).localProduct, this.localProduct) && Objects.equals(((IGProduct) other).product, this.product);
		} else {
			return super.equals(other);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(localProduct, product);
	}

	/**
	 * The product id for the purchasing party.
	 * 
	 * @return product id
	 */
	@Api
	public String getProductId(){ return getProduct() == null ? null : getProduct().getProductId(); }

	/**
	 * The product name for the purchasing party.
	 * 
	 * @return product name
	 */
	@Api
	public String getProductName(){ return getProduct() == null ? null : getProduct().getProductName(); }

	/**
	 * Returns the expected cost of this product in the currency expected price.
	 * The currency is available in the currency code.
	 * Take care not to rely on this for price comparisons between different currencies.
	 *
	 * @return the cost as a {@link BigInteger} representing micro units.
	 */
	@Api
	public BigInteger getExpectedPriceInMicros() { return getProduct() == null ? null : getProduct().getExpectedPriceInMicros(); }

	/**
	 * Returns the expected cost of this product in the currency expected price.
	 * The currency is available in the currency code.
	 * Take care not to rely on this for price comparisons between different currencies.
	 *
	 * @return the cost as a number representing units of 1/100 currency unit
	 */
	@Api
	public Integer getExpectedPriceInCents() { return getProduct() == null ? null : getProduct().getExpectedPriceInCents(); }

	/**
	 * The product description for the purchasing party.
	 *
	 * @return product description
	 */
	@Api
	public String getProductDescription(){ return getProduct() == null ? null : getProduct().getProductDescription(); }

	/**
	 * The currency code of the product price.
	 *
	 * @return currency code
	 */
	@Api
	public String getCurrencyCode(){ return getProduct() == null ? null : getProduct().getCurrencyCode(); }

	/**
	 * The product formatted price for the purchasing party.
	 *
	 * @return product formatted price
	 */
	@Api
	public String getFormattedPrice(){ return getProduct() == null ? null : getProduct().getFormattedPrice(); }

	@Override
	public String toString() {
		return "IGProduct{" +
				"localProduct=" + localProduct +
				", product=" + product +
				'}';
	}
}
