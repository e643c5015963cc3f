/*
 * Handles an outgoing-call request from another app. initViews reads the user name, phone number
 * and optional terminal type from the extras, appends the terminal type to the number, connects to
 * the server and schedules a refresh 200 ms later. When a type-0 server message carries result 1,
 * dispatchCall applies the server info in its data and logs in, or logs in again, with its
 * "password" value. The call screen is then opened through ActivityStack and this activity
 * finishes.
 */
package com.pelverel.nvideo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.SipRegistry;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.util.StringUtil;

import java.util.Map;

/*
 * 对外提供的Activity，主要相应对外的接口调用
 */
public final class CallOutActivityForApk extends AbstractStandardActivity {
	private static final String TAG = CallOutActivityForApk.class
			.getCanonicalName();
	private String userPhone;
	private String userName;

	private int terminalType = 1;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// onDestroy sets handler to null, so a refresh still queued when the screen closes is
			// ignored.
			if (handler == null)
				return;
			switch (msg.what) {
			case 2:
				ServerManager.getInstance().refresh();
				break;
			default:
				break;
			}
		}
	};

	public static void dispatchCall(Map<String, Object> jsonMap) {
		ServerManager.getInstance().applyServerInfo(jsonMap);
		String qid = (String) jsonMap.get("password");
		// A missing or empty password only applies the server info and starts no login.
		if (!TextUtils.isEmpty(qid)) {
			// 先登录
			if (TextUtils.isEmpty(SipRegistry.getInstance().getAccount())) {
				// With no registered account, a new one is built from the prefix, 0 and the device
				// id; otherwise relogin reuses the current account with the new password.
				String callNumber = StringUtil.buildAccount(AppConfig.accountPrefix,
						0,
						AccountConfig.getDeviceId());
				ServerManager.getInstance().login(callNumber, qid);
			} else {
				ServerManager.getInstance().relogin(qid);
			}
		}
	}

	@Override
	public void onServerMessage(int type, ServerMessage message) {
		switch (type) {
		case 0: {
			int result = message.getResult();
			switch (result) {
			case 1:
				// The server data is applied before the call is placed, so the login starts before
				// the call screen opens.
				dispatchCall(message.getData());
				ActivityStack.callOut(userName, userPhone, terminalType);
				finish();
				break;
			default:
				break;
			}
		}
			break;
		}
	}

	@Override
	public int[][] getMethodCodes() {
		return new int[][] {
				new int[] { 0, 0, 0 },
				new int[] { 119, 0, 0 },
				new int[] { 148, 0, 0 } };
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public void initViews() {
		Bundle b = getIntent().getExtras();
		userName = b.getString("user_name");
		userPhone = b.getString("user_phone");
		String strUserTerminal = b.getString("user_terminal");
		if (strUserTerminal != null)
			terminalType = Integer.parseInt(strUserTerminal);
		// 拨出的号码后附加终端类型
		userPhone += terminalType;

		ServerManager.getInstance().connect(null, null, null);
		handler.sendEmptyMessageDelayed(2, 200);

	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

}
