/*
 * Holds one store product's description and price as values fixed by the constructor, and works
 * out a cents price from the micros when asked; toString shows only the id and the formatted
 * price.
 */
package com.soldelin.androidpayment;

import java.math.BigInteger;

/**
 * A product as the store describes it: the price is given in micros (one millionth of the
 * currency unit).
 */
@Api
public class IGRemoteProduct {

    /**
     * 10,000 micros make one cent, since a cent is 1/100 and a micro 1/1,000,000 of the currency
     * unit.
     */
    private static final BigInteger MICROS_PER_CENT = BigInteger.valueOf(10000);

    private final String formattedPrice;
    private final String productId;
    private final String productName;
    private final BigInteger expectedPriceInMicros;
    private final String productDescription;
    private final String currencyCode;

    public IGRemoteProduct(String formattedPrice, String productId, String productName, BigInteger expectedPriceInMicros,
                           String productDescription, String currencyCode) {
        this.formattedPrice = formattedPrice;
        this.productId = productId;
        this.productName = productName;
        this.expectedPriceInMicros = expectedPriceInMicros;
        this.productDescription = productDescription;
        this.currencyCode = currencyCode;
    }

    @Api
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Api
    public String getProductId() {
        return productId;
    }

    @Api
    public String getProductName() {
        return productName;
    }

    @Api
    public String getProductDescription() {
        return productDescription;
    }

    @Api
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Api
    public BigInteger getExpectedPriceInMicros() {
        return expectedPriceInMicros;
    }

    /**
     * The price in units of 1/100 currency unit, from the micros (990000 micros are 99 cents).
     */
    @Api
    public Integer getExpectedPriceInCents() {
        // BigInteger.divide truncates toward zero, so 1234567 micros give 123 cents. A null micros
        // price gives null rather than throwing, and intValue keeps only the low 32 bits of a
        // larger quotient.
        return expectedPriceInMicros == null ? null : expectedPriceInMicros.divide(MICROS_PER_CENT).intValue();
    }

    @Override
    public String toString() {
        return "IGRemoteProduct{productId=" + productId + ", formattedPrice=" + formattedPrice + '}';
    }
}
