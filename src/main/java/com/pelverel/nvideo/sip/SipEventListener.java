/*
 * Receives SIP stack broadcasts for each action its getActions names.
 */
package com.pelverel.nvideo.sip;

import android.content.Context;
import android.content.Intent;

public interface SipEventListener {
	void onReceive(Context context, Intent intent);
	String[] getActions();
}
