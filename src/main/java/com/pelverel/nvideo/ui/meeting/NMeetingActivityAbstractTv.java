/*
 * TV meeting screen without local video, whose control buttons show on any key press and hide
 * after ten quiet seconds.
 */
package com.pelverel.nvideo.ui.meeting;

import android.view.View;

public abstract class NMeetingActivityAbstractTv extends NMeetingActivityAbstract {
	private void setControlsVisible(boolean isVisible) {
		controlsVisible = isVisible;
		int value = (isVisible ? View.VISIBLE : View.INVISIBLE);
		microphoneButton.setVisibility(value);
		hangupButton.setVisibility(value);
		qualityButton.setVisibility(value);
		inviteButton.setVisibility(value);
		layoutButton.setVisibility(value);
	}
	
	@Override
	protected boolean isLocalVideoEnabled() {
		return false;
	}
	
	@Override
	protected boolean clearWaitingView() {
		setControlsVisible(true);
		// Schedules hide message 1026 ten seconds out; onKeyDown cancels it on each key.
		handler.sendEmptyMessageDelayed(1026, 10 * 1000);
		return true;
	}
	
	@Override
	protected boolean sendScreenSize() {
		setControlsVisible(false);
		return true;
	}
}
