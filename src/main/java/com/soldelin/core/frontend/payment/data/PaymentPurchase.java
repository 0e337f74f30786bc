/*
 * Completed purchase that extends PendingPurchase with a signature, feature type strings, a
 * developer payload, a locale, a tracking id and bonus values. Constructors chain down to the
 * ten-argument form, which alone assigns the final fields; the four-argument form fills the rest
 * with empty strings, zeros and false. A pending purchase is promoted by copying its product,
 * session, receipt and raw purchase data after that chain has run. equals defers to
 * PendingPurchase first, so both the inherited fields and the added fields must match.
 */
package com.soldelin.core.frontend.payment.data;

import java.util.Arrays;

/**
 * Represents a (successful) purchase.
 */
public class PaymentPurchase extends PendingPurchase {

  public final boolean OneTimeBonusApplicable;
  public final int MarketBonusPercental;
  public final int MarketBonusAbsolute;
  public final String DeveloperPayload;
  public final String CrmTrackingId;
  public final String Locale;
  public final String Signature;
  public final String FeatureMainType;
  public final String FeatureSubType;

  public PaymentPurchase() {
    this("", "", "", "");
  }

  public PaymentPurchase(String productIdentifier, String signature, String featureMainType,
                         String featureSubType) {
    this(productIdentifier, signature, featureMainType, featureSubType, "", "", "", 0, 0, false);
  }

  /**
   * The identifier comes from getProductIdentifier, so a set Product overrides the pending
   * purchase's own identifier. The inherited references are copied afterwards, because the chained
   * constructor leaves them null.
   */
  public PaymentPurchase(PendingPurchase pendingPurchase) {
    this(pendingPurchase.getProductIdentifier(), "", "", "");
    Product = pendingPurchase.Product;
    Session = pendingPurchase.Session;
    ProviderReceipt = pendingPurchase.ProviderReceipt;
    ProviderPurchaseData = pendingPurchase.ProviderPurchaseData;
  }

  public PaymentPurchase(String productIdentifier, String signature, String featureMainType,
                         String featureSubType, String developerPayload,
                         String locale, String crmTrackingId, final int marketBonusAbsolute,
                         final int marketBonusPercental, final boolean oneTimeBonusApplicable) {
    // The inherited protected identifier is set directly because PendingPurchase has no setter.
    // getProductIdentifier returns it only while Product is null.
    this.productIdentifier = productIdentifier;
    Signature = signature;
    FeatureMainType = featureMainType;
    FeatureSubType = featureSubType;
    DeveloperPayload = developerPayload;
    Locale = locale;
    CrmTrackingId = crmTrackingId;
    MarketBonusAbsolute = marketBonusAbsolute;
    MarketBonusPercental = marketBonusPercental;
    OneTimeBonusApplicable = oneTimeBonusApplicable;
  }

  @Override public String toString() {
    return "PaymentPurchase{" +
        "\nProduct=" + Product +
        ",\nDeveloperPayload='" + DeveloperPayload + '\'' +
        ",\nCrmTrackingId='" + CrmTrackingId + '\'' +
        ",\nOneTimeBonusApplicable=" + OneTimeBonusApplicable +
        ",\nMarketBonusPercental=" + MarketBonusPercental +
        ",\nMarketBonusAbsolute=" + MarketBonusAbsolute +
        ",\nLocale='" + Locale + '\'' +
        ",\nSession=" + Session +
        ",\nProviderReceipt=" + ProviderReceipt +
        ",\nSignature=" + Signature +
        ",\nFeatureMainType=" + FeatureMainType +
        ",\nFeatureSubType=" + FeatureSubType +
        ",\n" + super.toString() +
        '}';
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // The superclass check already rejects any difference in product, receipt, session, raw
    // purchase data or identifier.
    if (!super.equals(o)) return false;

    PaymentPurchase that = (PaymentPurchase) o;

    if (MarketBonusAbsolute != that.MarketBonusAbsolute) return false;
    if (MarketBonusPercental != that.MarketBonusPercental) return false;
    if (OneTimeBonusApplicable != that.OneTimeBonusApplicable) return false;
    if (!equals(Signature, that.Signature)) return false;
    if (!equals(FeatureMainType, that.FeatureMainType)) return false;
    if (!equals(FeatureSubType, that.FeatureSubType)) return false;
    if (!equals(DeveloperPayload, that.DeveloperPayload)) return false;
    if (!equals(Locale, that.Locale)) return false;
    return equals(CrmTrackingId, that.CrmTrackingId);

  }

  /**
   * Adds the inherited hash to a hash of the added fields. Product, ProviderReceipt and Session
   * feed both parts, and ProviderPurchaseData feeds neither, yet equal objects still produce equal
   * sums.
   */
  @Override public int hashCode() {
    int result = super.hashCode();
    result = result + Arrays.hashCode(new Object[]{OneTimeBonusApplicable, MarketBonusPercental, MarketBonusAbsolute,
                                                   DeveloperPayload, CrmTrackingId, Locale, Signature,
                                                   FeatureMainType,
                                                   FeatureSubType, Product, ProviderReceipt, Session});
    return result;
  }

  private boolean equals(Object a, Object b) {
    return (a == b) || (a != null && a.equals(b));
  }
}
