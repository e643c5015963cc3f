/*
 * Turns boot, package-replaced and all other received broadcasts into delayed messages on a
 * handler, which forwards them to the running BackgroundService once it exists. onReceive stores
 * the context and picks a message by action. The handler then checks for the service: if it is
 * absent it starts it and posts the same message again 30 seconds later, otherwise it calls
 * onBootCompleted or onNetworkChanged. The receiver instance holds both the handler and the last
 * context, so pending messages use whatever context arrived most recently.
 */
package com.pelverel.nvideo.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.service.BackgroundService;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.ToastKit;

public final class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionChangeReceiver";
    
    private static final int MESSAGE_BOOT_COMPLETED = 1;
    private static final int MESSAGE_NETWORK_CHANGED = 2;
    private static final int MESSAGE_MY_PACKAGE_REPLACED = 3;
    
    /**
     * Every broadcast waits 10 000 ms before the handler acts on it.
     */
    private static final int TIME_DELAY = 10 * 1000;
    private Context mContext;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BackgroundService service = BackgroundService.getService();
            if (service == null) {
                // While getService returns null, each message starts the service and re-posts
                // itself after 30 000 ms, repeating until the service exists.
                BackgroundService.startService(mContext);
                mHandler.sendEmptyMessageDelayed(msg.what, 30000L);
                return;
            }
            
            switch(msg.what) {
            case MESSAGE_BOOT_COMPLETED:
                service.onBootCompleted();
                break;
            case MESSAGE_NETWORK_CHANGED:
                service.onNetworkChanged();
                break;
            // Reaching this case already means the service exists, which is all this message
            // needs.
            case MESSAGE_MY_PACKAGE_REPLACED:
                // 只需确保后台服务已启动
                break;
            }
            
        }
        
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String bootAction = intent.getAction();
        Log.d(TAG, "onReceive() " + bootAction);
        // Kept in a field because the handler and the activity launch below need a context after
        // onReceive has returned.
        mContext = context;
        if (Intent.ACTION_BOOT_COMPLETED.equals(bootAction)) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_BOOT_COMPLETED, TIME_DELAY);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(bootAction)) {
            // 新版本已不在显示“版本更新”界面，有更新时静默更新
            // 静默安装时逻辑处理。完全关闭APP程序。
            if (ConfigOfApplication.isTv() && ConfigOfApplication.isVersionSystem()) {
                // The process ends itself here on a TV with this configuration, so the rest of
                // this branch only runs when that check fails.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            boolean bHasToTabHost = ConfigOfRunning.getHasToTabHost().hasToTabHost;
            // StartupActivity is relaunched at once only on a TV, with the flag set and startup
            // not already running; otherwise the delayed message merely makes sure the service is
            // up.
            if (ConfigOfApplication.isTv() && bHasToTabHost && !UiKit.isStartupRunning()) {
                // 从包置换广播收到后直接重启StartupActivity
                Intent startup = new Intent(mContext, StartupActivity.class);
                // NEW_TASK is needed because the receiver's context is not an activity.
                startup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(startup);
                ToastKit.showToast(ResourceManager.getString("version_sillent_update"));
            } else {
                mHandler.sendEmptyMessageDelayed(MESSAGE_MY_PACKAGE_REPLACED, TIME_DELAY);
            }
        } else {
            // 取消已有的消息后发送一个新的消息，以过滤重复的网络变化广播
            mHandler.removeMessages(MESSAGE_NETWORK_CHANGED);
            // Three broadcasts arriving within 10 s give one onNetworkChanged call, 10 s after the
            // last one.
            mHandler.sendEmptyMessageDelayed(MESSAGE_NETWORK_CHANGED, TIME_DELAY);
        }
    }
    
}
