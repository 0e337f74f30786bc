package com.soldelin.androidpayment;

import com.soldelin.androidpayment.controller.IGPurchaseConfig;

/**
 * Purpose of Class IGPaymentSessionTrackingId
 * Holds and provides the key to identify payment sessions
 */
public class IGPaymentSessionTrackingId
{
    private static final String TAG = "PAYMENT_SESSION";

    /**
     * generates the payment session tracking id
     * @param config purchase config object (contains playerId, game, market)
     * @return the paymentSessionTrackingId string
     */
    public static String GetPaymentSessionTrackingId(IGPurchaseConfig config)
    {

        PaymentLog.v(TAG, "get payment session tracking id with config %s", config);
        // Format is game-market-player_seconds, e.g. game "g", market "m", player 42 at 5000 ms
        // gives "g-m-42_5".
        return config.getGameName() + "-" + config.getMarket() + "-" + config.getPlayerId() + "_" + GetUnixTimestamp();
    }

    /**
     * generates a unix timestamp
     * @return String with the timestamp
     */
    private static String GetUnixTimestamp()
    {
        // Whole seconds, so two calls for the same config within one second return the same id.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
