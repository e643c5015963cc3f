/*
 * Base main-menu activity that, on creation, registers for SIP status, database, home-key and
 * server-message events, starts update, renewal and missed-call checks, and then lets a subclass
 * build its views. The newest instance is kept in a static field so other code can close it
 * through finishInstance. Changes to the call-record table are debounced through a Handler into a
 * refresh of the missed-call badge on subMenu. onDestroy undoes the database and home-key
 * registrations and dismisses update dialogs.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.AutoUpdateManager;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.AbstractRecoverableActivity;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.util.FileUtils;

public abstract class MenuMainAbstract extends AbstractRecoverableActivity
        implements Handler.Callback, DBHelper.DbObserver {

    private static final String TAG = MenuMainAbstract.class.getName();
    
    private NVideoSipConnection.SipSignStatus sipCallback;

    protected Handler handler;
    protected MenuSub subMenu;
    /**
     * Set in initViews and cleared in onDestroy and finishInstance; holds only the latest
     * instance.
     */
    protected static MenuMainAbstract current;
    
    public static void finishInstance() {
        if (null != current) {
            current.finish();
            current = null;
        }
    }
    
    // 消息通知
    @Override
    public void onServerMessage(int method, ServerMessage msg) {
        
    }
    
    @Override
    public void onChanged(String table) {
        if ("CallRecordDetail".equals(table)) {
            // Only the call-record table triggers a badge refresh, and getWatchedKeys lists the
            // same name.
            refreshMissedCalls();
        }
    }

    @Override
    public void stop() {
        finishInstance();
    }
    
    @Override
    public String[] getWatchedKeys() {
        return new String[] { "CallRecordDetail" };
    }

    // 创建窗口内容
    @Override
    protected void initViews() {
        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        // Assigned before the renewal prompt below, which is passed this field.
        current = this;
        ServerMessageDispatcher.getInstance().clearSystemCallMode();
        // 初始化函数
        if (NVideoContext.getSettings() != null) {
            NVideoContext.getSettings().init();
        }
        // 注册事件
        sipCallback = new NVideoSipConnection.SipSignStatus(TAG);
        NVideoSipConnection.addListener(sipCallback);
        DBHelper.getInstance().registerObserver(this);
        HomeKeyEventReceiver.getInstance().register(this);
        // 注册消息监听
        ServerMessageDispatcher.getInstance().addListener(this);
        
        // Only for one configured service company, the stored vcode is reset to null and message
        // 181 is sent.
        if (AppConfig.isServiceCompany("YTONG")) {
            AppState.saveVcode((String) null);
            ServerMessageDispatcher.sendMessage(181);
        }

        // 显示内容
        setupViews();
        
        handler = new Handler(this);
        
        handler.sendEmptyMessage(12);
        
        // Message 10 is posted rather than handled inline, so MenuMoreActivity starts after
        // initialization finishes, and it carries the just_activated flag along.
        if (getIntent().getBooleanExtra("just_activated", false)) {
            handler.sendEmptyMessage(10);
        }

        FloatingMessageWindow.scheduleCreate();

        UiHelper.showRenewPrompt(current, R.string.vip_to_open, null, null);
        UiHelper.showServerUpdateDialog(this);
        
        if (AppConfig.isCanCheckUpdate()) {
            ServerMessageDispatcher.getInstance().checkUpdate();
        }
        
        ServerMessageDispatcher.getInstance().getMissingCalls();
    }

    protected abstract int getLayoutId();

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                Intent intent = new Intent(this, MenuMoreActivity.class);
                intent.putExtra("just_activated", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
                
            // Reads the unread count from the database and pushes it to the sub-menu badge;
            // nothing happens when no sub-menu is set.
            case 11:
                if (null != subMenu) {
                    int missedCallCount = CallRecordDetailDao.countUnread();
                    subMenu.setMissedCallCount(missedCallCount);
                }
                return true;
                
            default:
                return false;
        }
    }

    abstract protected void setupViews();

    @Override
    protected int getTitleResId() {
        return R.string.menu_main_title;
    }
    
    /**
     * Removing any pending message 11 before reposting means a burst of table changes yields one
     * count query, one second after the last change.
     */
    protected void refreshMissedCalls() {
        handler.removeMessages(11);
        handler.sendEmptyMessageDelayed(11, 1000);
    }

    @Override
    protected void onDestroy() {
        View rootView = this.findViewById(R.id.menu_main_root);
        if (rootView != null) {
            // Removing the background drops the drawable held by the root view before the activity
            // goes away.
            rootView.setBackgroundResource(0);
        }
        // The registrations made in initViews are undone here.
        current = null;
        DBHelper.getInstance().unregisterObserver(this);
        HomeKeyEventReceiver.getInstance().unregister(this);
        FloatingMessageWindow.release();
        AppState.setHasToTabHost(false);
        NVideoContext.getInstance().onCallChanged(false);
        
        FileUtils.cleanGarbage();

        AutoUpdateManager updateMgr = AutoUpdateManager.getInstance();
        if (null != updateMgr) {
            updateMgr.dismissUpdate();
            updateMgr.dismissDownloadDialog();
        }
        super.onDestroy();
    }
}
