/*
 * show and its aliases use LENGTH_SHORT, while showMessage, showWarning and showError use
 * LENGTH_LONG; all of them go through post.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelverel.nvideo.NVideoContext;

/**
 * Shows toasts from any thread: the toast is posted to the main looper and made with the
 * application context. Empty texts show nothing.
 */
public final class ToastUtils {

	/**
	 * Created once when the class loads; every posted Runnable runs on the UI thread's queue in
	 * posting order.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private ToastUtils() {
	}

	private static Context context() {
		return NVideoContext.getInstance().getContext();
	}

	private static void post(final CharSequence text, final int duration) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The context is fetched when the Runnable runs, not when it is posted.
				Toast.makeText(context(), text, duration).show();
			}
		});
	}

	public static void show(String text) {
		post(text, Toast.LENGTH_SHORT);
	}

	public static void show(int resId) {
		// The string is resolved on the calling thread; only the toast itself is posted.
		show(context().getString(resId));
	}

	public static void showToast(String text) {
		show(text);
	}

	public static void showToast(int resId) {
		show(resId);
	}

	public static void showInfo(int resId) {
		show(resId);
	}

	public static void showMessage(String text) {
		post(text, Toast.LENGTH_LONG);
	}

	public static void showWarning(String text) {
		post(text, Toast.LENGTH_LONG);
	}

	public static void showError(String text) {
		post(text, Toast.LENGTH_LONG);
	}
}
