/*
 * All three methods hand over to AppLog's debug calls and return what those return; log and debug
 * with two arguments do the same thing.
 */
package com.pelverel.nvideo.util;

/**
 * Debug log of the call and meeting screens; like AppLog, it writes only when
 * AppConfig.isDebug() is true.
 */
public final class Logger {

	private Logger() {
	}

	public static int log(String tag, String msg) {
		return AppLog.debug(tag, msg);
	}

	public static int log(String tag, String msg, Throwable tr) {
		return AppLog.debugWithThrowable(tag, msg, tr);
	}

	public static int debug(String tag, String msg) {
		return AppLog.debug(tag, msg);
	}
}
