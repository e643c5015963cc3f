/*
 * Adds login recovery to the standard activity. If no relativeQid is set at creation, a handler
 * retries the dispatcher's login after 500 ms. Server responses whose request code matches the
 * latest login request go to the startup page's login handling instead of the normal message path.
 */
package com.pelverel.nvideo.ui.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.StartupActivity;

/**
 * 处理未登录时自动恢复登录的逻辑。
 */
public abstract class AbstractRecoverableActivity extends AbstractStandardActivity {
	
	/*
	 * 最近一次登录请求的请求码
	 */
	private int networkState;
	
	private Handler retryHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100000:
				int retries = msg.arg1;
				// Each attempt overwrites networkState, so only the newest login response is
				// routed to openStartupPage. The first message carries arg1 0, so failures on
				// attempts one and two reschedule and a third failure stops.
				networkState = ServerMessageDispatcher.getInstance().login();
				if (!ServerMessageDispatcher.isValidCode(networkState)) {
					retries ++;
					// 最多尝试3次
					if (retries < 3) {
						Message msg2 = retryHandler.obtainMessage(100000);
						msg2.arg1 = retries;
						retryHandler.sendMessageDelayed(msg2, 500);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public int[][] getMethodCodes() {
		// Prepends the row {0, 0, 0} to the parent's codes. Since the base class returns null, the
		// result is that single row.
		return concatRows(new int[][] {
			{
				0, 0, 0
			}
		}, super.getMethodCodes());
	}

	@Override
	public void onServerMessage(int action, ServerMessage msg) {
		int code = msg.getRequestCode();
		if (code == networkState) {
			/*
			 * 登录请求的响应交给登录处理逻辑
			 */
			openStartupPage(msg);
		} else {
			super.onServerMessage(action, msg);
		}
	}
	
	/**
	 * 将{@link StartupActivity}中的登录处理逻辑暴露出来。
	 */
	protected void openStartupPage(ServerMessage msg) {
		StartupActivity.applyLoginInfo(msg.getObjectAsMap(), this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * 如果当前未处于登录状态，则延时尝试重新登录。
		 */
		if (TextUtils.isEmpty(ShareState.relativeQid)) {
			retryHandler.sendEmptyMessageDelayed(100000, 500);
		}
	}
	
}
