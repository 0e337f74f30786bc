/*
 * Picks the actor builder for a configured payment provider; only Google Play is handled,
 * producing a builder bound to the given activity and config.
 */
package com.soldelin.androidpayment;

import android.app.Activity;

import com.soldelin.androidpayment.google.IGGooglePlayActorBuilder;

public class IGPaymentActorBuilderFactory {

    private final String TAG = IGPaymentActorBuilderFactory.class.getSimpleName();

    public IGPrototypeActorBuilder createActorBuilderWithProvider(IGPaymentConfig.ConfigPaymentProvider paymentProvider, Activity paymentActivity, IGPaymentConfig paymentConfig) {

        PaymentLog.v(TAG, "create actor builder with provider (GOOGLE)");

        if(paymentProvider == IGPaymentConfig.ConfigPaymentProvider.GooglePlay){
            return new IGGooglePlayActorBuilder(paymentActivity, paymentConfig);
        } else {
            // Any other provider throws UnsupportedOperationException naming it; a null provider
            // throws NullPointerException here instead.
            throw new UnsupportedOperationException("The google jar does not support " + paymentProvider.getAlternateName());
        }
    }
}
