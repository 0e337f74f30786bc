/*
 * Saves a purchase's PaymentSession as Gson JSON in the activity's private SharedPreferences,
 * under the purchase's product id, and reads or deletes it by that same key. initialize must run
 * first, because every other method uses mPreferences.
 */
package com.soldelin.core.frontend.payment.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;

/**
 * Keeps each purchase's session as JSON in the activity's private preferences, keyed by product id.
 */
public class SessionStorage implements ISessionStorage
{
    private final Gson mGson = new Gson();
    private SharedPreferences mPreferences;

    @Override
    public void initialize(Activity activity)
    {
        mPreferences = activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void add(PaymentPurchase purchase)
    {
        if (purchase.Session != null)
        {
            // A purchase without a session writes nothing, so an earlier entry for the product
            // stays; a second add for the same product overwrites the first.
            mPreferences.edit().putString(purchase.getProductIdentifier(), mGson.toJson(purchase.Session)).apply();
        }
    }

    @Override
    public void remove(PaymentPurchase purchase)
    {
        mPreferences.edit().remove(purchase.getProductIdentifier()).apply();
    }

    @Override
    public PaymentSession get(PendingPurchase purchase)
    {
        String session = mPreferences.getString(purchase.getProductIdentifier(), null);
        // An absent key gives null; otherwise Gson rebuilds the session from the stored string.
        return (session == null) ? null : mGson.fromJson(session, PaymentSession.class);
    }
}
