/*
 * Always allows upgrades and hands the download URL to the auto-update manager, reporting success
 * once the update check has been started.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.ui.AutoUpdateManager;

public class TerminalTvSurveillance  extends TerminalTv {

	protected boolean canAutoUpdate(int updateMode) {
		return true;
	};
	
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		boolean isSuccess = false;
		if (canAutoUpdate(updateMode)) {
			final AutoUpdateManager autoUpdateManager = new AutoUpdateManager(downloadUrl);
			autoUpdateManager.autoCheckUpdateInfo();
			isSuccess = true;
		}
		return isSuccess;
	}
	
}
