/*
 * Defines the store-side purchase actor. A copy is made from a prototype for a given context, then
 * configured through setPaymentConfig, setExecutorDelegate, setPaymentSession and
 * setPurchaseConfirmator before buy is called. It reports back through its delegate with either
 * receipt data plus a signature or an executor error, and confirm finishes the purchase
 * afterwards.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

/**
 * the interface for the purchase executor.
 * initiator for the store to pay for it.
 */
public interface IGPurchaseExecutor<O extends IGContext>
{
    public IGPurchaseExecutor createCopyWith(O context);

    public interface IGPurchaseExecutorDelegate
    {
        void purchaseExecutorDidFinishPurchaseWithReceiptData(String data, String signature);

        void purchaseExecutorDidFailWithError(IGError<IGPurchaseExecutorError, String> error);
    }

    /**
     * start purchase
     * @param activity
     */
    boolean startPurchasing(Activity activity);

    void setPaymentSession(IGPaymentSession paymentSession);

    void setPaymentConfig(IGPaymentConfig paymentConfig);

    void onPurchaseActivityDestroy();

    void cancelPurchase();

    void setExecutorDelegate(IGPurchaseExecutor.IGPurchaseExecutorDelegate executorDelegate);

    void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator);

    void buy();

    void confirm();

    boolean isPurchaseInProgress();
}
