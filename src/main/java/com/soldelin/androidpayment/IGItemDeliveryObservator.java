/*
 * Waits over a WebSocket for the server to announce that a payment's items were delivered, then
 * tells its delegate and closes the connection. observe opens the socket to the configured URL
 * and, once it is open, subscribes with the payment session's id and token. A message that starts
 * with NOTIFY and whose second space-separated token equals that session id triggers the delegate.
 * cancel sets a flag and closes the socket, and finalize also runs it.
 */
package com.soldelin.androidpayment;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class IGItemDeliveryObservator {

    public static final String NOTIFY = "NOTIFY";

    private static final String TAG = IGItemDeliveryObservator.class.getSimpleName();
    private WebSocketClient client;
    private IGItemDeliveryObservatorDelegate delegate;
    private IGPaymentConfig config;

    private IGPayment payment;
    private boolean cancelled = false;

    public IGItemDeliveryObservator(){
        // nothing to do
    }

    public IGItemDeliveryObservator(IGPaymentConfig config, IGItemDeliveryObservatorDelegate delegate) {
        this.config = config;
        this.delegate = delegate;
    }

    /**
     * Returns a new instance with the given config and delegate; this instance stays as it is.
     */
    public IGItemDeliveryObservator createCopyWith(IGPaymentConfig paymentConfig, IGItemDeliveryObservatorDelegate delegate) {

        return new IGItemDeliveryObservator(paymentConfig, delegate);
    }
    public void observe(final IGPayment payment) throws URISyntaxException, InterruptedException {
        PaymentLog.v(TAG, "observe");

        this.payment = payment;

        final IGItemDeliveryObservator observator = this;

        // The anonymous client reaches this instance through observator, so payment must be set
        // and config must be non-null before this point.
        client = new WebSocketClient(new URI(config.getPaymentWebsocketUrl())) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {

                IGPaymentSession session = observator.payment.getPaymentSession();
                // Example: session id 42 with token abc sends "SUBSCRIBE 42 abc". The payment must
                // already carry its session.
                observator.client.send(String.format("SUBSCRIBE %d %s", session.getSessionId(), session.getToken()));
            }

            @Override
            public void onMessage(String message) {

                try {
                    if (message.startsWith(NOTIFY)) {
                        // For "NOTIFY 42" this yields "42"; a bare "NOTIFY" throws
                        // ArrayIndexOutOfBoundsException, which the catch below logs.
                        String sessionId = message.split(" ")[1];
                        if (sessionId.equals(Integer.toString(observator.payment.getPaymentSession().getSessionId()))) {
                            // The flag check and the cancel right after it make later duplicate
                            // notifications for the same session do nothing.
                            if (!observator.cancelled) {
                                delegate.onItemDelivered(observator, observator.payment);
                                observator.cancel();
                            }
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    PaymentLog.v(TAG, "Couldn't parse web socket notification:" + e.toString());
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

            }

            @Override
            public void onError(Exception ex) {

            }
        };

        client.connect();
    }

    public void cancel(){

        try{

            // Set before closing, so notifications that arrive while the socket shuts down are
            // ignored.
            cancelled = true;

            if (client != null) {
                client.close();
                client = null;
            }

        }catch (Exception e){
            e.printStackTrace();
            PaymentLog.v(TAG, "Closing websocket connection for items delivery failed:" + e.toString());
        }

    }

    @Override
    protected void finalize() throws Throwable {
        cancel();
        super.finalize();
    }
}
