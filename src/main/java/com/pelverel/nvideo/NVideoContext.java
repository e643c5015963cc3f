/*
 * Base application context that tracks open activities, call and video state and the app's exit
 * policy, leaving board-specific answers to subclasses. The constructor registers lifecycle
 * callbacks and initializes resource lookup, configuration, the database and crash handling. It
 * then runs the subclass's onInitialize and, when exitOnFinish is set, initOnce. Activity counts
 * from onActivityChanged drive the two idle states, onCallChanged and onTalkChanged move the state
 * into calling and video, and leaving video schedules a delayed garbage collection. A static
 * instance gives global access.
 */
package com.pelverel.nvideo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;
import com.pelverel.nvideo.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.ngn.NgnContext;

public abstract class NVideoContext extends NgnContext {

    /**
     * Set by each constructor run, so getInstance returns the newest context, or null before any
     * exists.
     */
    private static NVideoContext instance;

    /**
     * States 0 and 1 are idle and follow activityCount, 2 is set while a call is under way and 4
     * while talking; changeState is only ever given these four values.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CALLING = 2;
    private static final int STATE_VIDEO = 4;

    private static final String LOG_TAG = "NVideoContext";

    private int state = STATE_UNINITIALIZED;
    private int activityCount = 0;

    private WeakReference<Activity> resumedActivity;
    /**
     * Weak references let finished activities be collected; cleared entries are pruned on each
     * create and destroy callback.
     */
    private ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    protected boolean exitOnFinish;
    protected String hardwareInfo;
    private boolean exitWhenInactive = false;

    private static Timer gcTimer;

    public abstract Class<?> getActivityClass(int option);
    public abstract Class<?> getStartActivityClass();
    public abstract int[] getRecordSourceOptions();
    protected abstract void onInitialize();
    public abstract void onShutdown();

    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity,
                Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pausing an activity other than the last resumed one leaves the stored reference
            // alone.
            Activity a = resumedActivity == null ? null : resumedActivity.get();
            if (activity == a) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Walks backwards so removal at i does not shift entries still to visit, and also
            // drops entries whose activity was already collected.
            for (int i = activities.size() - 1; i >= 0; --i) {
                Activity a = activities.get(i).get();
                if (a == null || a == activity) {
                    activities.remove(i);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity,
                Bundle savedInstanceState) {
            for (int i = activities.size() - 1; i >= 0; --i) {
                if (activities.get(i).get() == null) {
                    activities.remove(i);
                }
            }

            activities.add(new WeakReference<Activity>(activity));
        }
    };

    public NVideoContext(Application context, boolean exitOnFinish) {
        super(context);

        this.exitOnFinish = exitOnFinish;

        AppLog.debug(LOG_TAG, "onCreate()");
        // Published before onInitialize and initOnce run, so code in those steps can already reach
        // getInstance.
        instance = this;

        context.registerActivityLifecycleCallbacks(activityCallbacks);

        ResourceIds2.init(mContext);
        AppConfig.init(mContext);
        // The database file is named after the app short name, which AppConfig reads.
        DBHelper.initialize(context);
        CrashHandler.init(mContext);

        onInitialize();

        if (this.exitOnFinish) {
            final int resId = ResourceIds2.getBoolId(
                    "exit_app_when_inactive");

            // A missing bool resource gives id 0, leaving exitWhenInactive false.
            if (resId > 0) {
                exitWhenInactive = mContext.getResources().getBoolean(resId);
            }

            try {
                initOnce();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean isExitOnFinish() {
        return exitOnFinish;
    }

    private static boolean isIdleValue(int i) {
        return i == STATE_UNINITIALIZED || STATE_INITIALIZED == i;
    }

    public static TerminalManager getSettings() {
        return TerminalManager.getInstance();
    }

    public static NVideoContext getInstance() {
        return instance;
    }

    private void changeState(int state) {
        AppLog.debug(LOG_TAG, "changeToState() state=" + state);

        this.state = state;
    }

    public static void exitIfNeeded() {
        final NVideoContext context = NVideoContext.getInstance();

        if (context != null
                && (!context.exitOnFinish || context.exitWhenInactive)) {
            System.exit(0);
        }
    }

    public static void scheduleGc() {
        // No collection is scheduled during video. Otherwise any pending timer is cancelled first,
        // so close calls collapse: calls at 0 ms and 1500 ms give one System.gc() at about 3500
        // ms.
        if (NVideoContext.getInstance().state == STATE_VIDEO) {
            return;
        }

        if (gcTimer != null) {
            gcTimer.cancel();
        }

        gcTimer = new Timer();
        gcTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                AppLog.debug(LOG_TAG, "System.gc()");
                System.gc();
            }
        }, 2000);
    }

    private void refreshState() {
        changeState(activityCount == 0 ? STATE_UNINITIALIZED : STATE_INITIALIZED);
    }

    public Intent createDialogIntent(Context context, int dialogId, String qid,
            HashMap<String, Object> serverMessage) {
        Intent intent = new Intent(context, StandardDialogActivity.class);
        intent.putExtra("dialog_id", dialogId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Dialog 1 becomes null when the saved noMobileDataTip flag is set, making showDialog
        // return false. Dialog 3 adds the qid and server message, 10 to 12 add only the server
        // message, and any other id keeps the bare intent.
        switch (dialogId) {
        case 1:
            intent = AppState.load().noMobileDataTip ? null : intent;
            break;
        case 3:
            intent.putExtra("relative_qid", qid);
            intent.putExtra("ServerMessage", serverMessage);
            break;
        case 10:
        case 11:
        case 12:
            intent.putExtra("ServerMessage",
                    serverMessage);
            break;
        }

        return intent;
    }

    public boolean showDialog(int dialogId, String qid,
            HashMap<String, Object> serverMessage) {
        final Intent intent = createDialogIntent(mContext, dialogId, qid,
                serverMessage);

        if (intent == null) {
            return false;
        }

        mContext.startActivity(intent);
        return true;
    }

    public void onActivityChanged(boolean active) {
        if (active) {
            // Callers pair each true with a later false; the count is not bounded, so unmatched
            // false calls take it below zero.
            ++activityCount;
        } else {
            --activityCount;
        }

        AppLog.debug(LOG_TAG, "activityChanged() mActivityCount="
                + activityCount + ", mState=" + state);

        // During a call or video the state is left alone, so activity changes do not end them.
        if (isIdleState()) {
            refreshState();
        }

        // The process exits when the count reaches zero, exitWhenInactive is set and sharing is
        // not enabled.
        if (getActivityCount() == 0 && exitWhenInactive
                && !ShareState.enabled) {
            System.exit(0);
        }
    }

    public void onCallChanged(boolean started) {
        AppLog.debug(LOG_TAG, "callChanged() isStarted=" + started);

        // A call start only counts from an idle state, so it is ignored during video. A call end
        // only counts in STATE_CALLING, and it returns to the idle value for the current activity
        // count.
        switch (state) {
        case STATE_UNINITIALIZED:
        case STATE_INITIALIZED:
            if (started) {
                changeState(STATE_CALLING);
            }
            break;
        case STATE_CALLING:
            if (!started) {
                refreshState();
            }
            break;
        }
    }

    public void onTalkChanged(boolean started) {
        AppLog.debug(LOG_TAG, "talkChanged() isStarted=" + started + ", mState="
                + state);

        // Talk may start from any other state, overriding a call. Its end goes straight to idle,
        // not back to calling, and the state changes before scheduleGc, so that method's video
        // check passes.
        switch (state) {
        case STATE_UNINITIALIZED:
        case STATE_INITIALIZED:
        case STATE_CALLING:
            if (started) {
                changeState(STATE_VIDEO);
            }
            break;
        case STATE_VIDEO:
            if (!started) {
                refreshState();
                scheduleGc();
            }
            break;
        default:
            break;
        }

    }

    public int getState() {
        return state;
    }

    public int getActivityCount() {
        return activityCount;
    }

    public boolean hasResumedActivity() {
        // True only when some activity is counted and the last resumed activity is still alive and
        // has not been paused since.
        return getActivityCount() == 0 ? false : (resumedActivity == null ? null
                : resumedActivity.get()) != null;
    }

    public void finishActivities() {
        Activity activity;

        for (int i = activities.size() - 1; i >= 0; --i) {
            if (null != (activity = activities.remove(i).get())) {
                activity.finish();
            }
        }
    }

    @Override
    public int[] getRecordSources() {
        return new int[] { MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.DEFAULT, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.CAMCORDER };
    }

    @Override
    public boolean isDebug() {
        // Initializes lookup and configuration here too, so the answer does not depend on the
        // constructor having reached those steps; ResourceIds2 ignores repeat calls.
        ResourceIds2.init(mContext);
        AppConfig.init(mContext);
        return AppConfig.isDebug();
    }

    public boolean isIdleState() {
        AppLog.debug(LOG_TAG, "isIdleState() mState=" + state);
        return isIdleValue(state);
    }

    protected void initOnce() {
        AppState appState = AppState.load();

        // The flag is saved before the shortcut is added, so a failure while adding is not retried
        // on later starts.
        if (!appState.hasShortcutCreated) {
            appState.hasShortcutCreated = true;
            AppState.save();

            UiHelper.getInstance(mContext).addAppShortcut(true);
        }
    }

    @Override
    public int loadRecordSource() {
        return AppState.load().recorderSource;
    }

    @Override
    public void saveRecordSource(int recodeSource) {
        AppState.load().recorderSource = recodeSource;
        AppState.save();
    }

    public void setHardwareInfo(String hardwareInfo) {
        this.hardwareInfo = hardwareInfo;
    }

    public boolean isAutoExit() {
        return true;
    }
}
