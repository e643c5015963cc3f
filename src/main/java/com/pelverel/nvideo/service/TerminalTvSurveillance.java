/*
 * Describes a TV terminal that always allows automatic upgrades. It starts AutoUpdateManager with
 * the download URL and reports true.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.ui.AutoUpdateManager;

/**
 * 可自动升级的TV终端
 * 
 */
public class TerminalTvSurveillance extends TerminalTv {
	@Override
	protected boolean canAutoUpdate(int updateMode) {
		return true;
	}

	@Override
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		boolean result;
		if (!canAutoUpdate(updateMode)) {
			result = false;
		} else {
			AutoUpdateManager autoUpdateManager = new AutoUpdateManager(downloadUrl);
			autoUpdateManager.autoCheckUpdateInfo();
			result = true;
		}
		return result;
	}
}
