/*
 * Wraps android.util.Log so that verbose and debug output appears only after setDebug(true), while
 * info, warn and error always print. Every message goes through String.valueOf, so a null message
 * is written as the text null.
 */
package com.solrodex.sgp.log;

import android.util.Log;

/**
 * ログ出力
 */
public class Logger {

	/**
	 * デバッグ出力の有無（設定の DEBUG をアプリ起動時に反映する）
	 */
	private static boolean debug = false;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static void verbose(String tag, String message) {
		if (debug) Log.v(tag, String.valueOf(message));
	}

	public static void debug(String tag, String message) {
		if (debug) Log.d(tag, String.valueOf(message));
	}

	public static void log(String tag, String message) {
		// Alias for debug, so it is also silent while debug is off.
		debug(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void warn(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}
}
