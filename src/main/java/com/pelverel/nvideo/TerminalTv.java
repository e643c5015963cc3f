/*
 * Describes a TV terminal with no SIM card: the phone number is empty, SIM info only echoes the
 * given number, the card count is zero, and the SIM is never ready.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.config.ConfigOfApplication;

public class TerminalTv extends TerminalAbstract {

	private static final int[] AUDIO_MODE = {3, 0};
	
	public int getTerminalType() {
		return ConfigOfApplication.getTerminalType();
	}

	public int[] getAudioMode() {
		return AUDIO_MODE;
	}

	public void reset() {
	}
	
	public String getPhoneNumber() {
		return "";
	}
	
	protected void addSimCards() {
		// Stored as the text "0", since the other map values are strings.
		mTerminalInfoMap.put("sim_count", String.valueOf(0));
	}
	
	public boolean isSimCardReady() {
		return false;
	}

	protected String[] getSimCardInfo(String number) {
		// Serial and subscriber slots stay empty because the device has no card to read.
		return new String[] {number, "", ""};
	}

}
