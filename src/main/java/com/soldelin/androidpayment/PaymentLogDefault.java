/*
 * Sends each IPaymentLog call straight to android.util.Log with the same level and tag; the
 * variants with arguments first build the message with String.format.
 */
package com.soldelin.androidpayment;

import android.util.Log;

/**
 * The logger that PaymentLog installs when none was added: Android's log at each level.
 */
public class PaymentLogDefault implements IPaymentLog {

    @Override
    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void d(String tag, String message, Object... args) {
        // String.format follows java.util.Formatter rules, so "%d items" with the argument 3 logs
        // "3 items", while a bad pattern or a missing argument throws before anything is logged.
        Log.d(tag, String.format(message, args));
    }

    @Override
    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void i(String tag, String message, Object... args) {
        Log.i(tag, String.format(message, args));
    }

    @Override
    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void e(String tag, String message, Object... args) {
        Log.e(tag, String.format(message, args));
    }

    @Override
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void v(String tag, String message, Object... args) {
        Log.v(tag, String.format(message, args));
    }

    @Override
    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void w(String tag, String message, Object... args) {
        Log.w(tag, String.format(message, args));
    }
}
