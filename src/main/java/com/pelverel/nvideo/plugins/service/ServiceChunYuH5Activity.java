/*
 * Logs into a partner web page in two server round trips. onPrepare either uses the known qid or,
 * when it is empty, polls until the service starts and logs in, keeping the request id. The
 * matching login reply (command 0) stores the account and sends request 300 for the user. The 300
 * reply supplies partner, atime and sign, and loadPage then formats them into the login URL.
 */
package com.pelverel.nvideo.plugins.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.StringResources;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ServiceChunYuH5Activity extends WebViewActivity {

    /**
     * The non-release form takes user_id, atime, partner and sign in that order, matching the
     * arguments in getUrl.
     */
    private static final String loginUrlFormat = AccountConfig.isRelease ? 
                                           "https://www.chunyuyisheng.com" :
                                           "https://test.chunyu.mobi/cooperation/wap/login/?user_id=%s&atime=%s&partner=%s&sign=%s";

    private String partner;

    private String atime;

    private String sign;

    private String userId;

    /**
     * Compared with each command-0 reply so that only the login started here is processed.
     */
    private int loginRequestId;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // After onDestroy the field is null, so a queued message stops the loop.
            if (ServiceChunYuH5Activity.this.handler == null) {
                return ;
            }

            switch (msg.what) {
            case 10000:
                if (ServerManager.getInstance().isServiceStarted()) {
                    loginRequestId = ServerManager.getInstance().login();
                } else {
                    // Re-posts itself with no delay until the service starts.
                    handler.sendEmptyMessage(10000);
                }
                break;
            }
        }
    };
    
    private void requestServiceLogin() {
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relative_qid", userId);
        ServerManager.sendRequest(300, paramMap); 
    }

    @Override
    protected String getUrl() {
        // partner, atime and sign are null until the 300 reply arrives, so this is meant to run
        // from loadPage in that reply.
        final String ret = String.format(loginUrlFormat, userId, atime, partner, sign);
        Logger.log(ServiceChunYuH5Activity.class.getSimpleName(), "got url:" + ret);
        return ret;
    }

    @Override
    protected void onPrepare() {
        if (TextUtils.isEmpty(AppConfig.qid)) {
            handler.sendEmptyMessage(10000);
        } else {
            userId = AppConfig.qid;
            requestServiceLogin();
        }
    }

    @Override
    public int[][] getListeningServerMessages() {
        // Adds command 300 and the login reply 0 to whatever the base class listens for.
        return mergeMessages(new int[][] {
                { 300, 0, 0 },
                { 0, 0, 0 },
            }, super.getListeningServerMessages());
    }

    @Override
    protected int getTitleId() {
        return StringResources.StringIds.service_docotor_name;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            handler.removeMessages(10000);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onServerMessageReceived(int cmd, ServerMessage msg) {

        switch (cmd) {
        case 300:
            Map<String, Object> data = msg.getData();
            partner = (String)data.get("partner");
            atime = (String)data.get("atime");
            sign = (String)data.get("sign");
            loadPage();
            break;
        case 0:
            if (loginRequestId != msg.getRequestId()) {
                break;
            }
            StartupActivity.processLoginSucceed(msg.getData(), ServiceChunYuH5Activity.this);
            // processLoginSucceed is expected to fill AppConfig.qid, which then becomes the user
            // id for request 300.
            userId = AppConfig.qid;
            requestServiceLogin();
            break;
        default:
            // Any other command falls through to the base class.
            super.onServerMessageReceived(cmd, msg);
        }

    }

}
