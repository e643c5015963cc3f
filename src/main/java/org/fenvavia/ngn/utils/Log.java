/*
 * Wraps android.util.Log so that each call is forwarded only while the static debug flag is true.
 * Otherwise it logs nothing and returns 0. When logging is on, each method returns the value of
 * the android.util.Log call it forwards to. The private constructor means only the static methods
 * are used.
 */
package org.fenvavia.ngn.utils;

public class Log {

	/**
	 * Public and writable, so any caller can switch all logging through this class on or off at
	 * runtime. It starts as true.
	 */
	public static boolean debug = true;
	
	private Log()
	{
		
	}

	public static int d(String tag, String message) {
		return debug ? android.util.Log.d(tag, message) : 0;
	}

	public static int d(String tag, String message, Throwable thr) {
		return debug ? android.util.Log.d(tag, message, thr) : 0;
	}

	public static int e(String tag, String message) {
		return debug ? android.util.Log.e(tag, message) : 0;
	}

	public static int e(String tag, String message, Throwable thr) {
		return debug ? android.util.Log.e(tag, message, thr) : 0;
	}

	public static int i(String tag, String message) {
		return debug ? android.util.Log.i(tag, message) : 0;
	}

	public static int i(String tag, String message, Throwable thr) {
		return debug ? android.util.Log.i(tag, message, thr) : 0;
	}

	public static int v(String tag, String message) {
		return debug ? android.util.Log.v(tag, message) : 0;
	}

	public static int v(String tag, String message, Throwable thr) {
		return debug ? android.util.Log.v(tag, message, thr) : 0;
	}

	public static int w(String tag, String message) {
		return debug ? android.util.Log.w(tag, message) : 0;
	}

	/**
	 * This overload has no message and forwards only the throwable.
	 */
	public static int w(String tag, Throwable thr) {
		return debug ? android.util.Log.w(tag, thr) : 0;
	}

	public static int w(String tag, String message, Throwable thr) {
		return debug ? android.util.Log.w(tag, message, thr) : 0;
	}
}
