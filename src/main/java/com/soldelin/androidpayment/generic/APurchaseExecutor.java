/*
 * Base purchase executor that holds its collaborators (confirmator, session, config and delegate),
 * each injected through a setter and null until then. confirm moves the session's receipt JSON
 * into the confirmator and then triggers it, so both the session and the confirmator must be set
 * before confirm runs.
 */
package com.soldelin.androidpayment.generic;

import com.soldelin.androidpayment.IGContext;
import com.soldelin.androidpayment.IGPaymentConfig;
import com.soldelin.androidpayment.IGPaymentSession;
import com.soldelin.androidpayment.IGPurchaseConfirmator;
import com.soldelin.androidpayment.IGPurchaseExecutor;
import com.soldelin.androidpayment.PaymentLog;

public abstract class APurchaseExecutor<O extends IGContext> implements IGPurchaseExecutor<O>
{
    private final String TAG = APurchaseExecutor.class.getSimpleName();
    private IGPurchaseConfirmator purchaseConfirmator;
    private IGPaymentSession paymentSession;
    private IGPaymentConfig paymentConfig;
    private IGPurchaseExecutorDelegate executorDelegate;

    @Override
    public void confirm()
    {
        PaymentLog.v(TAG, "confirm");
        // The receipt is set before confirm is called so the confirmator acts on this session's
        // receipt; a missing session or confirmator throws NullPointerException here.
        getPurchaseConfirmator().setReceipt(getPaymentSession().getReceiptAsJSON());
        getPurchaseConfirmator().confirm();
    }

    public IGPaymentSession getPaymentSession()
    {
        return paymentSession;
    }

    @Override
    public void setPaymentSession(IGPaymentSession paymentSession)
    {
        this.paymentSession = paymentSession;
    }

    public IGPaymentConfig getPaymentConfig()
    {
        return paymentConfig;
    }

    @Override
    public void setPaymentConfig(IGPaymentConfig paymentConfig)
    {
        this.paymentConfig = paymentConfig;
    }

    public IGPurchaseExecutorDelegate getExecutorDelegate()
    {
        return executorDelegate;
    }

    @Override
    public void setExecutorDelegate(IGPurchaseExecutorDelegate executorDelegate)
    {
        this.executorDelegate = executorDelegate;
    }

    /**
     * The field is raw, so returning it as IGPurchaseConfirmator<O> is an unchecked conversion
     * that the annotation silences; nothing checks the context type here.
     */
    @SuppressWarnings("unchecked")
    public IGPurchaseConfirmator<O> getPurchaseConfirmator()
    {
        return purchaseConfirmator;
    }

    @Override
    public void setPurchaseConfirmator(IGPurchaseConfirmator purchaseConfirmator)
    {
        this.purchaseConfirmator = purchaseConfirmator;
    }
}
