/*
 * Holds one payment session: state, id, product, price in cents, currency, market, world, player
 * and access token, plus a receipt and signature that are attached later. The JSON constructor
 * reads these fields from a server object; the setters allow building one by hand. IGPaymentQueue
 * attaches the session to a payment and copies the stored receipt onto it before a restored
 * purchase. Its token and session id are what the cancel request sends.
 */
package com.soldelin.androidpayment;

import org.json.JSONException;
import org.json.JSONObject;

@Api
public class IGPaymentSession {
    private static final String TAG = IGPaymentSession.class.getSimpleName();

    // json attributes
    private static final String STATUS = "status";
    /**
     * The only status value treated specially. Any other status string maps to Open.
     */
    private static final String STATE_DONE = "done";
    private static final String TOKEN = "token";
    private static final String SESSION_ID = "sessionId";
    private static final String PRODUCT_ID = "productId";
    private static final String MARKET = "market";
    private static final String WORLD = "world";
    private static final String PLAYER = "player";
    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";

    private IGPaymentSessionState state;
    private IGProductIdentifier productIdentifier;
    private int sessionId;
    /**
     * The integer amount as read, for example an amount of 499 stays 499.
     */
    private int priceInCents;
    private String token;
    private String currency;
    private String market;
    private String world;
    private String player;
    /**
     * Never read from JSON. These two fields are set only through setReceiptAndSignature.
     */
    private String receiptAsJSON;
    private String receiptSignature;

    @Api
    public IGPaymentSession() {

    }

    public IGPaymentSession(JSONObject jsonObject) {
        // getString and getInt throw on a missing key. The catch only logs, so fields read before
        // the failing key keep their values and later ones keep defaults. Example: with no
        // "market" key, token, state, sessionId and product are set, while market, world, player
        // and currency stay null and priceInCents stays 0.
        try {
            this.token = jsonObject.getString(TOKEN);

            String status = jsonObject.getString(STATUS);
            // Exact, case-sensitive match on "done".
            if(status.equals(STATE_DONE)) {
                state = IGPaymentSessionState.IGPaymentSessionStateDone;
            } else {
                state = IGPaymentSessionState.IGPaymentSessionStateOpen;
            }

            this.sessionId = jsonObject.getInt(SESSION_ID);
            // The product id is optional. The has check skips it without throwing, leaving
            // productIdentifier null.
            if(jsonObject.has(PRODUCT_ID)) {
                String productId = jsonObject.getString(PRODUCT_ID);
                if (productId != null) {
                    this.productIdentifier = new IGProductIdentifier(productId);
                }
            }
            this.market = jsonObject.getString(MARKET);
            this.world = jsonObject.getString(WORLD);
            this.player = jsonObject.getString(PLAYER);
            this.priceInCents = jsonObject.getInt(AMOUNT);
            this.currency = jsonObject.getString(CURRENCY);
        } catch (JSONException e) {
            PaymentLog.e(TAG, "construction failed");
        }
        PaymentLog.v(TAG, "created payment session %s", this);
    }

    @Api
    public enum IGPaymentSessionState {
        /**
         * Each state carries a numeric code, 0 for Open and 1 for Done, returned by getVal.
         */
        @Api
        IGPaymentSessionStateOpen(0),
        @Api
        IGPaymentSessionStateDone(1);

        private int val;

        IGPaymentSessionState(int val) {
            this.val = val;
        }

        public int getVal() {
            return val;
        }
    }

    @Api
    public IGPaymentSessionState getState() {
        return state;
    }

    @Api
    public String getToken() {
        return token;
    }

    @Api
    public IGProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Api
    public String getMarket() {
        return market;
    }

    @Api
    public String getWorld() {
        return world;
    }

    @Api
    public String getPlayer() {
        return player;
    }

    @Api
    public int getPriceInCents() {
        return priceInCents;
    }

    @Api
    public String getCurrency() {
        return currency;
    }

    @Api
    public int getSessionId() {
        return sessionId;
    }

    /**
     * Receipt and signature are set together as one pair.
     */
    public void setReceiptAndSignature(String receiptAsJSON, String receiptSignature) {
        this.receiptAsJSON = receiptAsJSON;
        this.receiptSignature = receiptSignature;
    }

    @Api
    public String getReceiptAsJSON() {
        return receiptAsJSON;
    }

    @Api
    public String getReceiptSignature() {
        return receiptSignature;
    }

    @Api
    public void setState(IGPaymentSessionState state) {
        this.state = state;
    }

    @Api
    public void setProductIdentifier(IGProductIdentifier productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    @Api
    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Api
    public void setPriceInCents(int priceInCents) {
        this.priceInCents = priceInCents;
    }

    @Api
    public void setToken(String token) {
        this.token = token;
    }

    @Api
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Api
    public void setMarket(String market) {
        this.market = market;
    }

    @Api
    public void setWorld(String world) {
        this.world = world;
    }

    @Api
    public void setPlayer(String player) {
        this.player = player;
    }

    @Override
    public String toString() {
        // Every field is included, token and receipt data among them, and this string is what the
        // log calls in this package print.
        return "IGPaymentSession{" +
                "state=" + state +
                ", productIdentifier=" + productIdentifier +
                ", sessionId=" + sessionId +
                ", priceInCents=" + priceInCents +
                ", token='" + token + '\'' +
                ", currency='" + currency + '\'' +
                ", market='" + market + '\'' +
                ", world='" + world + '\'' +
                ", player='" + player + '\'' +
                ", receiptAsJSON='" + receiptAsJSON + '\'' +
                ", receiptSignature='" + receiptSignature + '\'' +
                '}';
    }
}
