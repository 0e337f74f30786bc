/*
 * Collects the values for creating a payment session in one object. The constructor copies game,
 * market, world, player, user agent and referrer from PaymentConfig. It copies product, price,
 * currency, bonuses, signature, payload, locale and CRM id from PaymentPurchase, and takes the
 * tracking id and provider name as arguments. Each public field carries @PaymentJsonField, and
 * toString renders all of them for logging.
 */
package com.soldelin.core.frontend.payment.sessionapi.payload.fourzero;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;
import com.soldelin.core.frontend.payment.sessionapi.payload.IPaymentSessionApiCreateSessionPayload;

public class PaymentSessionApi40CreateSessionPayload implements
        IPaymentSessionApiCreateSessionPayload {

    @PaymentJsonField
    public String game;

    @PaymentJsonField
    public String market;
    
    @PaymentJsonField
    public int playerId;

    @PaymentJsonField
    public String worldId;

    @PaymentJsonField
    public String provider;

    @PaymentJsonField
    public String productId;

    /**
     * Copied unchanged from Product.PriceInCents with no unit conversion, so 499 stays 499.
     */
    @PaymentJsonField
    public int price;

    @PaymentJsonField
    public String currency;

    @PaymentJsonField
    public String marketReferrer;

    /**
     * Both bonus values are copied from the purchase as given, with no range check or
     * recomputation.
     */
    @PaymentJsonField
    public int marketBonusPercental;
    @PaymentJsonField
    public int marketBonusAbsolute;
    @PaymentJsonField
    public boolean oneTimeBonusApplicable;
    
    @PaymentJsonField
    public String paymentSessionTrackingId;

    @PaymentJsonField
    public String payload;

    @PaymentJsonField
    public String signature;

    @PaymentJsonField
    public String userAgent;

    @PaymentJsonField
    public String crmTargetId;

    @PaymentJsonField
    public String locale;

    /**
     * config, purchase and purchase.Product are dereferenced without checks, so a null among them
     * throws NullPointerException; null strings inside them are stored as given.
     */
    public PaymentSessionApi40CreateSessionPayload(PaymentConfig config, PaymentPurchase purchase, String paymentSessionTrackingId, String providerName) {
        game = config.GameName;
        market = config.Market;
        worldId = config.WorldId;
        playerId = config.PlayerId;
        
        productId = purchase.Product.ProductIdentifier;
        provider = providerName;

        marketBonusPercental = purchase.MarketBonusPercental;
        marketBonusAbsolute = purchase.MarketBonusAbsolute;
        oneTimeBonusApplicable = purchase.OneTimeBonusApplicable;
        // crmTargetId takes the purchase's CrmTrackingId value.
        crmTargetId = purchase.CrmTrackingId;

        currency = purchase.Product.CurrencyCode;
        // The this qualifier is required here because the parameter has the same name as the
        // field.
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        signature = purchase.Signature;
        userAgent = config.UserAgent;
        price = purchase.Product.PriceInCents;
        payload = purchase.DeveloperPayload;
        locale = purchase.Locale;
        marketReferrer = config.MarketReferrer;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order, quoting each string except locale; a null string
        // appends as the text null.
        final StringBuffer sb = new StringBuffer("PaymentSessionApi40CreateSessionPayload{");
        sb.append("game='").append(game).append('\'');
        sb.append(", market='").append(market).append('\'');
        sb.append(", playerId=").append(playerId);
        sb.append(", worldId='").append(worldId).append('\'');
        sb.append(", provider='").append(provider).append('\'');
        sb.append(", productId='").append(productId).append('\'');
        sb.append(", price=").append(price);
        sb.append(", currency='").append(currency).append('\'');
        sb.append(", marketReferrer='").append(marketReferrer).append('\'');
        sb.append(", marketBonusPercental=").append(marketBonusPercental);
        sb.append(", marketBonusAbsolute=").append(marketBonusAbsolute);
        sb.append(", oneTimeBonusApplicable=").append(oneTimeBonusApplicable);
        sb.append(", paymentSessionTrackingId='").append(paymentSessionTrackingId).append('\'');
        sb.append(", payload='").append(payload).append('\'');
        sb.append(", signature='").append(signature).append('\'');
        sb.append(", userAgent='").append(userAgent).append('\'');
        sb.append(", crmTargetId='").append(crmTargetId).append('\'');
        sb.append(", locale=").append(locale);
        sb.append('}');
        return sb.toString();
    }
}
