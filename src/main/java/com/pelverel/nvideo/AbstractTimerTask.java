/*
 * Base for a timer task whose subclass supplies start, runTask and clean. run wraps runTask in a
 * running flag and only prints exceptions, and clean runs only when the task is idle and release
 * has dropped the Timer, whichever of them finishes last.
 */
package com.pelverel.nvideo;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务基类
 */
public abstract class AbstractTimerTask extends TimerTask {
	
	protected Timer mTimer;
	private boolean mIsTimerRunning;
	
	/**
	 * 启动定时器
	 */
	public abstract void start();
	/**
	 * 定时任务执行完毕后，做的清理工作
	 */
	protected abstract void clean();
	/**
	 * 定时器任务执行的内容
	 */
	protected abstract void runTask();
	
	@Override
	public final void run() {
		try {
			mIsTimerRunning = true;
			runTask();
			mIsTimerRunning = false;
			if (canClean()) {
				clean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final boolean canClean() {
		return (!mIsTimerRunning && mTimer == null);
	}
	
	/**
	 * 释放资源，停止定时器
	 */
	public final void release() {
		cancel();
		mTimer.purge();
		mTimer.cancel();
		mTimer = null;
		if (canClean()) {
			clean();
		}
	}
}
