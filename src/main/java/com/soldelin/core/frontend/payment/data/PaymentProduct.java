/*
 * Immutable value describing one store product: its identifier, type, integer cent price, currency
 * and display texts. Every field is a public final set once by the constructor. equals, hashCode
 * and toString all cover the same seven fields, so two products built from identical data compare
 * equal and hash alike. Null strings are tolerated through the private comparison helper.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentProductType;

import java.util.Arrays;

/**
 * Universal representation of a store product.
 */
public class PaymentProduct {

  public final int PriceInCents;
  public final String ProductIdentifier;
  public final String LocalizedTitle;
  public final String Description;
  public final String LocalizedPrice;
  public final String CurrencyCode;

  public final PaymentProductType ProductType;

  /**
   * The package-private no-argument form yields an empty Consumable product priced at 0, with
   * empty strings, so no field is left null.
   */
  PaymentProduct() {
    this("", PaymentProductType.Consumable, 0, "", "", "", "");
  }

  public PaymentProduct(String productIdentifier, PaymentProductType productType, int priceInCents, String currencyCode,
                        String localizedPrice, String localizedTitle, String description) {
    this.PriceInCents = priceInCents;
    this.ProductIdentifier = productIdentifier;
    this.LocalizedTitle = localizedTitle;
    this.Description = description;
    this.LocalizedPrice = localizedPrice;
    this.CurrencyCode = currencyCode;
    this.ProductType = productType;
  }

  @Override public String toString() {
    return "PaymentProduct{" +
        "ProductIdentifier='" + ProductIdentifier + '\'' +
        ", LocalizedTitle='" + LocalizedTitle + '\'' +
        ", Description='" + Description + '\'' +
        ", PriceInCents=" + PriceInCents +
        ", LocalizedPrice='" + LocalizedPrice + '\'' +
        ", CurrencyCode='" + CurrencyCode + '\'' +
        ", PaymentProductType=" + ProductType +
        '}';
  }

  /**
   * The class must match exactly, so an instance of a subclass never equals a plain
   * PaymentProduct. The enum type is compared by identity.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PaymentProduct that = (PaymentProduct) o;

    if (PriceInCents != that.PriceInCents) return false;
    if (!equals(ProductIdentifier, that.ProductIdentifier)) return false;
    if (!equals(LocalizedTitle, that.LocalizedTitle)) return false;
    if (!equals(Description, that.Description)) return false;
    if (!equals(LocalizedPrice, that.LocalizedPrice)) return false;
    if (!equals(CurrencyCode, that.CurrencyCode)) return false;
    return ProductType == that.ProductType;

  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[]{ProductIdentifier, LocalizedTitle, Description, PriceInCents,
                                        LocalizedPrice, CurrencyCode, ProductType});
  }

  /**
   * Null-safe comparison: two nulls are equal, while a null and a non-null are not.
   */
  private boolean equals(Object a, Object b) {
    return (a == b) || (a != null && a.equals(b));
  }
}
