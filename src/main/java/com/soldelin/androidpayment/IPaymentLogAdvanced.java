/*
 * Receives each message together with its caller's class, method, file and line, which PaymentLog
 * takes from a stack frame. The message arrives unformatted.
 */
package com.soldelin.androidpayment;

public interface IPaymentLogAdvanced {

    public abstract void d(String className, String methodName, String fileName, int lineNumber, String message);

    /**
     * The varargs forms are called only when at least one argument was given, so implementations
     * apply the pattern themselves. fileName can be null and lineNumber negative when the frame
     * lacks that information.
     */
    public abstract void d(String className, String methodName, String fileName, int lineNumber, String message, Object... args);

    public abstract void i(String className, String methodName, String fileName, int lineNumber, String message);

    public abstract void i(String className, String methodName, String fileName, int lineNumber, String message, Object... args);

    public abstract void e(String className, String methodName, String fileName, int lineNumber, String message);

    public abstract void e(String className, String methodName, String fileName, int lineNumber, String message, Object... args);

    public abstract void v(String className, String methodName, String fileName, int lineNumber, String message);

    public abstract void v(String className, String methodName, String fileName, int lineNumber, String message, Object... args);

    public abstract void w(String className, String methodName, String fileName, int lineNumber, String message);

    public abstract void w(String className, String methodName, String fileName, int lineNumber, String message, Object... args);
}
