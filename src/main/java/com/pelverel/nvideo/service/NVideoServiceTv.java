/*
 * Extends NVideoService to choose the terminal class for this build, to listen for one extra
 * network broadcast and, when update checks are enabled, to run a background timer that asks the
 * server for updates. The timer task stores the value returned by sendUpgradeCheck.
 * handleHttpResponse compares each reply against that value to send it to UiHelper.checkUpdate
 * instead of the parent class; all other replies go to the parent.
 */
package com.pelverel.nvideo.service;

import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.util.AppLog;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class NVideoServiceTv extends NVideoService {

	private int currentStatus;
	private Timer silentUpdateTimer;
	private TimerTask silentUpdateTask = new TimerTask() {
		@Override
		public void run() {
			// Skips the check unless a relativeQid is set, the service is idle and no UI is
			// visible.
			if (!TextUtils.isEmpty(ShareState.relativeQid) && isIdle() && !isUiVisible()) {
				currentStatus = sendUpgradeCheck();
			}
		}
	};

	@Override
	protected boolean checkLoggedIn() {
		return true;
	}

	private String getPackagePath() {
		String packageName = getPackageName();
		// 46 is the char code of '.'. For a package a.b.tv this yields a.b.service; a name without
		// a dot yields just service.
		String servicePath = packageName.substring(0, packageName.lastIndexOf(46) + 1) + "service";
		AppLog.debug("NVideoServiceTv", "getPackagePath() " + servicePath);
		return servicePath;
	}

	@Override
	public Class<?> getServiceClass() {
		try {
			String strClass = getPackagePath() + ".TerminalTv";
			String companyName = getResources().getString(R.string.service_company_name);
			// A non-empty company name selects a class loaded by name; if that class does not
			// exist, the catch falls back to TvTerminal.
			if (!"".equals(companyName)) {
				strClass += companyName;
				AppLog.debug("NVideoServiceTv", "getClassOfTerminal() terminal=" + strClass);
				return Class.forName(strClass);
			}
			if ("".equals(companyName) && AppConfig.isVideoSurveillance()) {
				return HdmiTerminal.class;
			} else {
				return TvTerminal.class;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return TvTerminal.class;
	}

	@Override
	protected void addNetworkFilterActions(IntentFilter filter) {
		super.addNetworkFilterActions(filter);
		filter.addAction("android.routon.T.other.wmain.network.status");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (AppConfig.isCanCheckUpdate() && AppConfig.isServiceCompany("")) {
			startSilentUpdateTimerTask();
		}
	}

	@Override
	protected void handleHttpResponse(int limit, int execute, String message) {
		// A matching reply is consumed here even when no prompt is shown, because it never reaches
		// the parent handler.
		if (limit == currentStatus && execute == 19) {
			if (isIdle() && !isUiVisible()) {
				ServerMessage mServerMessage = ServerMessage.fromJson(message, ServerMessage.class);
				if (null != mServerMessage) {
					if (0 == mServerMessage.getCode()) {
						Map<String, Object> map = mServerMessage.getObjectAsMap();
						if (map != null && !map.isEmpty()) {
							mServerMessage.put("request_code", limit);
							mServerMessage.put("method", execute);
							UiHelper.checkUpdate(mServerMessage);
						}
					}
				}
			}
		} else
			super.handleHttpResponse(limit, execute, message);
	}

	private void startSilentUpdateTimerTask() {
		AppLog.debug("NVideoServiceTv", "startSilentUpdateTimerTask !!!!!");
		long delay;
		if (AppConfig.release)
			delay = getResources().getInteger(R.integer.silent_update_check_time);
		else
			delay = 300000L;
		silentUpdateTimer = new Timer();
		// A TimerTask can be scheduled only once, so this must run at most once per service. The
		// first check waits one full period, which is 300000 ms (five minutes) outside release
		// builds.
		silentUpdateTimer.schedule(silentUpdateTask, delay, delay);
	}
}
