/*
 * Static helpers that mostly read the application context from NVideoContext, the ShareState
 * service record or ToolKit. Two values are cached: the terminal number in the "device" shared
 * preferences, made once and kept, and the local IP in a static field read lazily and replaced by
 * refreshNetworkInfo. The permission helpers do nothing below Android M, where runtime permission
 * requests don't exist.
 */
package com.pelverel.nvideo.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.RecordInfo;

import java.security.SecureRandom;
import java.util.List;

/**
 * Device facts and helpers of the call and meeting screens: ids, addresses, sizes, permissions.
 */
public final class DeviceUtil {

	private static final String PREFS = "device";
	private static final String KEY_TERMINAL_NUMBER = "terminal_number";

	private static String localIp;

	private DeviceUtil() {
	}

	private static Context appContext() {
		return NVideoContext.getInstance().getContext();
	}

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest: 5 dp at density 1.5 is 7.5, plus 0.5
		// gives 8.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dipToPx(Context context, float dip) {
		return dpToPx(context, dip);
	}

	/** True when every bit of flag is set in value. */
	public static boolean isFlagSet(int value, int flag) {
		// Every bit must match: value 6 with flag 2 is true, with flag 3 false, since bit 0 of 6
		// is clear.
		return (value & flag) == flag;
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(appContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The terminal number of this device: eight random digits made on first use and kept in the
	 * app's preferences.
	 */
	public static synchronized String getTerminalNumber() {
		// synchronized keeps two first calls from making and saving two different numbers.
		SharedPreferences prefs = appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String number = prefs.getString(KEY_TERMINAL_NUMBER, null);
		if (number == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder builder = new StringBuilder();
			// The first digit is 1 to 9, so the eight-digit number never starts with 0; the other
			// seven are 0 to 9.
			builder.append(1 + random.nextInt(9));
			for (int i = 1; i < 8; ++i) {
				builder.append(random.nextInt(10));
			}
			number = builder.toString();
			// apply writes to disk in the background, but later reads in this process already see
			// the new value.
			prefs.edit().putString(KEY_TERMINAL_NUMBER, number).apply();
		}
		return number;
	}

	/** The qid of the service last called (ShareState), "" when none. */
	public static String getServiceQid() {
		RecordInfo service = ShareState.getService();
		return service == null || service.getQid() == null ? "" : service.getQid();
	}

	/** The SIP account "qid@domain", with ":port" when a port is given. */
	public static String buildAccount(String qid, String domain, String port) {
		// A null port adds nothing: ("1234", "host", null) gives "1234@host", and port "5060"
		// gives "1234@host:5060".
		return qid + "@" + domain + (port != null ? ":" + port : "");
	}

	/** The country code and the qid of a SIP uri such as "sip:86_1234@host". */
	public static String[] parseSipUri(String uri) {
		return ToolKit.getCountryAndNumber(uri);
	}

	/** Reads the local address again, after the network changed. */
	public static synchronized void refreshNetworkInfo(Context context) {
		localIp = ToolKit.getLocalIpAddress();
	}

	/**
	 * Read on the first call and kept until refreshNetworkInfo replaces it; both methods are
	 * synchronized on the class.
	 */
	public static synchronized String getLocalIp() {
		if (localIp == null) {
			localIp = ToolKit.getLocalIpAddress();
		}
		return localIp;
	}

	public static String getProcessName(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
				: manager.getRunningAppProcesses();
		// Null is returned when the manager or the process list is missing, or when no running
		// process has this pid.
		if (processes != null) {
			int pid = Process.myPid();
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/** Turns the screen on and shows the activity over the lock screen. */
	public static void wakeScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
		// Below M the call does nothing, since runtime permission requests don't exist there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(permissions, requestCode);
		}
	}

	/** True when all are granted; otherwise asks for them and returns false. */
	public static boolean checkPermissions(Activity activity, int requestCode, String[] permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				// All the permissions are requested, not only the missing one; the answer comes to
				// the activity's onRequestPermissionsResult with requestCode.
				activity.requestPermissions(permissions, requestCode);
				return false;
			}
		}
		return true;
	}

	public static boolean allGranted(int[] grantResults) {
		// A null or empty result array counts as not granted.
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
