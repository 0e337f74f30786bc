/*
 * Abstracts a payment provider as the source of every piece a purchase flow needs, from connecting
 * and product requests through session handling, purchase execution, validation, confirmation and
 * delivery observation. Most build methods take the caller's delegate, and several take the
 * IGPaymentSession the built object should work on. It also carries lifecycle hooks, the
 * connection state, the provider-specific context of type O, and a way to pass activity results
 * through.
 */
package com.soldelin.androidpayment;

import android.app.Activity;
import android.content.Intent;

import com.soldelin.androidpayment.network.IGConnector;

public interface IGPaymentActorBuilder<O extends IGContext> {

    /**
     * Gives the builder the current Activity; pause and destroy are its counterparts in the
     * lifecycle.
     */
    void resume(Activity activity);

    void pause();

    IGConnector buildConnector(IGConnectorDelegate delegate);

    IGRestorePaymentsExecutor buildRestorePaymentsExecutor();

    O getContext();

    IGProductRequest buildProductRequest();

    IGPurchaseExecutor buildPurchaseExecutor(IGPurchaseExecutor.IGPurchaseExecutorDelegate delegate, IGPaymentSession paymentSession);

    IGPurchaseTransaction buildPurchaseTransaction(IGPurchaseTransaction.IGPurchaseTransactionDelegate delegate, IGPaymentSession paymentSession);

    IGPurchaseValidator buildPurchaseValidator(IGPurchaseValidator.IGPurchaseValidatorDelegate delegate, IGPaymentSession paymentSession);

    IGPurchaseConfirmator buildPurchaseConfirmator(IGPaymentSession paymentSession);

    /**
     * Overload that confirms by item signature rather than by a payment session.
     */
    IGPurchaseConfirmator buildPurchaseConfirmator(String itemSignature);

    IGItemDeliveryObservator buildItemDeliveryObservator(IGItemDeliveryObservatorDelegate delegate);

    IGPurchaseExecutor getPurchaseExecutor();

    /**
     * Returns whether the result was consumed, in the same way as ActivityResultReceivable.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    IGPaymentSessionCreator buildPaymentSessionCreator(IGPaymentSessionCreator.IGPaymentSessionCreatorDelegate delegate, IGPayment igPayment);

    IGConnector getConnector();

    boolean isConnected();

    void destroy();

    /**
     * Takes a restorable payment rather than an IGPayment, for requesting a session to restore.
     */
    IGPaymentSessionRequest buildPaymentSessionRequest(IGPaymentSessionRequest.IGSessionRequestDelegate delegate, IGRestorablePayment payment);

    Authentificator buildAuthentificator(AuthentificationDelegate delegate);

    StoreInstaller buildStoreInstaller(StoreInstaller.Delegate delegate);

    /**
     * Builds a request that cancels a running payment session.
     *
     * @param paymentSession to be cancelled.
     * @return IGPaymentSessionCancelRequest
     */
    IGPaymentSessionCancelRequest buildPaymentSessionCancelRequestWith(IGPaymentSession paymentSession);
}
