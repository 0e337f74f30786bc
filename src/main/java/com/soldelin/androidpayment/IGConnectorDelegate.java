/*
 * Callbacks an IGConnector uses to report a connection, a failed attempt with a reason, or a lost
 * connection.
 */
package com.soldelin.androidpayment;

import com.soldelin.androidpayment.network.IGConnector;

public interface IGConnectorDelegate {

    public void paymentConnectorDidConnect(IGConnector connector);
    public void paymentConnectorDidFailed(IGConnector connector, String reason);
    public void paymentConnectorLostConnection(IGConnector connector);


}
