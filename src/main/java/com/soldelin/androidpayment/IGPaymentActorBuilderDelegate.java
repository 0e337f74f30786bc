/*
 * Callbacks reporting that the actor builder connected, failed to connect with a reason, or lost
 * connectivity.
 */
package com.soldelin.androidpayment;

public interface IGPaymentActorBuilderDelegate {

    public void paymentActorBuilderDidConnect();

    public void paymentActorBuilderFailedToConnect(String reason);

    public void paymentActorBuilderDidLostConnectivity();

}
