/*
 * Receives the observer and the payment once delivery of that payment's items is reported.
 */
package com.soldelin.androidpayment;

public interface IGItemDeliveryObservatorDelegate {
    void onItemDelivered(IGItemDeliveryObservator igItemDeliveryObservator, IGPayment payment);
}
