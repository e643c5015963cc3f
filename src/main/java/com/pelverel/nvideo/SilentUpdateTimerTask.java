/*
 * Singleton timer task that periodically sends message 19 to request a silent-update check for the
 * current relative account. The first delay and the period both come from the
 * silent_update_check_time integer resource, which is read when the instance is first created.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class SilentUpdateTimerTask extends AbstractTimerTask {
	private static SilentUpdateTimerTask mSilentUpdateTimerTask;
	private static int START_CHECK_UPDATE_DELAYED = 7 * 24 * 60 * 60 * 1000; //默认间隔7天执行一次
	private static int CHECK_UPDATE_TIME_INTERVAL = 7 * 24 * 60 * 60 * 1000; //默认间隔7天执行一次
	
	private SilentUpdateTimerTask(){
	}
	
	public static SilentUpdateTimerTask getInstance(){
		if(mSilentUpdateTimerTask == null){
			mSilentUpdateTimerTask = new SilentUpdateTimerTask();
			// Both values are taken in milliseconds from the resource and replace the seven-day
			// defaults before start can schedule.
			START_CHECK_UPDATE_DELAYED = NVideoApp.getContext().getResources().getInteger(ResourceManager.getInteger("silent_update_check_time"));
			CHECK_UPDATE_TIME_INTERVAL = START_CHECK_UPDATE_DELAYED;
		}
		return mSilentUpdateTimerTask;
	}
	
	@Override
	public void start() {
		// Prevents scheduling twice: java.util.Timer rejects a task that was already scheduled or
		// cancelled, so after release this instance cannot be started again.
		if(mTimer == null){
			mTimer = new Timer();
			mTimer.schedule(this, START_CHECK_UPDATE_DELAYED , CHECK_UPDATE_TIME_INTERVAL);
		}
	}
	
	@Override
	protected void runTask() {
		String qid = AppRunningInfo.ACCOUNT_RELATIVE_QID;
		// Skips the round when no relative qid is known or a standard dialog is showing; the next
		// period tries again.
		if(qid != null && !"".equals(qid) && !StandardDialogActivity.isDialogShown){
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("phone_number", ToolKit.getPhoneNumber(qid.trim(), null));	
			// 19: 检查静默升级
			ServerMessageDispatcher.sendMessage(19, data);
		}
	}
	
	@Override
	protected void clean() {
	}

}
