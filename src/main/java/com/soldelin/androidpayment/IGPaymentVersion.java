package com.soldelin.androidpayment;

/**
 * Constant class defining the version
 */
public class IGPaymentVersion {

    /**
     * SDK version label, separate from the "3.1.0" API-VERSION header sent with session requests.
     */
    public final static String VERSION = "3.5.0-5-gd1a5a55";
}
