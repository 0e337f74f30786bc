/*
 * Stand-in for the Play Store app's own data (the Play Store is not rebuilt): one store on the
 * device, shared by the in-app billing service stand-in (IInAppBillingService) and the Play
 * Billing Library stand-in (com.android.billingclient.api). The host fills the catalogue. Every
 * purchase ends unpaid, unless code among the tests sets a paying checkout.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {

    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    /** A catalogue item. */
    public static final class Product {
        public final String id;
        public final String type;
        public final String title;
        public final String description;
        public final long priceMicros;
        public final String currency;

        public Product(String id, String type, String title, String description, long priceMicros, String currency) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.description = description;
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public String price() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(priceMicros / 1_000_000.0);
        }

        /** The product's details as the store sends them. */
        public String json() {
            try {
                return new JSONObject().put("productId", id).put("type", type).put("title", title)
                        .put("description", description).put("price", price())
                        .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A paid purchase, owned until it is consumed. */
    public static final class Purchase {
        public final String orderId;
        public final String productId;
        public final String type;
        public final String token;
        public final String developerPayload;
        /** The purchase's JSON, as the store sends it. */
        public final String data;
        public final String signature;
        public boolean acknowledged;

        Purchase(String packageName, Product product, String developerPayload) {
            this.orderId = "GPA." + UUID.randomUUID();
            this.productId = product.id;
            this.type = product.type;
            this.token = UUID.randomUUID().toString();
            this.developerPayload = developerPayload;
            try {
                JSONObject json = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                        .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("purchaseToken", token);
                if (developerPayload != null) {
                    json.put("developerPayload", developerPayload);
                }
                this.data = json.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            this.signature = sign(data);
        }
    }

    /** Decides at the purchase screen whether the buyer pays. */
    public interface Checkout {
        boolean pays(Product product);
    }

    /** The buyer never pays: the purchase screen ends as cancelled by the user. */
    public static final Checkout UNPAID = product -> false;

    public static Checkout checkout = UNPAID;

    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();

    private PlayStore() {
    }

    /** Empties the store and makes it unpaid again. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        checkout = UNPAID;
    }

    public static synchronized void add(Product product) {
        catalogue.put(product.id, product);
    }

    public static synchronized Product product(String id) {
        return catalogue.get(id);
    }

    public static synchronized Purchase owned(String productId) {
        return owned.get(productId);
    }

    /** The owned purchases of a type ("inapp" or "subs"). */
    public static synchronized List<Purchase> ownedOfType(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (purchase.type.equals(type)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    /**
     * The purchase screen: the checkout decides whether the buyer pays; a paid purchase is owned
     * from then on. Null when the buyer does not pay.
     */
    public static synchronized Purchase buy(String packageName, String productId, String developerPayload) {
        Product product = catalogue.get(productId);
        if (product == null || owned.containsKey(productId) || !checkout.pays(product)) {
            return null;
        }
        Purchase purchase = new Purchase(packageName, product, developerPayload);
        owned.put(productId, purchase);
        return purchase;
    }

    /** Drops the owned purchase with this token; false when none has it. */
    public static synchronized boolean consume(String token) {
        Purchase purchase = byToken(token);
        return purchase != null && owned.remove(purchase.productId) != null;
    }

    /** Marks the owned purchase with this token as acknowledged; false when none has it. */
    public static synchronized boolean acknowledge(String token) {
        Purchase purchase = byToken(token);
        if (purchase == null) {
            return false;
        }
        purchase.acknowledged = true;
        return true;
    }

    private static Purchase byToken(String token) {
        for (Purchase purchase : owned.values()) {
            if (purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /** The store's signature of a purchase's data. */
    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
