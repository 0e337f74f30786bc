package com.soldelin.androidpayment;

/**
 * Log level for every type of logging
 */
public enum PaymentLogLevel {
	/**
	 * A new value falls to PaymentLog's default branch and is logged nowhere.
	 */
	Verbose,
	Debug,
	Info,
	Warning,
	Error
}
