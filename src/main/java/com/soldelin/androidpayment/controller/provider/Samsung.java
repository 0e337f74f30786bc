/*
 * Holds provider constants in nested classes: integer mode values and two-character string item
 * type codes.
 */
package com.soldelin.androidpayment.controller.provider;

public class Samsung
{
    public static class Mode
    {
        public static final int FAIL = -1;
        public static final int COMMERCIAL = 0;
        public static final int SUCCESS = 1;
    }

    /**
     * These codes are Strings, so compare them with equals, not ==.
     */
    public static class ItemType
    {
        public static final String CONSUMABLE = "00";
        public static final String NON_CONSUMABLE = "01";
        public static final String SUBSCRIPTION = "02";
        public static final String AUTO_RECURRING_SUBSCRIPTIONS = "03";
        public static final String ALL = "10";
    }
}
