package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * What the game calls on the payment service; the answers go to its IPaymentCallbacks.
 */
public interface IPaymentService
{
    void initialize();

    String getProviderName();

    void connect(PaymentConfig config);

    void disconnect();

    boolean isConnected();

    void requestProducts(List<String> productIds);

    void purchase(PaymentPurchase purchase);

    /** Buys a subscription that replaces the one with oldProductId. */
    void purchase(PaymentPurchase purchase, String oldProductId);

    void consume(PaymentPurchase purchase);

    void requestPendingPurchases(boolean autoResolve);

    void continuePendingPurchases();

    String createPaymentSessionTrackingId();
}
