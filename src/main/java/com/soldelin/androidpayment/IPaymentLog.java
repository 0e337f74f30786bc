/*
 * Receives messages from PaymentLog, one method per level with a tag. PaymentLog only calls the
 * two-argument forms, with text it has already run through String.format whenever arguments were
 * given.
 */
package com.soldelin.androidpayment;

public interface IPaymentLog {

    public abstract void d(String tag, String message);

    public abstract void d(String tag, String message, Object... args);

    public abstract void i(String tag, String message);

    public abstract void i(String tag, String message, Object... args);

    public abstract void e(String tag, String message);

    public abstract void e(String tag, String message, Object... args);

    public abstract void v(String tag, String message);

    public abstract void v(String tag, String message, Object... args);

    public abstract void w(String tag, String message);

    public abstract void w(String tag, String message, Object... args);
}
