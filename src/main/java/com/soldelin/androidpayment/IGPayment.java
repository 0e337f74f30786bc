/*
 * Carries the data for one purchase: product, player, market, world, expected price and currency,
 * plus optional tracking, user agent, bonus and CRM fields. Every constructor that takes arguments
 * chains down to the thirteen-argument one and fills the optional values it omits with null.
 * validatePayment decides which fields are required, with -1 as the unset marker for the two int
 * fields. The payment session and error are attached later through setters, and toParseableString
 * gives a pipe-separated summary.
 */
package com.soldelin.androidpayment;

@Api
public class IGPayment {

    /**
     * Error codes with fixed integer values 0 to 6 returned by getVal; these do not depend on
     * ordinal, so reordering the constants keeps each value.
     */
    @Api
    public enum IGPaymentError {
        @Api IGPaymentErrorUnknown(0),
        @Api IGPaymentErrorInnoPaymentInvalidResponse(1),
        @Api IGPaymentErrorInnoPaymentNotReachable(2),
        @Api IGPaymentErrorPaymentProviderNotReachable(3),
        @Api IGPaymentErrorPaymentProviderInvalidProductId(4),
        @Api IGPaymentErrorPaymentProviderUnavailableProductId(5),
        @Api IGPaymentErrorPaymentProviderUserCancelled(6);

        private int val;

        IGPaymentError(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * -1 means unset. validatePayment rejects a payment while either field still holds it, so a
     * real value of -1 cannot pass, while 0 and other negatives do.
     */
    private int playerId = -1;
    private int expectedPriceInCents = -1;

    private final String TAG = IGPayment.class.getSimpleName();

    protected IGProductIdentifier productIdentifier;
    private String developerPayload;
    private String paymentSessionTrackingId;
    private String userAgent;
    private String marketIdentifier;
    private String worldIdentifier;
    private String currencyIdentifier;
    /**
     * Boxed types so these can stay null when a shorter constructor leaves them out.
     */
    private Integer resourceBonusPercental;
    private Integer resourceBonusAbsolut;
    private Boolean oneTimeBonusApplicable;
    private String crmTargetId;

    private IGError error;
    /**
     * Null until setPaymentSession; IGItemDeliveryObservator reads the session id and token from
     * here.
     */
    private IGPaymentSession paymentSession;

    /**
     * Leaves every field unset, so validatePayment fails on productIdentifier until the fields are
     * filled in.
     */
    @Api
    public IGPayment() {
        // nothing to do
    }

    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String paymentSessionTrackingId, String userAgent, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier, Integer resourceBonusPercental, Integer resourceBonusAbsolut, Boolean oneTimeBonusApplicable, String crmTargetId) {
        this.productIdentifier = productIdentifier;
        this.developerPayload = developerPayload;
        this.paymentSessionTrackingId = paymentSessionTrackingId;
        this.userAgent = userAgent;
        this.marketIdentifier = marketIdentifier;
        this.worldIdentifier = worldIdentifier;
        this.playerId = playerId;
        this.expectedPriceInCents = expectedPriceInCents;
        this.currencyIdentifier = currencyIdentifier;
        this.resourceBonusPercental = resourceBonusPercental;
        this.resourceBonusAbsolut = resourceBonusAbsolut;
        this.oneTimeBonusApplicable = oneTimeBonusApplicable;
        this.crmTargetId = crmTargetId;
    }

    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String paymentSessionTrackingId, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier) {
        // Passes null for both userAgent and crmTargetId through the ten-argument constructor,
        // which then also nulls the bonus fields.
        this(productIdentifier, developerPayload, paymentSessionTrackingId, null, marketIdentifier, worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier, null);
    }

    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload,  String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier) {
        // Same as above without a tracking id, so every optional field ends up null.
        this(productIdentifier, developerPayload, null, marketIdentifier, worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier);
    }

    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String paymentSessionTrackingId, String userAgent, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier, String crmTargetId) {
        // The percent bonus and absolute bonus become null; the one-time bonus flag is nulled one
        // level further down.
        this(productIdentifier, developerPayload, paymentSessionTrackingId, userAgent, marketIdentifier, worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier, null, null, crmTargetId);
    }

    @Api
    public IGPayment(IGProductIdentifier productIdentifier, String developerPayload, String paymentSessionTrackingId, String userAgent, String marketIdentifier, String worldIdentifier, int playerId, int expectedPriceInCents, String currencyIdentifier, Integer resourceBonusPercental, Integer resourceBonusAbsolut, String crmTargetId) {
        // oneTimeBonusApplicable becomes null.
        this(productIdentifier, developerPayload, paymentSessionTrackingId, userAgent, marketIdentifier, worldIdentifier, playerId, expectedPriceInCents, currencyIdentifier, resourceBonusPercental, resourceBonusAbsolut, null, crmTargetId);
    }

    @Api
    protected void validatePayment() {

        PaymentLog.v(TAG, "validate payment");

        if (productIdentifier == null) {
            throw new IllegalArgumentException("Property \"productIdentifier\" must be set");
        }

        if (marketIdentifier == null) {
            throw new IllegalArgumentException("Property \"marketIdentifier\" must be set");
        }

        if (worldIdentifier == null) {
            throw new IllegalArgumentException("Property \"worldIdentifier\" must be set");
        }

        if (playerId == -1) {
            throw new IllegalArgumentException("Property \"playerId\" must be set");
        }

        if (expectedPriceInCents == -1) {
            throw new IllegalArgumentException("Property \"expectedPriceInCents\" must be set");
        }

        if (currencyIdentifier == null) {
            throw new IllegalArgumentException("Property \"currencyIdentifier\" must be set");
        }
    }

    @Api
    public String getProductId() {
        // Throws NullPointerException when productIdentifier is null; the id text is whatever
        // IGProductIdentifier.toString returns.
        return getProductIdentifier().toString();
    }

    @Api
    public IGProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Api
    public String getPaymentSessionTrackingId() {
        return paymentSessionTrackingId;
    }

    @Api
    public String getUserAgent() {
        return userAgent;
    }

    @Api
    public String getMarketIdentifier() {
        return marketIdentifier;
    }

    @Api
    public String getWorldIdentifier() {
        return worldIdentifier;
    }

    @Api
    public int getPlayerId() {
        return playerId;
    }
    @Api
    public int getExpectedPriceInCents() {
        return expectedPriceInCents;
    }

    @Api
    public String getCurrencyIdentifier() {
        return currencyIdentifier;
    }

    @Api
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Api
    public Integer getResourceBonusPercental() {
        return resourceBonusPercental;
    }

    @Api
    public Integer getResourceBonusAbsolut() {
        return resourceBonusAbsolut;
    }

    @Api
    public Boolean getOneTimeBonusApplicable() {
        return oneTimeBonusApplicable;
    }

    @Api
    public IGPaymentSession getPaymentSession() {
        return paymentSession;
    }

    @Api
    public void setPaymentSession(IGPaymentSession paymentSession) {
        this.paymentSession = paymentSession;
    }

    @Api
    public String getCrmTargetId() {
        return crmTargetId;
    }

    public IGError getError() {
        return error;
    }

    public void setError(IGError error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // error and paymentSession print through their own toString, so a chained IGError appears
        // here with its causes.
        return "IGPayment{" +
                "productIdentifier=" + productIdentifier +
                ", developerPayload='" + developerPayload + '\'' +
                ", paymentSessionTrackingId='" + paymentSessionTrackingId + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", marketIdentifier='" + marketIdentifier + '\'' +
                ", worldIdentifier='" + worldIdentifier + '\'' +
                ", playerId=" + playerId +
                ", expectedPriceInCents=" + expectedPriceInCents +
                ", currencyIdentifier='" + currencyIdentifier + '\'' +
                ", resourceBonusPercental=" + resourceBonusPercental +
                ", resourceBonusAbsolut=" + resourceBonusAbsolut +
                ", oneTimeBonusApplicable=" + oneTimeBonusApplicable +
                ", error=" + error +
                ", paymentSession=" + paymentSession +
                ", crmTargetId='" + crmTargetId + '\'' +
                '}';
    }

    public String toParseableString(){
        // Example: product P, player 7, market m, world w and no tracking id give
        // "IGPayment|P|7|m|w|null".
        return String.format("IGPayment|%s|%s|%s|%s|%s", productIdentifier, playerId, marketIdentifier, worldIdentifier, paymentSessionTrackingId);
    }
}
