/*
 * Toggles AnyChat SDK option 3 on a timer: after a 3000 ms delay it ticks every 200 ms.
 */
package com.pelverel.nvideo.ui.call;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.pelverel.nvideo.AbstractTimerTask;

import java.util.Timer;

public final class AudioStrategy extends AbstractTimerTask {

	private static final int START_AUDIO_STRATEGY_DELAYED = 3000;

	private static final int MANAGE_AUDIO_TIMES = 4;

	private static final int MANAGE_AUDIO_TIME_PERIOD = 200;

	public static final int MAX_TALKING_VOLUME = 10;

	private int count = 0;

	public AudioStrategy(VideoActivityAbstract videoActivity,
			AnyChatCoreSDK anyChatCoreSDK) {

	}

	@Override
	public void start() {
		mTimer = new Timer();
		mTimer.schedule(this, START_AUDIO_STRATEGY_DELAYED,
				MANAGE_AUDIO_TIME_PERIOD);
	}

	@Override
	public void runTask() {
		// 每隔MANAGE_AUDIO_TIMES个周期切换一次SDK选项3
		if (0 == count) {
			count++;
			AnyChatCoreSDK.SetSDKOptionInt(3, 1);
		} else if (MANAGE_AUDIO_TIMES == count) {
			this.count = 0;
			AnyChatCoreSDK.SetSDKOptionInt(3, 0);
		} else {
			count++;
		}
	}

	@Override
	protected void clean() {

	}



}
