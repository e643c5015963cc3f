/*
 * Keeps one in-memory record of activation data (phone number, device identifiers, activation
 * time, country code, token, password and SIP server settings) and mirrors it into a
 * SharedPreferences file. init2 must run first: it creates the single instance and fills it from
 * the preferences. When no phone number is stored, it also moves a row out of RegisterInfoDao and
 * drops that table. Each setter changes fields on the shared instance and then rewrites all fields
 * through saveToPrefs. Every accessor except getPhoneNumber dereferences the instance without a
 * null check, so calling one before init2 throws NullPointerException.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelverel.nvideo.database.RegisterInfoDao;
import com.pelverel.nvideo.util.AppLog;

final class ActivationConfig {
	/**
	 * Shared record that all static methods read and write; each init2 call replaces it with a
	 * freshly loaded object.
	 */
	private static ActivationConfig instance;
	private static Context context;
	/**
	 * Opened on the first init2 call and reused on later calls, even if a different Context is
	 * passed.
	 */
	private static SharedPreferences prefs;

	public String phoneNumber;
	public String deviceId;
	public String imsi;
	public String activatedTime;
	public String countryCode;
	public String token;
	public String password;
	public String sipServerDomain;
	public String sipServerPort;
	public String sipServerProtocol;

	private ActivationConfig() {
	}

	public static String getToken() {
		return instance.token;
	}

	/**
	 * The instance must exist before loadFromPrefs, which writes into it rather than creating it.
	 * The log masks the password as *** whenever one is set.
	 */
	public static void init2(Context ctx) {
		context = ctx;
		if (prefs == null) {
			prefs = ctx.getSharedPreferences("perference_activation", 0);
		}

		instance = new ActivationConfig();
		loadFromPrefs();
		AppLog.debug("ConfigOfActivation", "init() phone=" + instance.phoneNumber + ", "
				+ "mActivatedTime" + "=" + instance.activatedTime + ", "
				+ "phoneNumber" + "=" + instance.phoneNumber + ", "
				+ "password" + "=" + (instance.password != null ? "***" : null));
		// Migration runs only when the preferences hold no phone number. setPhoneInfo persists the
		// row before the table is dropped, so the data is never held only in memory.
		if (instance.phoneNumber == null && RegisterInfoDao.hasTable2()) {
			String[] register_string = RegisterInfoDao.getRegisterInfo2();
			if (register_string != null && register_string[0] != null) {
				setPhoneInfo(register_string);
				RegisterInfoDao.dropTable();
			}
		}
	}

	public static void setPassword(String password) {
		instance.password = password;
		saveToPrefs();
	}

	public static void setActivationInfo(String activatedTime,
			String countryCode, String token) {
		instance.activatedTime = activatedTime;
		instance.countryCode = countryCode;
		instance.token = token;
		saveToPrefs();
	}
	
	/**
	 * Expects at least four entries: phone number, device id, IMSI, activation time. A shorter
	 * array throws before saveToPrefs runs, leaving the earlier fields changed only in memory.
	 */
	public static void setPhoneInfo(String[] phoneInfo){
		instance.phoneNumber = phoneInfo[0];
		instance.deviceId 	 = phoneInfo[1];
		instance.imsi 		 = phoneInfo[2];
		instance.activatedTime = phoneInfo[3];
		saveToPrefs();
	}

	public static String getPassword() {
		return instance.password;
	}

	public static void setSipServer(String domain, String port, String protocol) {
		instance.sipServerDomain = domain;
		instance.sipServerPort = port;
		instance.sipServerProtocol = protocol;
		saveToPrefs();
	}

	/**
	 * Returns null only when domain, port and protocol are all null or empty. If any one is set,
	 * the array holds all three in that order, possibly with empty entries.
	 */
	public static String[] getSipServerInfo() {
		return (TextUtils.isEmpty(instance.sipServerDomain))
				&& (TextUtils.isEmpty(instance.sipServerPort))
				&& (TextUtils.isEmpty(instance.sipServerProtocol)) ? null
				: new String[] { instance.sipServerDomain,
						instance.sipServerPort, instance.sipServerProtocol };
	}

	/**
	 * Tolerates a missing instance and returns an empty string before init2.
	 */
	public static String getPhoneNumber() {
		return instance != null ? instance.phoneNumber : "";
	}

	/**
	 * Writes every field, including nulls, and commits synchronously so the values are stored
	 * before returning. putString with a null value removes that key.
	 */
	public static void saveToPrefs() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("mPhoneNumber", instance.phoneNumber);
		editor.putString("", instance.deviceId);
		editor.putString("mImsi", instance.imsi);
		editor.putString("mActivatedTime", instance.activatedTime);
		editor.putString("mCountryCode", instance.countryCode);
		editor.putString("", instance.token);
		editor.putString("mPassword", instance.password);
		editor.putString("mSipServerDomain", instance.sipServerDomain);
		editor.putString("mSipServerPort", instance.sipServerPort);
		editor.putString("mSipServerProtocol", instance.sipServerProtocol);
		editor.commit();
	}

	/**
	 * Through saveToPrefs this also removes the stored values, so a later init2 finds no phone
	 * number and tries the RegisterInfoDao migration again.
	 */
	public static void clearActivation() {
		instance.phoneNumber = null;
		instance.deviceId = null;
		instance.imsi = null;
		instance.activatedTime = null;
		instance.countryCode = null;
		instance.token = null;
		instance.password = null;
		instance.sipServerDomain = null;
		instance.sipServerPort = null;
		instance.sipServerProtocol = null;
		saveToPrefs();
	}

	/**
	 * A null phone number yields null even if other fields are set; SIP settings are never part of
	 * this array.
	 */
	public static String[] getActivationInfo() {
		return instance.phoneNumber == null ? null : new String[] {
				instance.phoneNumber, instance.deviceId, instance.imsi,
				instance.activatedTime, instance.countryCode, instance.token,
				instance.password };
	}

	/**
	 * Fills the existing instance in place; absent keys read back as null. init2 ignores the
	 * returned instance.
	 */
	private static ActivationConfig loadFromPrefs() {
		instance.phoneNumber = prefs.getString("mPhoneNumber", (String) null);
		instance.deviceId = prefs.getString("", (String) null);
		instance.imsi = prefs.getString("mImsi", (String) null);
		instance.activatedTime = prefs.getString("mActivatedTime",
				(String) null);
		instance.countryCode = prefs.getString("mCountryCode", (String) null);
		instance.token = prefs.getString("", (String) null);
		instance.password = prefs.getString("mPassword", (String) null);
		instance.sipServerDomain = prefs.getString("mSipServerDomain",
				(String) null);
		instance.sipServerPort = prefs.getString("mSipServerPort",
				(String) null);
		instance.sipServerProtocol = prefs.getString("mSipServerProtocol",
				(String) null);

		return instance;
	}
}
