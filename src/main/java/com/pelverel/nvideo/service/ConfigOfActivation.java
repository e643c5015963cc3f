/*
 * Holds one in-memory record of activation info (phone number, SIM serial, IMSI, activation time,
 * country code), mirrored in a private SharedPreferences file. init must run first: it creates the
 * instance and loads stored values. If no phone number is stored, it copies a record from the
 * register-info database table and then drops that table. Each save writes all five fields
 * together, and clear nulls them and persists the empty state.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.db.TableRegisterInfo;
import org.fenvavia.ngn.utils.Log;

/**
 * to store temporary info about user's activation.
 * 
 */
final class ConfigOfActivation {

	private final static String TAG = "ConfigOfActivation";
	private static final String PREFERENCE_ACTIVATION = "perference_activation";

	/**
	 * Static state set by init; getInstance returns null and the save, clear and getActivatedInfo
	 * methods throw NullPointerException until init has run.
	 */
	private static Context mContext;
	private static SharedPreferences mSharedPreferences;
	private static ConfigOfActivation mConfigOfActivation;

	public String mPhoneNumber;
	public String mSimSn;
	public String mImsi;
	public String mActivatedTime;
	public String mCountryCode;

	private ConfigOfActivation() {
	}

	public static ConfigOfActivation getInstance() {
		return mConfigOfActivation;
	}

	/**
	 * init and load data, if old version has been activated, we just migrate
	 * the activation info from database to this new place.
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		mContext = context;

		if (mSharedPreferences == null)
			mSharedPreferences = mContext.getSharedPreferences(
					PREFERENCE_ACTIVATION, Context.MODE_PRIVATE);
		// Each init builds a fresh instance, but the preferences handle from the first call is
		// kept.
		mConfigOfActivation = new ConfigOfActivation();
		load();

		Log.d(TAG, "init() phone=" + mConfigOfActivation.mPhoneNumber
				+ ", mActivatedTime=" + mConfigOfActivation.mActivatedTime);
		{
			// Migration only runs when no phone number is stored, so once one is saved, later
			// inits leave the database alone.
			if (mConfigOfActivation.mPhoneNumber == null) {

				// migrate old activation info from database to this new place.

				DBHelper.init(mContext);
				if (TableRegisterInfo.hasTable()) {
					// operate db
					String[] info = TableRegisterInfo.getRegisterInfo();
					// The table is dropped only after a record with a phone number has been saved,
					// so a null or empty read leaves it in place.
					if ((info != null) && (info[0] != null)) {
						save(info);
						// drop table in db
						TableRegisterInfo.dropTable();
					}
				}
			}
		}
	}

	private static ConfigOfActivation load() {
		mConfigOfActivation.mPhoneNumber = mSharedPreferences.getString(
				"mPhoneNumber", null);
		mConfigOfActivation.mSimSn = mSharedPreferences.getString("mSimSn",
				null);
		mConfigOfActivation.mImsi = mSharedPreferences.getString("mImsi", null);
		mConfigOfActivation.mActivatedTime = mSharedPreferences.getString(
				"mActivatedTime", null);
		mConfigOfActivation.mCountryCode = mSharedPreferences.getString(
				"mCountryCode", null);
		return mConfigOfActivation;
	}

	/**
	 * Expects at least four elements in the order phone, SIM serial, IMSI, activated time; the
	 * country code keeps its current value.
	 */
	public static void save(String[] info) {
		mConfigOfActivation.mPhoneNumber = info[0];
		mConfigOfActivation.mSimSn = info[1];
		mConfigOfActivation.mImsi = info[2];
		mConfigOfActivation.mActivatedTime = info[3];
		save();
	}

	public static void save(String activatedTime, String countryCode) {
		mConfigOfActivation.mActivatedTime = activatedTime;
		mConfigOfActivation.mCountryCode = countryCode;
		save();
	}

	public static void save() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("mPhoneNumber", mConfigOfActivation.mPhoneNumber);
		editor.putString("mSimSn", mConfigOfActivation.mSimSn);
		editor.putString("mImsi", mConfigOfActivation.mImsi);
		editor.putString("mActivatedTime", mConfigOfActivation.mActivatedTime);
		editor.putString("mCountryCode", mConfigOfActivation.mCountryCode);
		// commit writes synchronously, so the values are on disk when save returns.
		editor.commit();
	}

	public static void clear() {
		mConfigOfActivation.mPhoneNumber = null;
		mConfigOfActivation.mSimSn = null;
		mConfigOfActivation.mImsi = null;
		mConfigOfActivation.mActivatedTime = null;
		mConfigOfActivation.mCountryCode = null;
		save();
	}

	/**
	 * 
	 * @return null if not activated.
	 */
	public static String[] getActivatedInfo() {
		// Activation is judged by the phone number alone; the array keeps the order used by
		// save(String[]), with the country code added as element 4.
		return mConfigOfActivation.mPhoneNumber == null ? null
				: new String[] { mConfigOfActivation.mPhoneNumber,
						mConfigOfActivation.mSimSn, mConfigOfActivation.mImsi,
						mConfigOfActivation.mActivatedTime,
						mConfigOfActivation.mCountryCode };
	}

}
