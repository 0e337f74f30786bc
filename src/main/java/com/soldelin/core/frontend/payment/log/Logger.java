/*
 * Forwards each payment log call to CoreLogger at the matching level, with the fixed tag "Payment"
 * and the LoggerTag's constant name as the prefix, so a line reads like "[Purchase] message".
 */
package com.soldelin.core.frontend.payment.log;

import com.soldelin.core.corelogger.CoreLogger;

/**
 * The payment service's log, written through CoreLogger under the tag "Payment" with its area.
 */
public class Logger
{
    private static final String TAG = "Payment";

    public static void verbose(LoggerTag tag, String message)
    {
        CoreLogger.Verbose(tag.name(), TAG, message);
    }

    public static void debug(LoggerTag tag, String message)
    {
        // CoreLogger.Log writes at Android's debug level.
        CoreLogger.Log(tag.name(), TAG, message);
    }

    public static void warning(LoggerTag tag, String message)
    {
        CoreLogger.Warning(tag.name(), TAG, message);
    }

    public static void error(LoggerTag tag, String message)
    {
        CoreLogger.Error(tag.name(), TAG, message);
    }
}
