/*
 * Writes SDK messages to the Android log under one fixed tag. Debug calls print only while the
 * package-level enablePrintDebug flag is true, which it is not until set; info and error calls
 * always print.
 */
package com.zennora.open.xpay;

import android.util.Log;

public final class XPayLog {

	private static final String TAG = "XPay";

	/**
	 * Set this true when debug
	 */
	static boolean enablePrintDebug;

	public static void d(String message) {
		if (enablePrintDebug) {
			Log.d(TAG, message);
		}
	}

	public static void d(String message, Throwable e) {
		if (enablePrintDebug) {
			Log.d(TAG, message, e);
		}
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void i(String tag, String message, Throwable throwable) {
		Log.i(TAG, message, throwable);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message, Throwable e) {
		Log.e(TAG, message, e);
	}

}
