package com.soldelin.core.frontend.payment.storage;

import android.app.Activity;

import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

/**
 * Keeps each purchase's session across restarts, so that an interrupted purchase finds it again.
 */
public interface ISessionStorage
{
    void initialize(Activity activity);

    void add(PaymentPurchase purchase);

    void remove(PaymentPurchase purchase);

    /** The stored session of the purchase's product, or null. */
    PaymentSession get(PendingPurchase purchase);
}
