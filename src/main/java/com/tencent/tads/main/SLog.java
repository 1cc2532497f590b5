package com.tencent.tads.main;

import android.util.Log;

/**
 * The SDK's log facade. Its level comes from the debug level of the served config
 * (see TadLogger.init): 1 and up is test mode, 2 and up is dev mode.
 */
public class SLog {
	private static final String TAG = "AdSdk";
	private static final int LEVEL_TEST = 1;
	private static final int LEVEL_DEV = 2;
	/**
	 * The level is 0 until setLevel, so neither test nor dev mode.
	 */
	private static int level = 0;

	public static void setLevel(int value) {
		level = value;
	}

	public static boolean isTestMode() {
		return level >= LEVEL_TEST;
	}

	/** Whether the SDK logs its requests in detail: in test mode and up. */
	public static boolean isDebug() {
		// This shares the test-mode threshold: level 1 turns on both.
		return isTestMode();
	}

	public static boolean isDevMode() {
		return level >= LEVEL_DEV;
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// Every method logs whatever the level is. The level only answers isTestMode, isDebug and
		// isDevMode.
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable t) {
		// The stack trace is logged as the message text.
		Log.e(tag, Log.getStackTraceString(t));
	}

	public static void statckTrace(String tag) {
		// This logs the caller's stack at debug level; the Throwable is never thrown.
		Log.d(tag, Log.getStackTraceString(new Throwable()));
	}
}
