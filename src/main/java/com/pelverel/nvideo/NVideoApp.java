/*
 * Application base that tracks the front activity, the number of live activities and a call state:
 * background, foreground, calling or talking. Activities report through activityChanged, and call
 * code reports through callChanged and talkChanged. When a call or talk ends, the state drops back
 * to background or foreground according to the activity count. If the exit_app_when_inactive flag
 * is set, the last activity going away schedules a process exit one second later, and a new
 * activity cancels it. It also picks the terminal implementation by reflection and builds intents
 * for the video screen and dialog activity. Screen classes, audio settings and menus are left to a
 * subclass.
 */
package com.pelverel.nvideo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 系统的入口，保持系统全局性的操作，如： 全局初始参数的设置 系统的开启/退出
 */
public abstract class NVideoApp extends Application {
    private static final String TAG = "NVideoApp";
    /**
     * Milliseconds between the last activity leaving and the process exit. A call to
     * activityChanged(true) within this window cancels the exit.
     */
    private static final long TIME_DELAY_EXIT = 1000;
    private static NVideoApp mNVideo;
    /**
     * Held weakly so a finished activity can still be collected. It is set on resume and cleared
     * on pause.
     */
    private WeakReference<Activity> mCurrentFrontActivity;
    /**
     * Always one of the STATE_* values and changed only through changeToState.
     */
    private int mState = STATE_BACKGROUND;
    private int mActivityCount = 0;
    private boolean exitWhenInactive = false;
    private Timer mExitTimer;
    private Application.ActivityLifecycleCallbacks alc = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentFrontActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears only if the paused activity is still the recorded one, so a pause from an
            // activity that is no longer recorded does not erase a newer front activity.
            if (activity == (mCurrentFrontActivity != null ? mCurrentFrontActivity.get() : null)) {
                mCurrentFrontActivity = null;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // Stored first so that static getInstance and getContext work inside the init calls that
        // follow.
        mNVideo = this;
        registerActivityLifecycleCallbacks(alc);
        // getBool below resolves names through ResourceManager, so this call must come before it.
        ResourceManager.init(this); // 资源初始化
        ConfigOfApplication.init(this); // 配置项初始化
        CrashHandler.init(this);

        // getIdentifier returns 0 for an undefined name, so exitWhenInactive stays false unless
        // the bool resource exists.
        int id = ResourceManager.getBool("exit_app_when_inactive");
        if (id > 0) {
            exitWhenInactive = getResources().getBoolean(id);
        }
        // 首次运行时创建桌面快捷方式
        ConfigOfRunning config = ConfigOfRunning.load();
        // The flag is set and saved before the shortcut is added, so a failure while adding it is
        // not retried from this branch.
        if (!config.hasShortcutCreated) {
            config.hasShortcutCreated = true;
            ConfigOfRunning.save(config);
            UiKit.getInstance(getApplicationContext()).addShortcutToDesktop();
        }

        // The subclass hook runs last, after resources, configuration and the crash handler are
        // set up.
        init();
    }

    /**
     * 获取终端接口实例
     */
    public static TerminalInterface getTerminal() {
        return TerminalInterface.getInstance();
    }

    /**
     * 初始化终端接口: TerminalTv followed by the service company name (TerminalTvCMCC,
     * TerminalTvUhome), TerminalTvSurveillance for video surveillance without one, else TerminalTv.
     */
    public static void initTerminal() {
        // Appends the configured company name to TerminalTv's class name, e.g. "CMCC" gives
        // "...TerminalTvCMCC". An empty name leaves TerminalTv's own name, which is replaced by
        // the surveillance class when that mode is configured.
        String name = TerminalTv.class.getName()
                + getContext().getString(ResourceManager.getString("service_company_name"));
        if (TerminalTv.class.getName().equals(name) && ConfigOfApplication.isVideoSurveillance()) {
            name = TerminalTvSurveillance.class.getName();
        }
        TerminalAbstract terminal;
        try {
            // Any reflective failure, such as a missing class, no public no-arg constructor or the
            // wrong type, falls back to plain TerminalTv, so an instance is installed in every
            // case.
            terminal = (TerminalAbstract) Class.forName(name).newInstance();
        } catch (Exception e) {
            Log.e(TAG, "initTerminal() " + name, e);
            terminal = new TerminalTv();
        }
        TerminalInterface.initInstance(terminal);
    }

    public static NVideoApp getInstance() {
        return mNVideo;
    }

    public static Context getContext() {
        // Requires onCreate to have run; before that mNVideo is null and this call throws
        // NullPointerException.
        return mNVideo.getApplicationContext();
    }

    /** The package name of the app. */
    public static String getName() {
        return getContext().getPackageName();
    }

    /**
     * The shown code compares these values only for equality and never combines them as bits.
     */
    public static final int STATE_BACKGROUND = 0;
    public static final int STATE_FOREGROUND = 1;
    public static final int STATE_CALLING = 2;
    public static final int STATE_TALKING = 4;

    /**
     * 得到当前状态
     * 
     * @return
     */
    public int getState() {
        return mState;
    }

    public int getActivityCount() {
        return mActivityCount;
    }

    public boolean hasFrontActivity() {
        // True only while some activity is alive and a resumed activity is still reachable.
        return getActivityCount() != 0 && (mCurrentFrontActivity != null ? mCurrentFrontActivity.get() : null) != null;
    }

    /**
     * true increments the count and cancels any pending exit, and false decrements it. An idle
     * state is then recomputed from the new count: foreground with the count going from 1 to 0
     * becomes background. Calling and talking are left alone.
     */
    public void activityChanged(boolean isCreate) {
        if (isCreate) {
            mActivityCount++;
            if (mExitTimer != null) {
                mExitTimer.cancel();
                mExitTimer = null;
            }
        } else {
            mActivityCount--;
        }
        Log.d(TAG, "activityChanged() mActivityCount=" + mActivityCount + ", mState=" + mState);

        if (isIdleState()) {
            changeToIdle();
        }

        // With the flag on and no activities left, the floating window is released at once. The
        // exit then runs on a timer thread after TIME_DELAY_EXIT, and any earlier timer is
        // cancelled first, so only one exit is pending.
        if (exitWhenInactive && getActivityCount() == 0) {
            if (mExitTimer != null) {
                mExitTimer.cancel();
                mExitTimer = null;
            }
            FloatingMessageWindow.release();
            mExitTimer = new Timer();
            mExitTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Stops the dispatcher before the process ends.
                    ServerMessageDispatcher.destroy();
                    System.exit(0);
                }
            }, TIME_DELAY_EXIT);
        }
    }

    /**
     * Exits at once, with no delay or dispatcher shutdown, and only when the inactive-exit flag is
     * on; otherwise it does nothing.
     */
    public static void exitApp() {
        NVideoApp app = getInstance();
        if (app != null && app.exitWhenInactive) {
            System.exit(0);
        }
    }

    public void callChanged(boolean started) {
        Log.d(TAG, "callChanged() isStarted=" + started);
        // Only a start moves background or foreground to calling, and only an end moves calling
        // back to idle. In the talking state both are ignored, so a call that ends mid-talk keeps
        // talking.
        switch (mState) {
        case STATE_BACKGROUND:
            if (started) {
                changeToState(STATE_CALLING);
            }
            break;
        case STATE_CALLING:
            if (!started) {
                changeToIdle();
            }
            break;
        case STATE_FOREGROUND:
            if (started) {
                changeToState(STATE_CALLING);
            }
            break;
        }
    }

    public void talkChanged(boolean started) {
        Log.d(TAG, "talkChanged() isStarted=" + started + ", mState=" + mState);
        // Any state other than talking moves to talking on start. Ending a talk returns to
        // background or foreground by the activity count.
        switch (mState) {
        case STATE_BACKGROUND:
        case STATE_CALLING:
        case STATE_FOREGROUND:
            if (started) {
                changeToState(STATE_TALKING);
            }
            break;
        case STATE_TALKING:
            if (!started) {
                changeToIdle();
                // Runs after the state has left talking, because requestGC does nothing while
                // talking.
                requestGC();
            }
            break;
        }
    }

    public boolean isVideoActive() {
        return mState == STATE_TALKING;
    }

    /** Opens the video screen (class index 2) for the invitation in serverMessage. */
    public void startVideoActivity(ServerMessage serverMessage) {
        // Uses index 2 of the subclass's class table, and the message travels under the DATA_TOKEN
        // key.
        Intent intent = new Intent(getContext(),
                getClassByIndex(SystemConstants.CLASS_OF_VIDEO_ACTIVITY));
        intent.putExtra(DATA_TOKEN, serverMessage);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public boolean isIdleState() {
        Log.d(TAG, "isIdleState() mState=" + mState);
        return isIdleState(mState);
    }

    private static boolean isIdleState(int state) {
        // Calling and talking are the two non-idle states.
        return state == STATE_BACKGROUND || STATE_FOREGROUND == state;
    }

    private void changeToIdle() {
        // With two live activities a finished call lands in foreground; with none it lands in
        // background.
        changeToState(mActivityCount == 0 ? STATE_BACKGROUND : STATE_FOREGROUND);
    }

    private void changeToState(int state) {
        Log.d(TAG, "changeToState() state=" + state);
        mState = state;
    }

    /**
     * 入口参数请参考StandardDialogActivity
     * 
     * @param dialogId
     * @param data
     * @return
     */
    public boolean popupActivityDialog(int dialogId, String data, ServerMessage serverMessage) {
        Context context = getContext();
        // A null intent means the dialog is suppressed, which the caller learns from the false
        // result.
        Intent intent = createPopupDialogIntent(context, dialogId, data, serverMessage);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public Intent createPopupDialogIntent(Context context, int dialogId, String data, ServerMessage serverMessage) {
        Intent intent = new Intent(context, StandardDialogActivity.class);
        intent.putExtra("dialog_id", dialogId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Dialog 1 is dropped entirely when the user chose not to see the mobile data tip. Ids not
        // listed get an intent carrying only dialog_id.
        switch (dialogId) {
        case 1:// 切换流量网络快捷设置
            intent = ConfigOfRunning.load().noTipOfMobileDataEnable ? null : intent;
            break;
        case 2:// 评价
            intent.putExtra("evaluate_id", data);
            break;
        case 3:// 免打扰
            intent.putExtra("relative_qid", data);
            break;
        case 4:// 历史记录
            intent.putExtra("relative_qid", data);
            intent.putExtra(DATA_TOKEN, serverMessage);
            break;
        case 10:// 网络不好，降低视频质量
            intent.putExtra(DATA_TOKEN, serverMessage);
            break;
        }
        return intent;
    }

    /**
     * 对话框之间信息传递标识
     */
    public static final String DATA_ID = "dialog_data_id";
    public static final String DATA_RELATIVE_ID = "dialog_data_relative_id";
    /**
     * Extra key under which a ServerMessage travels in the video and dialog intents.
     */
    public static final String DATA_TOKEN = "ServerMessage";

    /**
     * 音频类型标识 新接口为int[3],下标分别为Mode,Stream,Record
     */
    public static final int AUDIO_MODE = 0;// 语音模式
    public static final int AUDIO_STREAM = 1;// 手机声音类型
    public static final int AUDIO_RECORD = 2;// 录音设备

    private static final int START_GC_DELAYED = 2000;
    /**
     * Shared between calls, so a new request replaces the one still pending.
     */
    private static Timer mGCTimer = null;

    /**
     * 项目初始化，由子类实现
     */
    protected abstract void init();

    /**
     * 弹出流量网络操作
     */
    public abstract void showMobileDataInfo();

    /**
     * 通过下标得到ActivityClass
     * 
     * @param indexOfClass
     * @return
     */
    public abstract Class<?> getClassByIndex(int indexOfClass);

    /**
     * 获得某项目特有的Community菜单
     * 
     * @return
     */
    public abstract List<HashMap<String, Object>> getCommnunityServiceList();

    /**
     * 自定义音频的类型，--子类实现,少数手机/固定硬件手机reocrd麦克风设置
     * 
     * @return {int[3]},下标分别为Mode,Stream,Record
     */
    public abstract int[] getAudioSetting();

    /**
     * 请求系统回收
     */
    public static void requestGC() {
        // Ignored while talking. Otherwise it cancels any pending collection and schedules one
        // START_GC_DELAYED ms later, so a burst of requests yields one System.gc call. It needs
        // the application instance to be set.
        if (getInstance().mState != STATE_TALKING) {
            if (null != mGCTimer) {
                mGCTimer.cancel();
            }
            mGCTimer = new Timer();
            mGCTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Log.d(TAG, "System.gc()");
                    System.gc();
                }
            }, START_GC_DELAYED);
        }
    }
}
