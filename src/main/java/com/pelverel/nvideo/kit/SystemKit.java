/*
 * Android helpers for a running app. unLock wakes the screen, disables the keyguard and writes a
 * system setting, holding the wake lock and keyguard lock in static fields until release() gives
 * them back, so the two calls are meant to be paired. Other methods check whether this app's
 * activity is on top, whether a named service is running, send one text to a list of numbers, and
 * report the first connected network type. Settings writes go through a resolver cached by
 * lightFoever, which must run before setLockPatternEnabled.
 */
package com.pelverel.nvideo.kit;

import org.fenvavia.ngn.utils.Log;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.TextUtils;

import java.util.List;

/**
 * System Kit.
 * 
 */
public final class SystemKit {
	private static final String TAG = "SystemKit";

	/**
	 * Set only by lightFoever and read by setBoolean, so calling setLockPatternEnabled first would
	 * pass a null resolver.
	 */
	private static ContentResolver mContentResolver;

	private static final String KEY_PHONENUM = "phoneNum";
	private static final String SENT_SMS_ACTION = "SENT_SMS_ACTION";

	// for dim light
	private static PowerManager.WakeLock wl = null;
	/**
	 * Both locks are created once and reused by later unLock calls until release() nulls them.
	 */
	private static KeyguardManager.KeyguardLock kl = null;

	/**
	 * 亮屏
	 */
	public static void unLock(Context context) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		// Not reference-counted, so several unLock calls are undone by a single release() call.
		wl.setReferenceCounted(false);
		wl.acquire();
		// With true this writes 1 to lock_pattern_autolock before the keyguard is disabled.
		SystemKit.lightFoever(context, true); // change lockscreen patten
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (kl == null)
			kl = km.newKeyguardLock("unLock");
		kl.disableKeyguard();
	}

	/**
	 * Undoes unLock in reverse order; nulling the fields makes a second release() do nothing and
	 * lets the next unLock build fresh locks.
	 */
	public static void release() {
		if (kl != null) {
			kl.reenableKeyguard();
			kl = null;
		}
		if (wl != null) {
			wl.release();
			wl = null;
		}
	}

	public static void lightFoever(Context context, boolean flag) {
		mContentResolver = context.getContentResolver();

		setLockPatternEnabled(flag);
	}

	public static void setLockPatternEnabled(boolean toBeReplaced) {
		setBoolean("lock_pattern_autolock", toBeReplaced);
	}

	private static void setBoolean(String systemSettingKey,
			boolean toReplacePassword) {
		// Booleans are stored as integers: true becomes 1, false becomes 0.
		Settings.System.putInt(SystemKit.mContentResolver, systemSettingKey,
				toReplacePassword ? 1 : 0);
	}

	/**
	 * 判断所传入的context是否为当前android手机屏幕上的顶层context
	 */
	public static boolean isTopContext(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is asked for; the result is true when its top activity is in
		// this app's package.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		return (!TextUtils.isEmpty(currentPackageName) && currentPackageName
				.equals(context.getPackageName()));
	}

	/**
	 * 判断指定的Service是否已经运行.
	 * 
	 * @param mContext
	 *            Context对象
	 * @param className
	 *            Service类的名称.
	 * @return 已运行则返回true，否则返回false.
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Up to 1000 running services are scanned, and a match needs the exact fully qualified
		// class name.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(1000);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 群发短信
	 * 
	 * @param phoneNumberList
	 *            号码列表
	 * @param message
	 *            短信内容
	 * @param mContext
	 */
	public static void sendSMS(List<String> phoneNumberList, String message,
			Context mContext) {
		// 获取短信管理器
		SmsManager smsManager = SmsManager.getDefault();
		// 构建Intent
		for (int i = 0; i < phoneNumberList.size(); i++) {
			// A separate intent per recipient carries that number, so the sent broadcast can tell
			// which recipient it reports on.
			Intent itSend = new Intent(SENT_SMS_ACTION);
			itSend.putExtra(KEY_PHONENUM, phoneNumberList.get(i));
			// 最后多了一个请求码，保证多条短信启动不同的PendingIntent
			PendingIntent mSendPI = PendingIntent.getBroadcast(
					mContext.getApplicationContext(), i, itSend,
					PendingIntent.FLAG_ONE_SHOT);
			// 切分短信，当短信内容超过70个字符，将自动分为多条短信发送
			List<String> contents = smsManager.divideMessage(message);
			// Every part of a split message is sent with the same one-shot PendingIntent.
			for (String sms : contents) {
				smsManager.sendTextMessage(phoneNumberList.get(i),
						null, sms, mSendPI, null);
			}
		}
	}

	/**
	 * get connected network.
	 * 
	 * @param context
	 * @return one of ConnectivityManager.TYPE_*, return -1 if no network.
	 */
	public static int getConnectedNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Types are tried in array order and the first connected one is returned; with Wi-Fi and
		// mobile both up, TYPE_WIFI wins. Ethernet is only checked on API 13 and later.
		int[] changeable_networks;
		// Changeable networks
		if (Build.VERSION.SDK_INT >= 13) {
			changeable_networks = new int[] { ConnectivityManager.TYPE_WIFI,
					ConnectivityManager.TYPE_WIMAX,
					ConnectivityManager.TYPE_MOBILE,
					ConnectivityManager.TYPE_ETHERNET };
		} else {
			changeable_networks = new int[] { ConnectivityManager.TYPE_WIFI,
					ConnectivityManager.TYPE_WIMAX,
					ConnectivityManager.TYPE_MOBILE, };
		}

		for (int i = 0; i < changeable_networks.length; i++)
			if (isNetworkConnected(cm, changeable_networks[i])) {
				Log.d(TAG, "getConnectedNetwork() net="
						+ changeable_networks[i]);
				return changeable_networks[i];
			}
		Log.d(TAG, "getConnectedNetwork() net=" + -1);
		return -1;
	}

	private static boolean isNetworkConnected(ConnectivityManager cm, int network) {
		NetworkInfo ni = cm.getNetworkInfo(network);
		// A type the device does not support gives null info, which counts as not connected.
		return ni == null ? false : ni.isConnected();
	}

}
