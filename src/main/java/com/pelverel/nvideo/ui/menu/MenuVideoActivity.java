/*
 * Screen that hosts a MenuVideo fragment and routes server messages, key presses and missed-call
 * updates to it. Server messages go to the fragment first and reach the superclass only when the
 * fragment declines them. Call-record table changes and each resume schedule a debounced recount
 * of unread calls that updates the fragment's badge.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.FragmentTransaction;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class MenuVideoActivity extends AbstractStandardActivity implements
        Handler.Callback, DBHelper.DbObserver {

    /**
     * Message code for the debounced missed-call refresh.
     */
    private static final int MSG_REFRESH_FRAGMENT = 10000;

    private MenuVideo videoFragment;
    
    private Handler handler;

    private void refreshMissedCalls() {
        // Removing a pending refresh before posting a new one collapses several changes into a
        // single query, one second after the last.
        handler.removeMessages(MSG_REFRESH_FRAGMENT);
        handler.sendEmptyMessageDelayed(MSG_REFRESH_FRAGMENT, 1000);
    }

    // 消息通知
    @Override
    public void onServerMessage(int method, ServerMessage msg) {
        if (videoFragment != null) {
            // Nothing is handled at all while the fragment is null.
            if (!videoFragment.handleServerMessage(method, msg)) {
                super.onServerMessage(method, msg);
            }
        }
    }

    @Override
    public void onChanged(String table) {
        if ("CallRecordDetail".equals(table)) {
            refreshMissedCalls();
        }
    }

    @Override
    public String[] getWatchedKeys() {
        return new String[] { "CallRecordDetail" };
    }
    
    @Override
    public int[][] getMethodCodes() {
        // The fragment's own codes are added to the superclass list.
        return concatRows(super.getMethodCodes(), MenuVideo.getMethodCodes());
    }

    // 创建窗口内容
    @Override
    protected void initViews() {
        setContentView(R.layout.menu_video_activity);
        
        // Created before the fragment is added, so refreshMissedCalls can post from onResume.
        handler = new Handler(this);

        videoFragment = new MenuVideo();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.fragment_container, videoFragment);
        trans.commit();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_FRAGMENT:
                if (videoFragment != null) {
                    int count = CallRecordDetailDao.countUnread();
                    videoFragment.setMissedCallCount(count);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.service_shipintonghua;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (videoFragment != null) {
            // The fragment sees every key, but its result is ignored and the default handling
            // always runs afterwards.
            videoFragment.handleKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen schedules a fresh recount.
        refreshMissedCalls();
    }
}
