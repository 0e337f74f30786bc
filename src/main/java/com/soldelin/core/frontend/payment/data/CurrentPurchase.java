/*
 * Tracks one purchase's state and transaction id; it starts in NO_PURCHASE_PRESENT, and returning
 * to that state clears the id.
 */
package com.soldelin.core.frontend.payment.data;

import com.soldelin.core.frontend.payment.enums.PaymentPurchaseState;

public class CurrentPurchase
{
    private PaymentPurchaseState mState;
    private String mTransactionId;

    public CurrentPurchase()
    {
        mState = PaymentPurchaseState.NO_PURCHASE_PRESENT;
    }

    public PaymentPurchaseState getState()
    {
        return mState;
    }

    public void setState(PaymentPurchaseState state)
    {
        if (state == PaymentPurchaseState.NO_PURCHASE_PRESENT)
        {
            // Only this state drops the id; every other state keeps whatever setTransactionId
            // stored until the purchase is reset.
            mTransactionId = null;
        }

        mState = state;
    }

    public String getTransactionId()
    {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId)
    {
        mTransactionId = transactionId;
    }
}
