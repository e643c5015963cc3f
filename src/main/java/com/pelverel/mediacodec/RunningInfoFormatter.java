/*
 * Builds pieces of report text: numbers padded with zeros, and a one-line description of the
 * device, the Android release and the app's version.
 */
package com.pelverel.mediacodec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Text pieces of the running-info report that PelverelMediaCodec.getRunningInfo builds.
 */
public final class RunningInfoFormatter {

	private RunningInfoFormatter() {
	}

	/**
	 * Appends value padded with leading zeros to at least width digits: (7, 2) gives "07", and a
	 * wider value, such as (123, 2), is appended whole.
	 */
	public static void appendPadded(StringBuffer sb, int value, int width) {
		String digits = Integer.toString(Math.abs(value));
		// The sign goes before the zeros, and only digits count toward width, so (-7, 3) gives
		// "-007".
		if (value < 0) {
			sb.append('-');
		}
		for (int i = digits.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(digits);
	}

	/**
	 * The report's first line: the device (manufacturer, model, hardware), the Android release and
	 * the app's version name. Without a context the version is left out.
	 */
	public static String describe(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(" (").append(Build.HARDWARE).append("), Android ")
				.append(Build.VERSION.RELEASE);
		if (context != null) {
			try {
				// Looks up this app's own package. Any failure, such as the package not being
				// found, only drops the version.
				PackageInfo info = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				sb.append(", v").append(info.versionName);
			} catch (Exception e) {
				// no version to show
			}
		}
		return sb.toString();
	}
}
