package com.pelverel.nvideo.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

public final class SystemUtil {
	private static PowerManager.WakeLock wakeLock;
	private static KeyguardManager.KeyguardLock keyguardLock;
	private static ContentResolver resolver;

	/**
	 * Fields are nulled after release, so a second call does nothing.
	 */
	public static void releaseLocks() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
		if(wakeLock != null) {
			while (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void acquireWakeLock(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is created once and reused. Wake locks are reference-counted by default, so
		// each call adds a hold.
		if(wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		}
		wakeLock.acquire();
		// Acquiring also writes lock_pattern_autolock as 1.
		setPatternAutoLock(context, true);
	}

	public static void setPatternAutoLock(Context context,boolean enable) {
		// The boolean overload uses this stored resolver, so it must first be set by a call with a
		// Context.
		resolver = context.getContentResolver();
		setPatternAutoLock(enable);		
	}

	private static void putSetting(String name, boolean b) {
		// The setting is stored as 1 for true and 0 for false.
		int value = b ? 1 : 0;
		Settings.System.putInt(resolver, name, value);		
	}

	public static void setPatternAutoLock(boolean enable) {
		putSetting("lock_pattern_autolock", enable);		
	}
	
	private static boolean isNetworkConnected(ConnectivityManager conMan, int networkType) {
		NetworkInfo networkInfo = conMan.getNetworkInfo(networkType);
		if(networkInfo == null) {
			return false;
		}
		return networkInfo.isConnected();
	}
	
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width first, then height, in pixels.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
	
	public static int getConnectedNetwork(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = null;

		// 1 = WIFI, 6 = WIMAX, 0 = MOBILE, 9 = ETHERNET (API 13+)
		if (Build.VERSION.SDK_INT >= 13) {
			// Order sets priority: the first connected type wins. With WIFI and MOBILE both
			// connected, this returns 1.
			types = new int[] { 1, 6, 0, 9 };
		} else {
			types = new int[] { 1, 6, 0};
		}
			
		for (int i = 0; i < types.length; i++) {
			if (isNetworkConnected(conn, types[i])) {
				AppLog.debug("SystemKit", "getConnectedNetwork() net=" + types[i]);
				return types[i];
			}
		}
		AppLog.debug("SystemKit", "getConnectedNetwork() net=-1");
		// -1 means none of the listed types is connected.
		return -1;
	}
	
	/**
	 * 手机是否锁定
	 */
	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
	
	public static boolean isScreenOn(Context context) {
        // Same value as Context.POWER_SERVICE.
        final String POWER_SERVICE = "power";    
        PowerManager mPowerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
        return mPowerManager.isScreenOn();	
	}
}
