/*
 * Shows a short-lived screen, woken over the lock screen, that waits for an incoming SIP call
 * started by a push. A Handler state machine drives it: message 1 polls until the server service
 * starts, 2 starts an HTTP login, and 3 marks that login's success. Message 4 shows status, 5
 * reacts to a SIP invite, and 6 closes the screen. Server replies arrive in onServerMessage and
 * SIP events in onSipMessageReceived, and each turns into handler messages. A 20-second message 6
 * closes the screen unless an invite cancels it; after an invite it closes 3 seconds later.
 */
package com.pelverel.nvideo.plugins.push;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.SipMessageListener;
import com.pelverel.nvideo.ui.call.SipService;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;

import java.util.Map;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;

/**
 * 透传消息
 */
public final class PushMessageActivity extends AbstractStandardActivity implements Handler.Callback, SipMessageListener {
    private static final String TAG = PushMessageActivity.class.getCanonicalName();
    /**
     * Static, so a second launch while one instance is alive finishes at once; onDestroy resets
     * it.
     */
    private static boolean initialized;
    private TextView statusView;
    /**
     * Set to null in onDestroy; every callback checks it first so late server or SIP events do
     * nothing.
     */
    protected Handler handler;

    /**
     * Uses the stored credentials; if ServerManager or its service is not ready it returns without
     * retrying, unlike the polling path taken when no qid is known.
     */
    private void startSipIfReady() {
        ServerManager serverManager = ServerManager.getInstance();
        if (serverManager == null) {
            return ;
        }

        if (!ServerManager.isServiceStarted()) {
            return ;
        }

        SipService.startSipService(this,
                serverManager.getCountryCode(),
                AppConfig.qid,
                serverManager.getPassword(),
                AppConfig.displayName,
                AccountConfig.getAreaCode(),
                AccountConfig.getServerType(),
                AccountConfig.isSipEnabled(),
                "");
    }

    /**
     * Starts SIP with the credentials carried in the server reply rather than stored ones;
     * country_code may be any object since only its toString is used.
     */
    private void startSipFromPush(Map<String, Object> paramMap) {
    	boolean enabled = AccountConfig.isSipEnabled();
    	int serverType = AccountConfig.getServerType();
		String phoneNumber = (String)paramMap.get("relative_qid");
    	String password = (String)paramMap.get("password");
    	String displayName = (String)paramMap.get("relative_name");
    	String country = paramMap.get("country_code").toString();
    	String areaCode = AccountConfig.getAreaCode();
    	
    	SipService.startSipService(this,
    						       country,
									   phoneNumber,
									   password,
									   displayName,
									   areaCode,
									   serverType,
									   enabled,
									   "");
    	
    }

    /**
     * The single entry with command 0 matches the only command handled in onServerMessage.
     */
    @Override
    public int[][] getMethodCodes() {
        return new int[][] {
            {0, 0, 0},
        };
    }

    @Override
    public String[] getListeningSipMessages() {
        return new String[] {
            NgnInviteEventArgs.ACTION_INVITE_EVENT,
        };
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (handler == null) {
            return true;
        }

        Logger.log(TAG, "handleMessage() " + msg.what);

        // Clearing pending message 1 first keeps the 500 ms service poll from running more than
        // one chain at a time.
        handler.removeMessages(1);
        switch (msg.what) {
        case 1:
            if (ServerManager.getInstance().isServiceStarted()) {
                handler.sendEmptyMessage(2);
                break;
            }
            statusView.setText("服务未启动");
            handler.sendEmptyMessageDelayed(1, 500);
            break;
        case 2:
            statusView.setText("HTTP登录中");
            ServerManager.getInstance().login();
            break;
        case 3: //from HTTP
            // A 4 already queued means the status refresh is running, so a repeated login reply
            // does not start a second chain.
            if (!handler.hasMessages(4)) {
                statusView.setText("HTTP登录成功");
                handler.sendEmptyMessageDelayed(4, 500);
            }
            break;
        case 4:
            statusView.setText("当前状态: \n SIP=" + SipService.getSipStatus() + "\n NET=" + ServerManager.getInstance().getNetworkStatus());

            // Outside debug mode the status is shown once; in debug mode it refreshes every 500 ms
            // until an invite removes message 4.
            if (!AccountConfig.isDebugMode()) {
                break;
            }
            handler.sendEmptyMessageDelayed(4, 500);
            break;
        case 5: //from sip
            handler.removeMessages(4);
            statusView.setText("收到呼叫");
            handler.sendEmptyMessageDelayed(6, 3000);
            break;
        case 6: //timeout
            finish();
            break;
        }
        return true;

    }

    @Override
    protected void initViews() {
        //force keep screen on
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Finishes if another instance is active or the app is in the foreground, so this screen
        // appears only when woken from the background.
        if (initialized || !ActivityStack.getInstance().isInBackground()) {
            finish();
            return ;
        }

        DeviceUtil.wakeScreen(this);

        initialized = true;

        setContentView(ResourceIds.getLayoutId("os_push_message_activity"));

        statusView = (TextView) findViewById(ResourceIds.getId("status_view"));
        statusView.setVisibility(AccountConfig.isDebugMode() ? View.VISIBLE : View.GONE);
        statusView.setText("初始化");

        SipService.addSipMessageListener(this);

        handler = new Handler(this);

        //timeout
        handler.sendEmptyMessageDelayed(6, 20000);

        // With no qid yet, the screen waits for the service and logs in (messages 1 then 2);
        // otherwise SIP starts now from the stored account.
        if (TextUtils.isEmpty(AppConfig.qid)) {
            handler.sendEmptyMessageDelayed(1, 500);
        } else {
            startSipIfReady();
        }
    }

    @Override
    protected void onDestroy() {
        initialized = false;
        handler = null;

        SipService.removeSipMessageListener(this);

        super.onDestroy();
    }

    @Override
    public void onServerMessage(int cmd, ServerMessage msg) {
        if (handler == null) {
            return ;
        }

        Logger.log(TAG, "method=" + cmd + ", " + msg);

        switch (cmd) {
        case 0:
            // Only code 1 is treated as success; other codes leave the screen waiting until the 20
            // s timeout.
            if (1 == msg.getCode()) {
                startSipFromPush(msg.getObjectAsMap());
                handler.sendEmptyMessage(3);
            }
            break;
        }

    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {
        if (handler == null) {
            return ;
        }

        Logger.log(TAG, "onSipMessageReceived, action is:"+action);
        // Any invite event cancels the 20 s timeout and hands over to message 5, which closes the
        // screen 3 s later.
        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            //cancel timeout
            handler.removeMessages(6);
            handler.sendEmptyMessage(5);
        }
    }

}
