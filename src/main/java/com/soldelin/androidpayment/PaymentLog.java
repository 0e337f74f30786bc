/*
 * Static logging front end that sends each call to every registered logger. Each public level
 * method calls LogForLevel. If no simple logger was added, LogForLevel installs a
 * PaymentLogDefault, then sends the formatted text to each simple logger. Finally it hands the raw
 * message and arguments to LogAdvancedForLevel, which adds the caller's location for each advanced
 * logger.
 */
package com.soldelin.androidpayment;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This class should be used for every type of logging
 */
public class PaymentLog {
	/**
	 * Stays null until the first AddLogger or log call. Once any logger has been added, the
	 * default is never installed.
	 */
	private static List<IPaymentLog> _logger;
	private static List<IPaymentLogAdvanced> _loggerAdvanced;
	/**
	 * Duplicates are kept, so adding the same logger twice delivers each message to it twice.
	 */
	public static void AddLogger(IPaymentLog log){
		if(_logger == null)
			_logger = new ArrayList<IPaymentLog>();
		_logger.add(log);
	}
	
	public static void AddAdvancedLogger(IPaymentLogAdvanced log){
		if(_loggerAdvanced == null)
			_loggerAdvanced = new ArrayList<IPaymentLogAdvanced>();
		_loggerAdvanced.add(log);
	}

	/**
	 * Tag to identify logging class
	 */
	private static final String TAG = PaymentLog.class.getSimpleName();
	
	/**
	 * The default is added only when the list is null, not when it is empty.
	 */
	private static void SetDefaultIfNull() {
		if(_logger == null)
		{
			Log.d(TAG, "logger null, setting default logger in android native payment package");
			_logger = new ArrayList<IPaymentLog>();
			// AddLogger sees the list just created and appends to it, leaving exactly one default
			// logger.
			PaymentLog.AddLogger(new PaymentLogDefault());
		}
	}
	
	/**
	 * With arguments, message is a String.format pattern: ("n=%d", 3) gives "n=3". A mismatched
	 * pattern throws, and the advanced loggers are then skipped. Without arguments a literal %
	 * stays as is.
	 */
	private static void LogForLevel(PaymentLogLevel level, String tag, String message, Object... args){
		SetDefaultIfNull();

		for(IPaymentLog logger : _logger){
			switch (level) {
			case Verbose:
				// The two-argument public overloads arrive here with an empty args array, so they
				// take the else branch.
				if(args != null && args.length>0)
					logger.v(tag, String.format(message, args));
				else
					logger.v(tag, message);
				break;
			case Debug:
				if(args != null && args.length>0)
					logger.d(tag, String.format(message, args));
				else
					logger.d(tag, message);
				break;
			case Info:
				if(args != null && args.length>0)
					logger.i(tag, String.format(message, args));
				else
					logger.i(tag, message);
				break;
			case Warning:
				if(args != null && args.length>0)
					logger.w(tag, String.format(message, args));
				else
					logger.w(tag, message);
				break;
			case Error:
				if(args != null && args.length>0)
					logger.e(tag, String.format(message, args));
				else
					logger.e(tag, message);
				break;
			default:
				break;
			}
		}
		
		// This runs after every simple logger, and the advanced loggers receive the message
		// unformatted.
		LogAdvancedForLevel(level, message, args);
	}
	
	private static void LogAdvancedForLevel(PaymentLogLevel level, String message, Object... args){
		// Returning early avoids building a Throwable and walking the stack when no advanced
		// logger is registered.
		if(_loggerAdvanced == null || _loggerAdvanced.size() <= 0)
			return;
		// Index 3 is the caller of PaymentLog: this method, LogForLevel and the public level method
		// stand before it. A Throwable's trace starts at this method on the JVM and on Android alike,
		// where Thread.getStackTrace adds a VM frame. Adding or removing a wrapper shifts the frame.
		final StackTraceElement relevantStack = new Throwable().getStackTrace()[3];
		final String filename = relevantStack.getFileName();
		final String classname = relevantStack.getClassName();
		final String functionname = relevantStack.getMethodName();
		final int linenumber = relevantStack.getLineNumber();

		for(IPaymentLogAdvanced logger : _loggerAdvanced){
			switch (level) {
			case Verbose:
				if(args != null && args.length>0)
					logger.v(classname, functionname, filename, linenumber, message, args);
				else
					logger.v(classname, functionname, filename, linenumber, message);
				break;
			case Debug:
				if(args != null && args.length>0)
					logger.d(classname, functionname, filename, linenumber, message, args);
				else
					logger.d(classname, functionname, filename, linenumber, message);
				break;
			case Info:
				if(args != null && args.length>0)
					logger.i(classname, functionname, filename, linenumber, message, args);
				else
					logger.i(classname, functionname, filename, linenumber, message);
				break;
			case Warning:
				if(args != null && args.length>0)
					logger.w(classname, functionname, filename, linenumber, message, args);
				else
					logger.w(classname, functionname, filename, linenumber, message);
				break;
			case Error:
				if(args != null && args.length>0)
					logger.e(classname, functionname, filename, linenumber, message, args);
				else
					logger.e(classname, functionname, filename, linenumber, message);
				break;
			default:
				break;
			}
		}
	}

	public static void d(final String tag, final String message) {
		LogForLevel(PaymentLogLevel.Debug, tag, message);
	}

	public static void d(final String tag, final String message, final Object... args) {
		LogForLevel(PaymentLogLevel.Debug, tag, message, args);
	}

	public static void i(final String tag, final String message) {
		LogForLevel(PaymentLogLevel.Info, tag, message);
	}

	public static void i(final String tag, final String message, final Object... args) {
		LogForLevel(PaymentLogLevel.Info, tag, message, args);
	}

	public static void e(final String tag, final String message) {
		LogForLevel(PaymentLogLevel.Error, tag, message);
	}

	public static void e(final String tag, final String message, final Object... args) {
		LogForLevel(PaymentLogLevel.Error, tag, message, args);
	}

	public static void v(final String tag, final String message) {
		LogForLevel(PaymentLogLevel.Verbose, tag, message);
	}

	public static void v(final String tag, final String message, final Object... args) {
		LogForLevel(PaymentLogLevel.Verbose, tag, message, args);
	}

	public static void w(final String tag, final String message) {
		LogForLevel(PaymentLogLevel.Warning, tag, message);
	}

	public static void w(final String tag, final String message, final Object... args) {
		LogForLevel(PaymentLogLevel.Warning, tag, message, args);
	}
}
