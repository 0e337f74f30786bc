package com.soldelin.core.frontend.payment.provider;

import android.app.Activity;

import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

import org.json.JSONException;

/**
 * A store that the payment service buys through; its answers go to IPaymentProviderCallbacks.
 */
public interface IPaymentProvider
{
    void initialize(Activity mainActivity, IPaymentProviderCallbacks callbacks);

    String getProviderName();

    boolean isServiceAvailable();

    void connect();

    void disconnect();

    boolean isConnected();

    boolean isSubscriptionsSupported();

    void requestProducts(List<String> productIdentifiers);

    void requestProducts(List<String> productIdentifiers, boolean allowPartialResults);

    /** The cached product with this id, or null. */
    PaymentProduct getProduct(String productIdentifier);

    int getProductsAmount();

    void requestPendingPurchases();

    void purchase(PaymentPurchase purchase);

    /** Buys the purchase's subscription in place of activeSubscription. */
    void purchase(PaymentPurchase purchase, PaymentProduct activeSubscription);

    void consume(PaymentPurchase purchase);

    /** The receipt as the payment session server takes it. */
    String createReceiptPayloadJson(PaymentPurchase purchase) throws JSONException;
}
