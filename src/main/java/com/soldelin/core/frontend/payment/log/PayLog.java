package com.soldelin.core.frontend.payment.log;

import android.util.Log;

/**
 * Short log calls with the caller's own tag.
 */
public class PayLog
{
    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }
}
