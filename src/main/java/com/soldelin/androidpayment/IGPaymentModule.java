/*
 * Entry point of the payment library: it builds a provider-specific actor builder from a config,
 * then delegates product requests, activity results and lifecycle calls to it. One shared instance
 * lives in a static field; getModule with arguments creates it once, and later calls reuse it and
 * only resume it with the new activity, ignoring the config passed. onDestroy releases the builder
 * and clears the shared instance so the next getModule builds afresh.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;

public class IGPaymentModule {
    private static IGPaymentModule instance;
    private static final String TAG = IGPaymentModule.class.getSimpleName();
    private IGPrototypeActorBuilder paymentActorBuilder;
    private IGPaymentQueue paymentQueue;
    private IGPaymentActorBuilderFactory actorBuilderFactory;

    private IGPaymentModule(Activity activity, IGPaymentConfig paymentConfig) {
        if (paymentConfig == null) {
            throw new IllegalArgumentException("Config may not be null!");
        }

        PaymentLog.v(TAG, "instantiating payment module");

        this.actorBuilderFactory = new IGPaymentActorBuilderFactory();
        this.paymentActorBuilder = this.actorBuilderFactory.createActorBuilderWithProvider(paymentConfig.getConfigPaymentProvider(), activity, paymentConfig);
        this.paymentQueue = new IGPaymentQueue(paymentActorBuilder);
    }

    /**
     * Builds a module around a supplied builder without touching the shared instance, so
     * getModule() does not return it; actorBuilderFactory stays null here.
     */
    public IGPaymentModule(IGPrototypeActorBuilder actorBuilder) {
        this.paymentActorBuilder = actorBuilder;
        this.paymentQueue = new IGPaymentQueue(actorBuilder);
    }

    /**
     * The config is only read on the first call; later calls ignore it even if it differs.
     */
    public static IGPaymentModule getModule(Activity activity, IGPaymentConfig paymentConfig) {
        if (instance == null) {
            PaymentLog.v(TAG, "getModule new Instance");

            instance = new IGPaymentModule(activity, paymentConfig);
        } else {
            PaymentLog.v(TAG, "getModule existing instance");

            instance.onResume(activity);
        }

        return instance;
    }

    /**
     * Returns null until the two-argument getModule has run, and again after onDestroy on the
     * shared instance.
     */
    public static IGPaymentModule getModule() {
        return instance;
    }

    public IGPaymentActorBuilder getActorBuilder() {
        return this.paymentActorBuilder;
    }

    public IGProductRequest generateProductRequest() {
        return paymentActorBuilder.buildProductRequest();
    }

    public void requestValidProductsForIds(String[] productIds, IGProductRequest.IGProductRequestDelegate delegate) {
        PaymentLog.v(TAG, "request valid products for ids");

        // Each call builds a fresh request; the delegate is set before the request starts so its
        // results have somewhere to go.
        IGProductRequest request = paymentActorBuilder.buildProductRequest();
        request.setProductRequestDelegate(delegate);
        request.requestValidProductIds(productIds);
    }

    public IGPaymentQueue getPaymentQueue() {
        return paymentQueue;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return paymentActorBuilder.handleActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        paymentActorBuilder.pause();
    }

    public void onResume(Activity activity) {
        PaymentLog.v(TAG, "on resume");
        paymentActorBuilder.resume(activity);
    }

    public void onDestroy() {
        paymentActorBuilder.destroy();
        // The identity check keeps a module built with the public constructor from clearing the
        // shared one.
        if (instance == this) {
            instance = null;
        }
    }
}
