/*
 * Startup screen that shows the terminal number, lets the user pick the meeting server from a
 * resource list, and registers with SIP. initViews sets localNumber before populateServerList sets
 * serverHost, and startSipRegistration reads both, so that order is needed. A type 0 server
 * message picks the number to show; SIP events only raise a toast or a log line. Destroying the
 * screen stops both services and ends the process.
 */
package com.pelverel.nvideo.ui.meeting;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.config.AccountManager;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.SipMessageListener;
import com.pelverel.nvideo.ui.call.SipService;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;

import java.util.LinkedList;
import java.util.List;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;

/**
 * 会议等待呼入界面
 */
public final class NMeetingWaitCallInActivity extends AbstractStandardActivity implements Handler.Callback, AdapterView.OnItemSelectedListener, SipMessageListener {
	private static final String TAG = NMeetingWaitCallInActivity.class
			.getCanonicalName();
	/**
	 * These statics are shared with other code; serverHost is written by populateServerList and by
	 * every spinner selection.
	 */
	public static String serverHost;
	public static String localNumber;
	
	private Handler handler = new Handler(this);

	private TextView localInfoView;
	private Spinner serverSpinner;

	@Override
	public int[][] getMethodCodes() {
		int[][] msgs = { { 0, 0, 0 } };

		// Appends one row to the inherited method codes rather than replacing them.
		return concatRows(super.getMethodCodes(), msgs);
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	public String[] getListeningSipMessages() {
		// onSipMessageReceived handles only these two actions.
		return new String[] {
				NgnInviteEventArgs.ACTION_INVITE_EVENT,
				NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
				};
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message on this Handler is consumed and ignored.
		return true;
	}

	/** 填充服务器ip列表 */
	private void populateServerList() {
		List<String> addressList = new LinkedList<String>();
		int sel = 0;
		String[] hosts = getResources().getStringArray(
				ResourceIds.getArrayId("meeting_host_list"));
		
		// 从账号信息中获取当前的服务器地址
		serverHost = AccountManager.getInstance().meetingServerHost;
		// With no saved host the first array entry is used; an empty array would throw here.
		if (serverHost == null) {
			serverHost = hosts[0];
		}
		// If the saved host is not in the list, sel stays 0; with duplicate entries the last match
		// wins.
		for (int i = 0; i < hosts.length; i++) {
			addressList.add(hosts[i]);
			if (hosts[i].equals(serverHost)) {
				sel = i; // 默认选中原来保存的ip
			}
		}

		serverSpinner = (Spinner) findViewById(ResourceIds
				.getViewId("meeting_server_ip"));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), ResourceIds.getLayoutId("os_meeting_server_item"),
				addressList);
		adapter.setDropDownViewResource(ResourceIds.getLayoutId("os_meeting_server_dropdown_item"));
		serverSpinner.setAdapter(adapter);
		serverSpinner.setOnItemSelectedListener(this);
		// The listener is set before the selection, so a selection callback persists the chosen
		// host through onItemSelected.
		serverSpinner.setSelection(sel);
	}

	/** 登录到sip服务器 */
	private void startSipRegistration() {
		// The port comes from an integer resource. Both number arguments hold the terminal number
		// that initViews just assigned.
		SipService.startSipService(this, 
				"86",
				localNumber,
				"1234",
				AppConfig.localNumber, 
				serverHost, 
				getResources().getInteger(ResourceIds.getIntegerId("meeting_server_port")),
				AccountConfig.getSipOptions(), null);
	}

	@Override
	protected void initViews() {
		setContentView(ResourceIds.getLayoutId("os_meeting_wait_callin_activity"));

		// (随机生成的)终端号
		localNumber = DeviceUtil.getTerminalNumber();
		AppConfig.localNumber = localNumber;
		
		localInfoView = (TextView) findViewById(ResourceIds
				.getViewId("meeting_local_info"));
		localInfoView.setText(localNumber);

		// 初始化服务器ip地址列表
		populateServerList();

		// 连接sip服务器
		startSipRegistration();
	}

	@Override
	public void onServerMessage(int msgType, ServerMessage message) {
		switch (msgType) {
		
		// 登录成功
		case 0:
			// 设置本机号码
			localNumber = AppConfig.loginNumber;
			if (localNumber == null) {
				if (ActivityStack.getInstance() != null && ActivityStack.getInstance().getNumberPrefix() != null) {
					localNumber = ActivityStack.getInstance().getNumberPrefix() + AccountConfig.getNumberSuffix();
				}
			}
			// In the terminal-number case the label is left as is, since it already shows that
			// number. Otherwise it shows terminal/number and AppConfig.localNumber is left
			// unchanged.
			if (localNumber == null) {
				localNumber = DeviceUtil.getTerminalNumber();
				AppConfig.localNumber = localNumber;
			}
			else {
				localInfoView.setText(DeviceUtil.getTerminalNumber() + "/" + localNumber);
			}
			break;
		}

	}

	@Override
	public void onSipMessageReceived(final String action, final NgnEventArgs args) {
		// The do-while(false) lets a null argument break out and skip the rest of the handling.
		do {
			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
				
				NgnRegistrationEventArgs e = (NgnRegistrationEventArgs) args;
				if (e == null) {
					break;
				}
				
				// Only UNREGISTRATION_OK raises the toast; other registration events are ignored.
				if (e.getEventType() == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
					// 登录sip服务器失败
					ToastUtils.show(ResourceIds.getStringId("meeting_server_login_failed"));
				}
			}
			else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
				NgnInviteEventArgs e = (NgnInviteEventArgs) args;
				if (e == null) {
					break;
				}

				final NgnInviteEventTypes type = e.getEventType();
				final String phrase = e.getPhrase();
				
				Logger.log(TAG, "action=" + action + ", " + type + ", " + phrase);

				// 接受来自sip服务器的呼叫
				switch (type) {
				case INCOMING:
					// 来自其它终端的呼入
					break;
	
				default:
					break;
				}
			}
			
		} while (false);
	}

	@Override
	protected void onDestroy() {
		// The services are shut down before super.onDestroy. System.exit then ends the process, so
		// nothing runs afterwards and the static fields are lost.
		ServerManager.release();
		// 注销当前sip服务
		SipService.stopSipService(this);

		super.onDestroy();
		// 直接结束本进程而不通知用户
		System.exit(0);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The host is saved on every selection, even when it is unchanged.
		String selectIp = (String) parent.getItemAtPosition(position);
		if (!serverHost.equals(selectIp)) {
			serverHost = selectIp;
		}

		AccountManager.getInstance().meetingServerHost = serverHost;
		AccountManager.save();
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
