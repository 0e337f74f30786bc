/*
 * Sends payment-library log calls on to CoreLogger, with SetUnityLogger adding a new instance to
 * PaymentLog as either an advanced or a simple logger. Each level maps to one CoreLogger call: v
 * to Verbose, d to Log, i to Info, e to Error and w to Warning. Every call passes the fixed
 * UnityEnumType and a tag made by putting "PaymentAndroid_" in front of the class name or tag.
 * Advanced overloads wrap the text with its call site through CreateAdvancedMessage, while simple
 * overloads pass it unchanged. The class keeps no instance state, so any instance behaves the
 * same.
 */
package com.soldelin.androidpaymentunity;

import com.soldelin.androidpayment.Api;
import com.soldelin.androidpayment.IPaymentLog;
import com.soldelin.androidpayment.IPaymentLogAdvanced;
import com.soldelin.androidpayment.PaymentLog;
import com.soldelin.core.corelogger.CoreLogger;

/**
 * Forwards payment log calls to the CoreLogger once registered via {@link #SetUnityLogger(boolean)}.
 */
@Api
public class CoreLoggerWrapper implements IPaymentLogAdvanced, IPaymentLog {

    /**
     * value of the certain unity message type
     */
    private static final String UnityEnumType = "Payment.Logger.PaymentLogAndroidEnum";

    /**
     * Resolves to "CoreLoggerWrapper" and is used only for the registration log below.
     */
    private static final String TAG = CoreLoggerWrapper.class.getSimpleName();

    /**
     * Creates a PaymentLogger implementation that forwards all calls to corelogger
     * In addition adds common prefix to the logs
     *
     * @param addAdvancedLogger true to register as advanced logger, false to register as simple logger
     */
    @Api
    public static void SetUnityLogger(boolean addAdvancedLogger) {
        // This runs before the new wrapper is added, so the line goes only to loggers PaymentLog
        // already holds, not to the wrapper created here.
        PaymentLog.v(TAG, "set unity logger isAdvanced: %s", String.valueOf(addAdvancedLogger));
        // True registers through the five-argument call-site overloads, and false registers
        // through the tag-based overloads further down.
        if (addAdvancedLogger) {
            PaymentLog.AddAdvancedLogger(new CoreLoggerWrapper());
        } else {
            PaymentLog.AddLogger(new CoreLoggerWrapper());
        }
    }

    @Override
    public void v(String className, String methodName, String fileName, int lineNumber, String message) {
        // Example: className "Shop", methodName "buy", fileName "Shop.java", lineNumber 42 and
        // message "ok" give "[Class:]Shop|[Method:]buy|[File:]Shop.java|[Line:]42|[Content:]ok",
        // logged under tag "PaymentAndroid_Shop".
        message = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), message);
        CoreLogger.Verbose(UnityEnumType, "PaymentAndroid_" + className, message);
    }

    @Override
    public void v(String className, String methodName, String fileName, int lineNumber, String message, Object... params) {
        // The params are formatted into the message before wrapping. A specifier with no matching
        // param throws from String.format, and nothing is logged.
        String advancedMessage = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), String.format(message, params));
        CoreLogger.Verbose(UnityEnumType, "PaymentAndroid_" + className, advancedMessage);
    }

    @Override
    public void d(String className, String methodName, String fileName, int lineNumber, String message) {
        message = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), message);
        // The debug level has no CoreLogger method of its own in this class, so it goes to
        // CoreLogger.Log.
        CoreLogger.Log(UnityEnumType, "PaymentAndroid_" + className, message);
    }

    @Override
    public void d(String className, String methodName, String fileName, int lineNumber, String message, Object... params) {
        String advancedMessage = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), String.format(message, params));
        CoreLogger.Log(UnityEnumType, "PaymentAndroid_" + className, advancedMessage);
    }

    @Override
    public void i(String className, String methodName, String fileName, int lineNumber, String message) {
        message = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), message);
        CoreLogger.Info(UnityEnumType, "PaymentAndroid_" + className, message);
    }

    @Override
    public void i(String className, String methodName, String fileName, int lineNumber, String message, Object... params) {
        String advancedMessage = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), String.format(message, params));
        CoreLogger.Info(UnityEnumType, "PaymentAndroid_" + className, advancedMessage);
    }

    @Override
    public void e(String className, String methodName, String fileName, int lineNumber, String message) {
        message = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), message);
        CoreLogger.Error(UnityEnumType, "PaymentAndroid_" + className, message);

    }

    @Override
    public void e(String className, String methodName, String fileName, int lineNumber, String message, Object... params) {
        String advancedMessage = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), String.format(message, params));
        CoreLogger.Error(UnityEnumType, "PaymentAndroid_" + className, advancedMessage);
    }

    @Override
    public void w(String className, String methodName, String fileName, int lineNumber, String message) {
        message = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), message);
        CoreLogger.Warning(UnityEnumType, "PaymentAndroid_" + className, message);

    }

    @Override
    public void w(String className, String methodName, String fileName, int lineNumber, String message, Object... params) {
        String advancedMessage = CreateAdvancedMessage(className, methodName, fileName, String.valueOf(lineNumber), String.format(message, params));
        CoreLogger.Warning(UnityEnumType, "PaymentAndroid_" + className, advancedMessage);
    }

    /**
     * The content is passed as a %s argument rather than used as a format string, so a '%' already
     * in the message text is printed as is. A null in any field appears as "null".
     */
    private String CreateAdvancedMessage(String className, String methodName, String fileName, String lineNumber, String content) {
        return String.format("[Class:]%s|[Method:]%s|[File:]%s|[Line:]%s|[Content:]%s", className, methodName,
                fileName, lineNumber, content);
    }

    @Override
    public void v(String tag, String logString) {
        // Simple overloads skip the call-site wrapper and only prefix the tag, so the message text
        // reaches CoreLogger unchanged.
        CoreLogger.Verbose(UnityEnumType, "PaymentAndroid_" + tag, logString);

    }

    @Override
    public void v(String tag, String flexibleString, Object... params) {
        // Here flexibleString is the format string, so a literal '%' in it must be written as
        // "%%".
        CoreLogger.Verbose(UnityEnumType, "PaymentAndroid_" + tag, String.format(flexibleString, params));
    }

    @Override
    public void d(String tag, String logString) {
        CoreLogger.Log(UnityEnumType, "PaymentAndroid_" + tag, logString);
    }

    @Override
    public void d(String tag, String flexibleString, Object... params) {
        CoreLogger.Log(UnityEnumType, "PaymentAndroid_" + tag, String.format(flexibleString, params));
    }

    @Override
    public void i(String tag, String logString) {
        CoreLogger.Info(UnityEnumType, "PaymentAndroid_" + tag, logString);
    }

    @Override
    public void i(String tag, String flexibleString, Object... params) {
        CoreLogger.Info(UnityEnumType, "PaymentAndroid_" + tag, String.format(flexibleString, params));
    }

    @Override
    public void e(String tag, String logString) {
        CoreLogger.Error(UnityEnumType, "PaymentAndroid_" + tag, logString);
    }

    @Override
    public void e(String tag, String flexibleString, Object... params) {
        CoreLogger.Error(UnityEnumType, "PaymentAndroid_" + tag, String.format(flexibleString, params));
    }

    @Override
    public void w(String tag, String logString) {
        CoreLogger.Warning(UnityEnumType, "PaymentAndroid_" + tag, logString);
    }

    @Override
    public void w(String tag, String flexibleString, Object... params) {
        CoreLogger.Warning(UnityEnumType, "PaymentAndroid_" + tag, String.format(flexibleString, params));
    }
}
