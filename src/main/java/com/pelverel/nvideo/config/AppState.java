/*
 * Keeps the app's running state in SharedPreferences, spread over three files. load and save move
 * most public fields between one shared instance and the "perference_running" file. The
 * "last_version_info" file holds the tab-host and silent-install flags, the server update details
 * and two visibility flags; static methods handle these, each building its own short-lived
 * instance. saveVcode alone writes to "yuantong". Every write uses commit, which stores the change
 * synchronously.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelverel.nvideo.NVideoContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 程序运行状态
 *
 */
public final class AppState {
	/**
	 * Only readVipInfo reads it, from the "isVip" key, and nothing in this class writes it.
	 */
	private boolean isVip;
	private boolean isVisible;

	private static SharedPreferences prefs;
	/**
	 * The instance that load last created and that save writes.
	 */
	private static AppState instance;
	/** 是否不再提醒移动网络 */
	public boolean noMobileDataTip = false;
	/** 是否已添加桌面快捷键 */
	public boolean hasShortcutCreated = false;
	/** 是否跳转到Tab Host activity */
	public boolean hasToTabHost;
	/** 静默更新APK */
	public boolean silentInstallApk;
	/** 通讯录版本号 */
	public int relativeBookVersion = 0;
	/** 程序异常时间 */
	public long exceptionOccurredTime = 0l;
	/** 应用版本号 */
	public int versionCode = 0;
	/** 摄像头类型 */
	public int recorderSource = -1;
	/** 是否在视频界面显示技术信息 */
	public boolean showVideoDebugInfo = false;
	/** 保留值 */
	public int reserved = 0;
	
	private AppState()
	{
	}
	
	/**
	 * 运行数据
	 * @return Instance
	 */
	public static AppState load() {
		// The prefs handle is opened once and reused, but each call builds a new instance. Field
		// changes made on an earlier instance are therefore not what save writes.
		if(prefs == null) {
			prefs = NVideoContext.getContext().getSharedPreferences(
					"perference_running", Context.MODE_PRIVATE);
		}
		instance = new AppState();
		instance.noMobileDataTip = prefs.getBoolean("noTipOfMobileDataEnable", false);
		instance.hasShortcutCreated = prefs.getBoolean("hasShortcutCreated", false);
		// recorderSource defaults to -1 when never stored, while the other numbers default to 0.
		instance.recorderSource = prefs.getInt("recorderSource", -1);
		instance.versionCode = prefs.getInt("versionCode", 0);
		instance.relativeBookVersion = prefs.getInt("relativeBookVersion", 0);
		// The key spelling "exceptionOccuredTime" must match the one in save, or the stored time
		// is not found.
		instance.exceptionOccurredTime = prefs.getLong(
				"exceptionOccuredTime", 0);
		instance.showVideoDebugInfo = prefs.getBoolean("showVideoDebugInfo", false);
		return instance;
	}
	
	public static void saveVersionFlags(AppState otherVersionFlags){
		// A null argument writes nothing.
		if(otherVersionFlags != null) {
			Context context = NVideoContext.getContext();
			SharedPreferences sp = context.getSharedPreferences("last_version_info", Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putBoolean("hasToTabHost", otherVersionFlags.hasToTabHost);
			editor.putBoolean("silentInstallApk", otherVersionFlags.silentInstallApk);
			editor.commit();
		}
	}
	
	public static void saveVcode(String vcode){
		Context context = NVideoContext.getContext();
		SharedPreferences sp = context.getSharedPreferences("yuantong", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("vcode", vcode);
		editor.commit();
	}

	/**
	 * 保存服务器更新信息
	 */
	public static void saveServerUpdateInfo(String serverUpdateInfo, long beginTime, long endTime, long releaseTime){
				Context context = NVideoContext.getContext();
		SharedPreferences sp = context.getSharedPreferences("last_version_info", Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString("server_update_info", serverUpdateInfo);
		editor.putLong("server_update_start_time", beginTime);
		editor.putLong("server_update_end_time", endTime);
		editor.putLong("server_update_release_time", releaseTime);
		editor.commit();
	}

	/**
	 * 从其它Activity中跳转到Tab Host activity
	 * @param flag
	 */
	public static void setHasToTabHost(boolean flag) {
		// Both version flags are read first and both written back, so silentInstallApk keeps its
		// stored value.
		AppState appState = AppState.readVersionInfo();
		appState.hasToTabHost = flag;
		saveVersionFlags(appState);
	}

	/**
	 * 保存运行数据
	 */
	public static void save() {
		// Does nothing until load has created an instance. hasToTabHost, silentInstallApk and
		// reserved are not written here.
		if(instance != null) {
			if(prefs == null) {
				prefs = NVideoContext.getContext().getSharedPreferences(
						"perference_running", Context.MODE_PRIVATE);
			}
			Editor editor = prefs.edit();
			editor.putBoolean("noTipOfMobileDataEnable", instance.noMobileDataTip);
			editor.putBoolean("hasShortcutCreated", instance.hasShortcutCreated);
			editor.putInt("recorderSource", instance.recorderSource);
			editor.putInt("versionCode", instance.versionCode);
			editor.putInt("relativeBookVersion", instance.relativeBookVersion);
			editor.putLong("exceptionOccuredTime", instance.exceptionOccurredTime);
			editor.putBoolean("showVideoDebugInfo", instance.showVideoDebugInfo);
			editor.commit();
		}
	}
	
	/**
	 * 设置静默安装应用 
	 * @param flag
	 */
	public static void setSilentInstallApk(boolean flag) {
		// Read-modify-write as in setHasToTabHost, so hasToTabHost keeps its stored value.
		AppState appState = AppState.readVersionInfo();
		appState.silentInstallApk = flag;
		saveVersionFlags(appState);
	}
	
	public static AppState readVersionInfo() {
		SharedPreferences sp = NVideoContext.getContext()
				.getSharedPreferences("last_version_info", Context.MODE_PRIVATE);
		AppState appState = new AppState();
		appState.hasToTabHost = sp.getBoolean("hasToTabHost", false);
		appState.silentInstallApk = sp.getBoolean("silentInstallApk", false);
		return appState;
	}
	
	/**
	 * 获取所有值，并存入Map
	 */
	public static Map<String, Object> getServerUpdateInfo() {
		// Missing keys give null for the text and 0 for the times, and the times go into the map
		// as Long.
		Map<String, Object> update_info_map = new HashMap<String, Object>();
		SharedPreferences sp = NVideoContext.getContext()
				.getSharedPreferences("last_version_info", Context.MODE_PRIVATE);
		update_info_map.put("server_update_info", sp.getString("server_update_info", null));
		update_info_map.put("server_update_start_time", sp.getLong("server_update_start_time", 0));
		update_info_map.put("server_update_end_time", sp.getLong("server_update_end_time", 0));
		update_info_map.put("server_update_release_time", sp.getLong("server_update_release_time", 0));
		return update_info_map;
	}

	public static boolean isVisibleToUser() {
		AppState appState = AppState.readVipInfo();
		// A stored VIP flag makes the result false whatever isVisible holds. With neither key
		// stored the result is also false.
		return appState.isVip ? false : appState.isVisible;
	}

	private static AppState readVipInfo() {
		SharedPreferences sp = NVideoContext.getContext()
				.getSharedPreferences("last_version_info", Context.MODE_PRIVATE);
		AppState appState = new AppState();
		appState.isVip = sp.getBoolean("isVip", false);
		appState.isVisible = sp.getBoolean("isVisible", false);
		return appState;
	}
}
