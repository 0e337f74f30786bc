/*
 * Static logging facade for the payment code. Each call compares the global level with its own
 * threshold and, if the check passes, forwards to the current delegate, which is Logcat by
 * default. The level and the delegate are shared static fields that any caller can replace at any
 * time.
 */
package com.soldelin.androidpayment;

import android.util.Log;

public final class IGPaymentLog
{
	public interface IGPaymentLogDelegate
	{
		void d(String tag, String msg);
		void i(String tag, String msg);
		void e(String tag, String msg);
		void e(String tag, String msg, Throwable e);
	}
	
	/**
	 * Higher numbers admit more calls: Info (3) admits every method, while Debug (2) drops i() but
	 * keeps d() and e().
	 */
	public enum Level
	{
		None (0),
		Error (1),
		Debug (2),
		Info (3);
		
		private final int level;
		
		private Level(int level)
		{
			this.level = level;
		}
		
		public int getLevel()
		{
			return this.level;
		}
	}
	
	public static class LogcatDebugLog implements IGPaymentLogDelegate
	{
		@Override
		public void d(String tag, String msg)
		{
			Log.d(tag, msg);
		}

		@Override
		public void i(String tag, String msg)
		{
			Log.i(tag, msg);
		}
		
		@Override
		public void e(String tag, String msg)
		{
			Log.e(tag, msg);
		}
		
		@Override
		public void e(String tag, String msg, Throwable e)
		{
			Log.e(tag, msg, e);
		}
	}
	
	private static IGPaymentLogDelegate paymentLogDelegate = new LogcatDebugLog();
	
	private static Level logLevel = Level.Info;
	
	private IGPaymentLog(){};
	
	/**
	 * The new delegate applies to every later call. If it is null, any message that passes the
	 * level check throws NullPointerException.
	 */
	public static void setPaymentLogDelegate(IGPaymentLogDelegate delegate)
	{
		paymentLogDelegate = delegate;
	}
	
	public static void setLogLevel(Level level)
	{
		logLevel = level;
	}
	
	public static void d(String tag, String msg)
	{
		// Passes for Debug or Info; for example, Info's 3 is at least Debug's 2.
		if (logLevel.getLevel() >= Level.Debug.getLevel())
			paymentLogDelegate.d(tag, msg);
	}
	
	public static void i(String tag, String msg)
	{
		if (logLevel.getLevel() >= Level.Info.getLevel())
			paymentLogDelegate.i(tag, msg);
	}
	
	public static void e(String tag, String msg)
	{
		// Only None (0) silences error messages.
		if (logLevel.getLevel() >= Level.Error.getLevel())
			paymentLogDelegate.e(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable e)
	{
		if (logLevel.getLevel() >= Level.Error.getLevel())
			paymentLogDelegate.e(tag, msg, e);
	}
}
