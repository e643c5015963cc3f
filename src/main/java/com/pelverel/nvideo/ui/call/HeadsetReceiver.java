/*
 * Tracks headset plug and unplug broadcasts and sets the isSpeakerOn flag of the current video
 * activity: plugging in turns it off, and unplugging turns it back on. Nothing happens while no
 * video activity instance is set. The headsetOn field remembers whether this receiver has seen a
 * plug-in, so an unplug only restores the speaker after one.
 */
package com.pelverel.nvideo.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.fenvavia.ngn.utils.Log;

/**
 * 接受耳机插拔事件的广播接收器
 */
public final class HeadsetReceiver extends BroadcastReceiver {
	private final static String TAG = "HeadsetReceiver";
	
	/**
	 * True after a plug-in event until the next unplug; an unplug without a prior plug-in leaves
	 * the speaker flag alone.
	 */
	private boolean headsetOn = false;
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive() " + action);
        
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            if (com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity != null) {
            	if (intent.hasExtra("state")) {
            		// The platform reports 0 for unplugged and 1 for plugged; the default 2
            		// matches neither branch.
            		if (intent.getIntExtra("state", 2) == 0) {
            			Log.d(TAG, "headset off, prev on:" + headsetOn);
	            		if (headsetOn) {
	            			headsetOn = false;
	            			// Re-reads the shared static reference before writing to it.
	            			if (com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity != null)
	            				com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity.isSpeakerOn = true;
	            		}
	            	} else if (intent.getIntExtra("state", 2) == 1) {
	            		Log.d(TAG, "headset on, prev on:" + headsetOn);
	            		headsetOn = true;
	            		if (com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity != null)
	            			com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity.isSpeakerOn = false;
	            	}
            	
	        		if (com.pelverel.nvideo.ui.call.VideoActivityAbstract.instanceOfVideoActivity != null)
	        			;
            	}
            }
        }
	}
}
