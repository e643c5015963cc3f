package com.pelverel.nvideo.util;

import android.util.Log;

import com.pelverel.nvideo.config.AppConfig;

/**
 * Each method logs only when AppConfig.isDebug() is true. Otherwise it returns 0 without logging.
 */
public final class AppLog {
	
	public static int info(String tag, String msg) {
		return AppConfig.isDebug() ? Log.i(tag, msg) : 0;
	}
	
	public static int debug(String tag, String msg) {
		return AppConfig.isDebug() ? Log.d(tag, msg) : 0;
	}
	
	public static int debugWithThrowable(String tag, String msg, Throwable tr) {
		return AppConfig.isDebug() ? Log.d(tag, msg,tr) : 0;
	}
	
	public static int warn(String tag, String msg) {
		return AppConfig.isDebug() ? Log.w(tag, msg) : 0;
	}
	
	public static int error(String tag,String msg) {
		return AppConfig.isDebug() ? Log.e(tag, msg) : 0;
	}
	
	public static int errorWithThrowable(String tag,String msg, Throwable throwable) {
		return AppConfig.isDebug()?Log.e(tag, msg, throwable):0;
	}
}
