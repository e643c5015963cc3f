/*
 * Incoming-call screen for one fixed party: only the video accept button is shown and focused.
 * initViews reconnects an existing SIP registry that is disconnected before the parent's setup
 * runs.
 */
package com.pelverel.nvideo.ui.call;

import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.SipRegistry;

/**
 * 呼入固定单方
 */
public class NVideoCallInActivity extends NVideoCallInActivityAbstract {
	@Override
	protected void setupCallControls(ViewGroup callButtonContainer, View hangupButton,
			View acceptVideoButton, View acceptAudioButton) {
		acceptVideoButton.setVisibility(View.VISIBLE);
		acceptAudioButton.setVisibility(View.GONE);
		acceptVideoButton.requestFocus();
	}

	/**
	 * 呼入可以重用之前连接
	 */
	@Override
	protected void initViews() {
		SipRegistry registry = ActivityStack.getSipRegistry();
		// A null registry skips the reconnect, and the parent setup still runs.
		if (registry != null && !registry.isConnected()) {
			registry.connect();
		}
		super.initViews();
	}
}
