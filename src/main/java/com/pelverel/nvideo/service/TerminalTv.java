/*
 * Describes a TV terminal that has no SIM: its phone number is empty, its SIM info holds only the
 * given uid, sim_count is 0 and the type comes from ConfigOfApplication. getTerminalFeature probes
 * features once through reflection. Reading the HDMI state sets bit 2 and switching the sound card
 * sets bit 4. After that, each probe runs again only if its bit was set.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.media.AudioManager;

import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;

import java.lang.reflect.Method;

/**
 * 易视通TV
 * 
 */
class TerminalTv extends TerminalAbstract {
	private final static String TAG = "TerminalTv";
	/**
	 * -1 until the first getTerminalFeature call, which resets it to 0 before probing.
	 */
	private int mTerminalFeature = -1;
	private boolean hasFeatureInited = false;

	@Override
	public void reset() {
	}

	@Override
	protected String getPhoneNumber() {
		return "";
	}

	@Override
	protected String[] getSimCardInfo(String uid) {
		return new String[] { uid, "", "" };
	}

	@Override
	public boolean isSimCardReady() {
		return false;
	}

	@Override
	public int getTerminalType() {
		return ConfigOfApplication.getTerminalType();
	}

	@Override
	protected void addSimCards() {
		mTerminalInfoMap.put("sim_count", String.valueOf(0));
	}

	private boolean hasFeature(final int feature) {
		// True only when every bit of feature is set. Example: with mTerminalFeature 6,
		// hasFeature(2) and hasFeature(4) are both true.
		return (mTerminalFeature & feature) == feature;
	}

	@Override
	protected int getTerminalFeature() {
		// hasFeatureInited is still false here, so both probes run fully instead of returning
		// early.
		if (!hasFeatureInited) {
			mTerminalFeature = 0;
			isMonitorPowerOn();
			changeAudioDirection();

			hasFeatureInited = true;
		}
		return mTerminalFeature;
	}

	@Override
	public boolean isMonitorPowerOn() {
		boolean result = true;
		// 针对显示器是否开机
		if (hasFeatureInited && !hasFeature(2)) {
			return result;
		}

		try {
			// getMethod throws when the method is absent, which ends in the catch block and
			// returns true.
			Method m = AudioManager.class.getMethod("getHDMIConnectionState");
			if (null == m)
				return result;

			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			result = (Boolean) m.invoke(am);

			Log.d(TAG, "isMonitorPowerOn() getHDMIConnectionState=" + result);
			mTerminalFeature |= 2;

		} catch (Exception e) {
			result = true;
		}
		return result;
	}

	@Override
	protected boolean changeAudioDirection() {
		boolean result = true;
		if (hasFeatureInited && !hasFeature(4)) {
			return result;
		}

		Class<?> c = null;
		try {
			c = Class.forName("android.hardware.WellDoSndCard");
			Log.d(TAG, "changeAudioDirection() " + c);
			if (null == c)
				return false;

			Method m = c.getMethod("SetCard", new Class[] { String.class, int.class });
			if (null == m)
				return false;

			// The string passed is chosen by the HDMI result, and bit 4 is set only when the call
			// succeeds.
			m.invoke(mContext, isMonitorPowerOn() ? "1011" : "1110", 1);
			mTerminalFeature |= 4;

		} catch (Exception e) {
			result = false;
		}
		return result;
	}
}
