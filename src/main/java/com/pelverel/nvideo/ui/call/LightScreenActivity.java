/*
 * Wakes the screen, shows over and dismisses the keyguard, displays the startup layout, and closes
 * itself one second later.
 */
package com.pelverel.nvideo.ui.call;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

/**
 * 点亮屏幕显示页
 *
 */
public final class LightScreenActivity extends AbstractStandardActivity {
	private Handler finishHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message finishes the screen, whatever its what value; initViews sends exactly
			// one.
			finish();
		}
	};

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	protected void initViews() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 点亮屏幕
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // 锁屏时显示
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // 保持屏幕
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // 解锁
		);

		setContentView(ResourceIds.getLayoutId("os_startup_activity"));
		finishHandler.sendEmptyMessageDelayed(1, 1000);
	}
}
