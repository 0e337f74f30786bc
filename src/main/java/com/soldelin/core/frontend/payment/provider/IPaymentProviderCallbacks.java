/*
 * Lets a store provider report back to the payment service. Initialization, connecting, product
 * requests, pending-purchase requests, purchasing and consuming each have a success and a failure
 * callback; purchases also have a cancelled one, and disconnecting has its own.
 */
package com.soldelin.core.frontend.payment.provider;

import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

import java.util.List;

/**
 * What a provider reports back to the payment service.
 */
public interface IPaymentProviderCallbacks
{
    void onProviderInitializationSuccess();

    void onProviderInitializationFailed(PaymentError error);

    void onProviderConnectSuccess();

    void onProviderConnectFailed(PaymentError error);

    void onProviderDisconnected();

    void onProviderProductsRequestSuccess(List<PaymentProduct> products);

    void onProviderProductsRequestFailed(PaymentError error);

    /**
     * Pending purchases arrive as PendingPurchase objects, not as the PaymentPurchase that the
     * purchase callbacks pass.
     */
    void onProviderPendingPurchasesRequestSuccess(List<PendingPurchase> pendingPurchases);

    void onProviderPendingPurchasesRequestFailed(PaymentError error);

    void onProviderPurchaseSuccess(PaymentPurchase purchase);

    void onProviderPurchaseFailed(PaymentError error, PaymentPurchase purchase);

    void onProviderPurchaseCancelled(PaymentPurchase purchase);

    void onProviderPurchaseConsumeSuccess(PaymentPurchase purchase);

    void onProviderPurchaseConsumeFailed(PaymentError error, PaymentPurchase purchase);
}
