/*
 * Mutable holder for a purchase still in progress: the product, the provider receipt, the session
 * and raw provider data. All of these are public and set by callers after construction. The
 * product identifier is kept separately so it is known before a PaymentProduct is attached.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentProductType;

import java.util.Arrays;

public class PendingPurchase {

  public PaymentProduct Product;
  public ProviderReceipt ProviderReceipt;
  public PaymentSession Session;
  public String ProviderPurchaseData;
  protected String productIdentifier;

  PendingPurchase() {
  }

  public PendingPurchase(String productIdentifier, ProviderReceipt receipt) {
    this.ProviderReceipt = receipt;
    this.productIdentifier = productIdentifier;
  }

  /**
   * Uses the attached product's identifier, and falls back to the constructor value only when
   * Product is null.
   */
  public String getProductIdentifier() {
    if (Product != null) {
      return Product.ProductIdentifier;
    } else {
      return productIdentifier;
    }
  }

  public boolean isSubscription() {
    return Product != null && Product.ProductType == PaymentProductType.Subscription;
  }

  /**
   * Expects ProviderReceipt to be set. A non-empty Id is always required. Token and signature are
   * checked only when their flag is true, so passing false, false reduces the test to the Id
   * alone.
   */
  public boolean isReceiptValid(boolean isTokenRequired, boolean isSignatureRequired) {
    boolean isIdValid = ProviderReceipt.Id != null && !ProviderReceipt.Id.isEmpty();
    boolean isTokenValid = !isTokenRequired || (ProviderReceipt.Token != null && !ProviderReceipt.Token.isEmpty());
    boolean isSignatureValid =
        !isSignatureRequired || (ProviderReceipt.Signature != null && !ProviderReceipt.Signature.isEmpty());
    return isIdValid && isTokenValid && isSignatureValid;
  }

  @Override public String toString() {
    return "PendingPurchase{" +
        "\nProduct=" + Product +
        ",\nProviderReceipt=" + ProviderReceipt +
        ",\nSession=" + Session +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PendingPurchase that = (PendingPurchase) o;

    if (!equals(Product, that.Product)) return false;
    if (!equals(ProviderReceipt, that.ProviderReceipt)) return false;
    if (!equals(Session, that.Session)) return false;
    if (!equals(ProviderPurchaseData, that.ProviderPurchaseData)) return false;
    return equals(productIdentifier, that.productIdentifier);

  }

  /**
   * ProviderPurchaseData is left out of the hash even though equals compares it, and equal objects
   * still hash alike.
   */
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[]{Product, ProviderReceipt, Session, productIdentifier});
  }

  private boolean equals(Object a, Object b) {
    return (a == b) || (a != null && a.equals(b));
  }

}
