/*
 * Persists small runtime flags in three separate private SharedPreferences files: general settings
 * via load and save, the TabHost and VIP-prompt flags in the version-info file, and the scan-login
 * connect token in its own file. The static setters read, modify and write: they load all three
 * version-info flags into a fresh instance, change some, and write all of them back so the others
 * survive. load and getQRCodeLoginInfo share one cached static instance, and every write uses
 * commit, which writes synchronously.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.NVideoApp;

/**
 * running environment configuration
 * */
public final class ConfigOfRunning {

	/**
	 * Backing file for load and save; the other two names are separate files, so their keys never
	 * collide with these.
	 */
	private final static String PREFERENCE_RUNNING = "perference_running";
	/** 用于保存版本信息 */
	private final static String LAST_VERSION_INFO = "last_version_info";
	/** 保存扫描登录的数据 */
	private final static String QRCODE_LOGIN = "qrcode_login";

	/** 连接令牌,扫码登入的总要标志 */
	public String mConnectToken;

	/** general save */
	private static SharedPreferences mSharedPreferences;
	/**
	 * Cached instance shared by load, getQRCodeLoginInfo and clearQRCodeLoginInfo; load replaces
	 * it with a new object, so a token read earlier is not kept on the new one.
	 */
	private static ConfigOfRunning mConfigOfRunning;

	public boolean noTipOfMobileDataEnable = false;
	
	public boolean hasShortcutCreated = false;

	/******************************************* 跳转到TabHost *****************************************/
	/**
	 * whether to jump to TabHost
	 * */
	public boolean hasToTabHost;

	/**
	 * 保存最新的版本信息,目前作用版本跳转到TabHost
	 * */
	public static void saveLastVersionInfo(ConfigOfRunning configOfRunning) {
		// Writes hasToTabHost, isVip and isVisible together, so the caller must pass an instance
		// with all three filled in, as the setters do through getHasToTabHost.
		if (configOfRunning == null) {
			return;
		}

		SharedPreferences mSharedPreferences = NVideoApp.getContext()
				.getSharedPreferences(LAST_VERSION_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putBoolean("hasToTabHost", configOfRunning.hasToTabHost);
		editor.putBoolean("isVip", configOfRunning.isVip);
		editor.putBoolean("isVisible", configOfRunning.isVisible);
		editor.commit();
	}

	/**
	 * load the saved version info, hasToTabHost defaults to false
	 * */
	public static ConfigOfRunning getHasToTabHost() {
		SharedPreferences mSharedPreferences = NVideoApp.getContext()
				.getSharedPreferences(LAST_VERSION_INFO, Context.MODE_PRIVATE);
		ConfigOfRunning mConfigOfRunning = new ConfigOfRunning();

		// Missing keys default to false, so a first run reads as no jump, not VIP and prompt
		// hidden.
		mConfigOfRunning.hasToTabHost = mSharedPreferences.getBoolean(
				"hasToTabHost", false);
		mConfigOfRunning.isVip = mSharedPreferences.getBoolean("isVip", false);
		mConfigOfRunning.isVisible = mSharedPreferences.getBoolean("isVisible", false);

		return mConfigOfRunning;
	}

	/**
	 * set whether jump to TabHost
	 * */
	public static void setHasToTabHost(boolean hasToTabHost) {
		// Reloading first keeps the stored VIP flags unchanged when only hasToTabHost is written.
		ConfigOfRunning mConfig = getHasToTabHost();

		mConfig.hasToTabHost = hasToTabHost;

		saveLastVersionInfo(mConfig);
	}

	/****************************************** end ******************************************/

	/*******************************************询问是否转为VIP******************************************/
	/** VIP or not VIP */
	private boolean isVip;

	/** whether the prompt to open VIP is visible */
	private boolean isVisible;

	public static void setIsVip(boolean isVip, boolean isVisible) {
		ConfigOfRunning mConfig = getHasToTabHost();

		mConfig.isVip = isVip;
		
		mConfig.isVisible = isVisible;
		
		saveLastVersionInfo(mConfig);
	}

	private static ConfigOfRunning getIsVipAndVisible() {
		SharedPreferences mSharedPreferences = NVideoApp.getContext().getSharedPreferences(LAST_VERSION_INFO, Context.MODE_PRIVATE);
		ConfigOfRunning mConfigOfRunning = new ConfigOfRunning();

		mConfigOfRunning.isVip = mSharedPreferences.getBoolean("isVip", false); 
		mConfigOfRunning.isVisible = mSharedPreferences.getBoolean("isVisible", false); 

		return mConfigOfRunning;
	}

	public static boolean getToOpenVipIsVisible() {
		ConfigOfRunning mConfig = getIsVipAndVisible();
		// A VIP user never sees the prompt whatever isVisible holds; e.g. isVip true with
		// isVisible true still returns false.
		if(mConfig.isVip){
			return false;
		}
		return mConfig.isVisible;
	}

	/****************************************** end ******************************************/

	/*******************************************扫描的保存******************************************/
	public static void saveQRCodeLoginInfo(String mConnectToken) {

		SharedPreferences mSharedPreferences = NVideoApp.getContext()
				.getSharedPreferences(QRCODE_LOGIN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putString("mConnectToken", mConnectToken);
		editor.commit();
	}

	public static ConfigOfRunning getQRCodeLoginInfo() {
		SharedPreferences mSharedPreferences = NVideoApp.getContext()
				.getSharedPreferences(QRCODE_LOGIN, Context.MODE_PRIVATE);

		if (mConfigOfRunning == null) {
			mConfigOfRunning = new ConfigOfRunning();
		}

		// Fills the cached instance rather than a new one, so earlier holders of it see the fresh
		// token; it is null when none was saved.
		mConfigOfRunning.mConnectToken = mSharedPreferences.getString(
				"mConnectToken", null);

		return mConfigOfRunning;
	}

	/** 清空二维码登入信息 */
	public static void clearQRCodeLoginInfo() {

		// Clears the cached token as well as the file, so an instance handed out by
		// getQRCodeLoginInfo also reads null afterwards.
		if (mConfigOfRunning != null) {
			mConfigOfRunning.mConnectToken = null;
		}

		SharedPreferences mSharedPreferences = NVideoApp.getContext()
				.getSharedPreferences(QRCODE_LOGIN, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/****************************************** end ******************************************/
	/**
	 * saved application version code
	 */
	public int versionCode = 0;

	/** the time the exception occurred */
	public long exceptionOccuredTime = 0;

	/**
	 * Neither load nor save touches this field, so it is never persisted.
	 */
	public int mTableId = 0;

	/**
	 * relatives book version
	 */
	public int relativeBookVersion = 0;

	/**
	 * load configurations from shared-preferences
	 */
	public static ConfigOfRunning load() {
		// The preferences handle is fetched once and then reused by save.
		if (mSharedPreferences == null) {
			mSharedPreferences = NVideoApp.getContext().getSharedPreferences(
					PREFERENCE_RUNNING, Context.MODE_PRIVATE);
		}

		mConfigOfRunning = new ConfigOfRunning();

		mConfigOfRunning.noTipOfMobileDataEnable = mSharedPreferences
				.getBoolean("noTipOfMobileDataEnable", false);
		mConfigOfRunning.hasShortcutCreated = mSharedPreferences
				.getBoolean("hasShortcutCreated", false);
		mConfigOfRunning.versionCode = mSharedPreferences.getInt("versionCode",
				0);
		mConfigOfRunning.relativeBookVersion = mSharedPreferences.getInt(
				"relativeBookVersion", 0);
		mConfigOfRunning.exceptionOccuredTime = mSharedPreferences.getLong(
				"exceptionOccuredTime", 0);

		return mConfigOfRunning;
	}

	/**
	 * save configurations to shared-preferences
	 */
	public static void save(ConfigOfRunning configOfRunning) {
		if (configOfRunning == null) {
			return;
		}
		if (mSharedPreferences == null) {
			mSharedPreferences = NVideoApp.getContext().getSharedPreferences(
					PREFERENCE_RUNNING, Context.MODE_PRIVATE);
		}

		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.putBoolean("noTipOfMobileDataEnable",
				configOfRunning.noTipOfMobileDataEnable);
		editor.putBoolean("hasShortcutCreated",
				configOfRunning.hasShortcutCreated);
		// hasToTabHost, the VIP flags, mConnectToken and mTableId are not written here; they are
		// stored in the other files or not at all.
		editor.putInt("versionCode", configOfRunning.versionCode);
		editor.putInt("relativeBookVersion",
				configOfRunning.relativeBookVersion);
		editor.putLong("exceptionOccuredTime",
				configOfRunning.exceptionOccuredTime);

		editor.commit();
	}

	/**
	 * Private, so instances come only from the static loaders in this class.
	 */
	private ConfigOfRunning() {

	}
}
