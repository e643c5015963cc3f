/*
 * Wraps one activity's window; setEnabled switches tinting on or off, and setTintColor applies a
 * colour resource to the status bar on Lollipop and later.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity whose status bar is translucent.
 */
public class StatusBarTint {
	private final Activity activity;
	/**
	 * Starts false, so setTintColor does nothing until setEnabled(true).
	 */
	private boolean enabled;

	public StatusBarTint(Activity activity) {
		this.activity = activity;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Takes the colour resource to tint with; nothing happens while the tint is disabled. */
	public void setTintColor(int colorResId) {
		if (!enabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		android.view.Window window = activity.getWindow();
		// The translucent flag is cleared and system bar backgrounds enabled, as setStatusBarColor
		// needs both for the colour to show.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(activity.getResources().getColor(colorResId));
	}
}
