/*
 * Builds the parameters for a create-session request by copying identifiers, price and bonus
 * values out of a PaymentConfig and a PaymentPurchase, plus a tracking id and a provider supplied
 * by the caller. All fourteen fields are public, set once in the constructor and marked with
 * PaymentJsonField, and toString prints every one of them.
 */
package com.soldelin.core.frontend.payment.sessionapi.payload.threeone;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.PaymentJsonField;
import com.soldelin.core.frontend.payment.sessionapi.payload.IPaymentSessionApiCreateSessionPayload;

public class PaymentSessionApi31CreateSessionPayload implements IPaymentSessionApiCreateSessionPayload {
    @PaymentJsonField
    public String game;
    @PaymentJsonField
    public String market;
    @PaymentJsonField
    public int player;
    @PaymentJsonField
    public String world;
    @PaymentJsonField
    public String provider;
    @PaymentJsonField
    public String productId;
    /**
     * Integer price in cents taken from the product, so a price of 4.99 is carried as 499, paired
     * with the currency code below.
     */
    @PaymentJsonField
    public int amount;
    @PaymentJsonField
    public String currency;
    @PaymentJsonField
    public String userAgent;
    @PaymentJsonField
    public int bonusPercental;
    @PaymentJsonField
    public int bonusFix;
    @PaymentJsonField
    public boolean oneTimeBonusApplicable;
    @PaymentJsonField
    public String paymentSessionTrackingId;
    @PaymentJsonField
    public String targetId;

    /**
     * paymentConfig, paymentPurchase and its Product are dereferenced without checks, so each must
     * be non-null; the two string arguments are stored as given, null included.
     */
    public PaymentSessionApi31CreateSessionPayload(PaymentConfig paymentConfig, PaymentPurchase paymentPurchase, final String paymentSessionTrackingId, final String provider) {
        this.game = paymentConfig.GameName;
        this.market = paymentConfig.Market;
        this.player = paymentConfig.PlayerId;
        this.world = paymentConfig.WorldId;
        this.productId = paymentPurchase.Product.ProductIdentifier;
        this.provider = provider;
        this.bonusPercental = paymentPurchase.MarketBonusPercental;
        // bonusPercental gets the purchase's percentage market bonus and bonusFix gets the
        // absolute one.
        this.bonusFix = paymentPurchase.MarketBonusAbsolute;
        this.oneTimeBonusApplicable = paymentPurchase.OneTimeBonusApplicable;
        // targetId carries the purchase's CRM tracking id, which is separate from the session
        // tracking id passed in.
        this.targetId = paymentPurchase.CrmTrackingId;

        this.userAgent = paymentConfig.UserAgent;
        this.amount = paymentPurchase.Product.PriceInCents;
        this.currency = paymentPurchase.Product.CurrencyCode;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the numbers and the flag are not, so a
        // null string prints as 'null'.
        return "PaymentSessionApi31CreateSessionPayload{" +
                "game='" + game + '\'' +
                ", market='" + market + '\'' +
                ", player=" + player +
                ", world='" + world + '\'' +
                ", provider='" + provider + '\'' +
                ", productId='" + productId + '\'' +
                ", amount=" + amount +
                ", currency='" + currency + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", bonusPercental=" + bonusPercental +
                ", bonusFix=" + bonusFix +
                ", oneTimeBonusApplicable=" + oneTimeBonusApplicable +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", targetId='" + targetId + '\'' +
                '}';
    }
}
