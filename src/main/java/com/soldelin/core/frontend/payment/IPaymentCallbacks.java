/*
 * Declares the game's side of the payment flow: initialization, connecting, product requests,
 * purchases, consuming and pending-purchase requests each report success or failure through these
 * methods, and every failure carries a PaymentError.
 */
package com.soldelin.core.frontend.payment;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;

import java.util.List;

/**
 * The game's side of the payment service: each call answers one of IPaymentService's.
 */
public interface IPaymentCallbacks
{
    void onInitializationSuccess();

    void onInitializationFailed(PaymentError error);

    void onConnectSuccess();

    void onConnectFailed(PaymentError error);

    void onDisconnected();

    void onProductsRequestSuccess(List<PaymentProduct> products);

    void onProductsRequestFailed(PaymentError error);

    void onPurchaseSubmittedToWallet(PaymentPurchase purchase);

    void onPurchaseCancelled(PaymentPurchase purchase);

    /**
     * Passes the purchase along with the error, so the game can tell which purchase failed.
     */
    void onPurchaseFailed(PaymentError error, PaymentPurchase purchase);

    void onConsumeSuccess(PaymentPurchase purchase);

    void onConsumeFailed(PaymentError error, PaymentPurchase purchase);

    void onPendingPurchasesRequestSuccess(List<PaymentPurchase> purchases);

    void onPendingPurchasesRequestFailed(PaymentError error);

    void onContinuePendingPurchasesFinished();
}
