/*
 * Gates android.util.Log: each method logs and returns Log's result only while the public static
 * enabled flag is true, and otherwise returns 0 without logging.
 */
package com.pelverel.mediacodec;

import android.util.Log;

final public class DebugLog {
	public static boolean enabled = false;
	public static int verbose(String tag, String msg) {
		return enabled ? Log.v(tag, msg) : 0;
	}
	public static int errorWithThrowable(String tag, String msg, Throwable tr) {
		return enabled ? Log.e(tag, msg, tr) : 0;
	}
	public static int debug(String tag, String msg) {
		return enabled ? Log.d(tag, msg) : 0;
	}
	public static int info(String tag, String msg) {
		return enabled ? Log.i(tag, msg) : 0;
	}
	public static int error(String tag, String msg) {
		return enabled ? Log.e(tag, msg) : 0;
	}
}
