/*
 * Base screen for a SIP voice or video call, shared by the incoming and outgoing subclasses. It
 * owns the session, ring playback, the call record and the finish path. initViews sets up the
 * window, handler and buttons, and the call flow starts once audio and camera permissions are
 * granted. Invite events arrive through onReceive. A termination of the current session goes to
 * the subclass's onCallTerminated, while a connection posts 10003, which publishes the record
 * through ShareState, opens the call result screen and finishes. Every finish runs through handler
 * message 10001, and onDestroy tears down the session, SIP service and locks unless the result
 * screen was opened.
 */
package com.pelverel.nvideo.sip;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.MediaPlayerManager;
import com.pelverel.nvideo.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

public abstract class NVideoSipCallActivityAbstract
        extends AbstractStandardActivity
        implements Handler.Callback, View.OnClickListener {
    /**
     * Raw resource names that getRingUri may copy to the cache as files; a ring whose resource id
     * matches none of these is played straight from the resource.
     */
    private static final String[] RING_NAMES = {
            "call_he_not_online",
            "call_he_not_accept",
            "call_he_out_of_service",
            "call_he_talking",
            "call_out_ring",
            "in_call_music",
            "call_user_busy"
    };

    protected boolean videoCall;
    protected boolean videoAnswer;
    protected String relativeQid;
    /**
     * Call info and per-call stats, filled in by subclasses through getCallInfo and getCallRecord
     * and written out by saveCallRecord or the connect message.
     */
    private CallRecordData callInfo = new CallRecordData();
    private CallStats callRecord = new CallStats();
    protected NgnAVSession session;
    /**
     * Set by the incoming subclass's hangUp; its onCallTerminated then leaves the already saved
     * record alone.
     */
    protected boolean hungUp;

    protected long timeStamp;

    // UI
    protected ViewGroup buttonContainer;
    protected View hangupButton;
    protected View acceptVideoButton;
    protected View acceptAudioButton;

    protected Handler handler;

    protected String pendingQid;

    protected String relativeName;

    protected int flags;

    protected int relativeType;

    protected long relativeId;

    protected long avatarLastModifiedTime;

    protected int uiFeaturesControl;

    protected String countryCode;

    /**
     * True once openCallResult ran; onDestroy then leaves the call state, session, SIP service and
     * locks untouched, since the session id went out in the result intent.
     */
    private boolean callHandled;

    private boolean recordSaved = false;

    protected boolean cancelled;

    protected String extraInfo;

    /**
     * Shared listener for one-shot rings; each playRing call replaces its completion action, so
     * only the latest caller's action can run.
     */
    private RingCompletionListener completionListener = new RingCompletionListener();

    private static class RingCompletionListener implements MediaPlayerManager.PlayStopListener {
        private Runnable completionAction;

        /**
         * Runs the action when the player reports a pause or stop; the field is read into a local
         * first, so a reset to null between the check and the call cannot cause a null call.
         */
        @Override public void onPlaybackPaused(MediaPlayer mediaPlayer) {
            Runnable action = completionAction;
            if (action != null) {
                action.run();
            }
        }

        public void setCompletionAction(Runnable action) {this.completionAction = action;}
    }

    /**
     * Called just before the activity finishes.
     */
    protected abstract void releaseResources();

    /**
     * Starts the actual call handling; here it is called only from onRequestPermissionsResult
     * after every requested permission is granted.
     */
    protected abstract void startCallFlow();

    protected boolean isCustomerCall() {
        return RecordInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE, flags) || isServiceWorker();
    }

    private boolean isServiceWorker() {
        return RecordInfo.hasFlag(ContactFlags.SERVICE_WORKER, flags);
    }

    /**
     * Compares the SIP reason phrase exactly and case-sensitively against four failures; a null
     * phrase yields false because equals is called on the literals.
     */
    protected static boolean isTemporaryFailure(String phrase) {
        return "Temporarily unavailable".equals(phrase)
                || "Not Acceptable Here".equals(phrase)
                || "Request Timeout".equals(phrase)
                || "Not Found".equals(phrase);
    }

    /**
     * Hands the call to the result activity: setting callHandled first makes onDestroy skip
     * teardown, and the intent carries the session id plus every caller field.
     */
    private void openCallResult() {
        callHandled = true;
        Intent resultIntent = new Intent();
        addExtras(resultIntent);
        if (session != null) {
            resultIntent.putExtra("session_id", session.getId());
        }
        // For customer calls a non-null pending qid replaces relativeQid on this screen for good,
        // not only in the intent.
        if (isCustomerCall() && pendingQid != null) {
            relativeQid = pendingQid;
        }
        resultIntent.putExtra("relative_qid", relativeQid);
        resultIntent.putExtra("relative_name", relativeName);
        resultIntent.putExtra("flags", flags);
        resultIntent.putExtra("time_stamp", timeStamp);
        resultIntent.putExtra("ui_features_control", uiFeaturesControl);
        resultIntent.putExtra("country_code", countryCode);
        resultIntent.putExtra("relative_type", relativeType);

        Class<?> callResultActivityClass = NVideoContext.getInstance()
                .getActivityClass(11);
        resultIntent.setClass(this, callResultActivityClass);
        startActivity(resultIntent);
    }

    protected abstract void addExtras(Intent extras);

    protected abstract void setupAcceptButtons(View acceptAudioButton, View acceptVideoButton);

    protected abstract void onCallTerminated(String phrase);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug("NVideoSipCallActivityAbstract", "onSipMessageReceived, action is:" + action);
        if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            NgnInviteEventArgs args = (NgnInviteEventArgs) intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
            if (args != null) {
                NgnInviteEventTypes eventType = args.getEventType();
                long sessionId = args.getSessionId();
                String phrase = args.getPhrase();
                AppLog.debug("NVideoSipCallActivityAbstract", "eventType is:" + eventType);
                AppLog.debug("NVideoSipCallActivityAbstract", "sessionId is:" + sessionId);
                AppLog.debug("NVideoSipCallActivityAbstract", "phrase is:" + phrase);
                AppLog.debug("NVideoSipCallActivityAbstract",
                        "curr session id is:" + (session != null ? session.getId() : -1L));
                switch (eventType) {
                    // Terminations of other sessions are ignored, so an event left over from an
                    // earlier call cannot end this screen.
                    case TERMINATED:
                        if (session != null && session.getId() == sessionId) {
                            onCallTerminated(phrase);
                        }
                        break;
                    // Connection is not matched against the session id; the work is posted to the
                    // handler so it runs on the handler's thread in order with the other call
                    // messages.
                    case CONNECTED:
                        handler.sendEmptyMessage(10003);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override public String[] getActions() {
        return new String[]{NgnInviteEventArgs.ACTION_INVITE_EVENT};
    }

    /**
     * Plays a looping ring with no completion action: the shared listener's action is cleared and
     * no listener is passed. Unless auto-exit is on, a cached file copy is tried first; a null URI
     * or any exception falls back to playing the raw resource directly.
     */
    protected void playRing(int ringResId) {
        completionListener.setCompletionAction(null);
        boolean success = false;

        if (!NVideoContext.getInstance().isAutoExit()) {
            try {
                Uri ringUri = getRingUri(this, ringResId);
                if (ringUri != null) {
                    MediaPlayerManager.getInstance().playUri(ringUri, null, true);
                    success = true;
                }
            } catch (Exception ex) {
            }
        }
        if (!success) {
            MediaPlayerManager.getInstance().playResource(ringResId, null, true);
        }
    }

    protected boolean hangUp() {
        if (session != null) {
            return session.hangUpCall();
        }
        else {
            return false;
        }
    }

    /**
     * One-shot variant: playback does not loop, and onCompletion runs through completionListener
     * when the player stops or pauses, on both the file and the resource path.
     */
    protected void playRing(int playResId, Runnable onCompletion) {
        completionListener.setCompletionAction(onCompletion);
        boolean success = false;

        if (!NVideoContext.getInstance().isAutoExit()) {
            try {
                Uri ringUri = getRingUri(this, playResId);
                if (ringUri != null) {
                    MediaPlayerManager.getInstance().playUri(ringUri, completionListener, false);
                    success = true;
                }
            } catch (Exception ex) {
            }
        }
        if (!success) {
            MediaPlayerManager.getInstance().playResource(playResId, completionListener, false);
        }
    }

    /**
     * Copies the raw resource to ring/<name>.mp3 in the cache on first use and returns a file URI;
     * later calls reuse the existing file without comparing contents. Ids not in RING_NAMES return
     * null. The external cache is preferred and the internal one is used when external storage is
     * unavailable; copy errors propagate as IOException to playRing.
     */
    private static Uri getRingUri(Context context, int resId)
            throws IOException {
        // load the contents of the resource into a file
        String ringName = findRingName(resId);
        if (TextUtils.isEmpty(ringName)) {
            return null;
        }

        // expand the mp3 into a file
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        File ringFile;
        File functionDir = new File(cacheDir, "ring");
        functionDir.mkdirs();
        ringFile = new File(functionDir, ringName + ".mp3");
        if (!ringFile.exists()) {
            InputStream data = context.getResources().openRawResource(resId);
            FileOutputStream output = new FileOutputStream(ringFile);
            try {
                // Copies in 10 KiB chunks; the finally block closes both streams even when a read
                // or write throws.
                byte[] buffer = new byte[10 * 1024];
                int read;
                while ((read = data.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                data.close();
                output.close();
            }
        }
        return Uri.fromFile(ringFile);
    }

    private static String findRingName(int resId) {
        for (String ringName : RING_NAMES) {
            if (resId == ResourceIds2.getRawId(ringName)) {
                return ringName;
            }
        }
        return null;
    }

    @Override
    public void finishIfLoggedOut() {
        // On TV terminals a logout ends the call: when hangUp succeeds, finishing is left to the
        // termination event, otherwise the screen finishes at once.
        if (AppConfig.isTvTerminal()) {
            if (!hangUp()) {
                scheduleFinish(0);
            }
        } else {
            super.finishIfLoggedOut();
        }
    }

    @Override
    protected void initViews() {
        // Lets the call screen wake the device, appear over the lock screen and keep the display
        // on for the whole call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(ResourceIds2.getLayoutId("os_call_activity"));

        // The handler must exist before onReceive forwards a connection or a subclass posts
        // messages, so it is created before setupAcceptButtons runs.
        handler = new Handler(this);
        // Paired with onCallChanged(false) in onDestroy, which runs only when the result screen
        // was not opened.
        NVideoContext.getInstance().onCallChanged(true);
        MediaPlayerManager.getInstance().pauseOtherMusic();
        ShareState.setIdList(null);
        buttonContainer = (ViewGroup) findViewById(ResourceIds2.getIdId("call_button_container"));
        hangupButton = findViewById(ResourceIds2.getIdId("hangup_button"));
        acceptVideoButton = findViewById(ResourceIds2.getIdId("accept_video_button"));
        acceptAudioButton = findViewById(ResourceIds2.getIdId("accept_audio_button"));

        hangupButton.setOnClickListener(this);
        setupAcceptButtons(acceptAudioButton, acceptVideoButton);
    }

    /**
     * Finishes the activity after the given delay.
     *
     * @param delayMillis The time to wait before finishing the Activity.
     */
    protected void scheduleFinish(long delayMillis) {
        // Finishing goes through the handler, so it runs on the handler thread after messages
        // already queued; a delay of 0 still defers it.
        handler.sendEmptyMessageDelayed(10001, delayMillis);
    }

    @Override public boolean handleMessage(Message message) {
        switch (message.what) {
            case 10003: // call connected
                // On connection the call info row id is fetched or created and stamped on the
                // stats, the end time is set to now, and the stats are published through
                // ShareState before the result screen opens; this path inserts no detail row and
                // leaves recordSaved unchanged.
                long callId = CallRecordDao.getOrCreateId(callInfo);
                callRecord.setRecordId(callId); // insert call_info_id

                callRecord.setCallEndTime(System.currentTimeMillis());
                ShareState.setState(callRecord);
                openCallResult();
                scheduleFinish(0);
                return true;
            case 10002: // run the attached action
                Runnable action = (Runnable) message.obj;
                if (action != null) {
                    action.run();
                }
                return true;
            case 10001: // finish
                MediaPlayerManager.getInstance().pause();
                MediaPlayerManager.getInstance().stop();
                releaseResources();
                finish();
                return true;
        }
        return false;
    }

    protected boolean acceptCall() {
        if (session != null) {
            return session.acceptCall();
        }
        else {
            return false;
        }
    }

    protected CallRecordData getCallInfo() {
        return callInfo;
    }

    protected CallStats getCallRecord() {
        return callRecord;
    }

    /**
     * Writes the call once: the first call gets or creates the call info row, copies its id to
     * both objects, inserts the detail row and keeps its id. Later calls do nothing, so a
     * direction or end time set afterwards is not stored.
     */
    protected void saveCallRecord() {
        if (!recordSaved) {
            recordSaved = true;
            long callId = CallRecordDao.getOrCreateId(callInfo);
            callInfo.setRecordId(callId);
            callRecord.setRecordId(callId);  // insert call_info_id
            long id = CallRecordDetailDao.insertDetail(callRecord);

            callRecord.setDetailId(id);
        }
    }

    @Override protected int getTitleResId() {
        return 0;
    }

    /**
     * Only the hang-up button is handled here; with no session, or when hangUpCall returns false,
     * the screen finishes at once.
     */
    @Override public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == ResourceIds2.getIdId("hangup_button")) {
            if (!hangUp()) {
                scheduleFinish(0);
            }
        }
    }

    @Override protected void onDestroy() {
        // Ring playback always stops; the rest of the teardown runs only if openCallResult was
        // never called.
        MediaPlayerManager.getInstance().pause();
        MediaPlayerManager.getInstance().stop();
        if (!callHandled) {
            NVideoContext.getInstance().onCallChanged(false);
            MediaPlayerManager.getInstance().resumeOtherMusic();

            if (session != null) {
                NgnInviteSession.InviteState callState = session.getState();
                // The state is forced to TERMINATED unless the session is already ending, and only
                // then is the session released.
                if (callState != NgnInviteSession.InviteState.TERMINATING
                        && callState != NgnInviteSession.InviteState.TERMINATED) {
                    session.setState(NgnInviteSession.InviteState.TERMINATED);
                }
                NgnAVSession.releaseSession(session);
            }
            if (!ShareState.enabled) {
                NVideoSipConnection.stopSipService(this);
            }
            SystemUtil.releaseLocks();
        }
        session = null;
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press hangs up instead of leaving, finishing directly when hangUp returns
        // false, and the key is consumed; repeats from holding Back go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (!hangUp()) {
                scheduleFinish(0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1025 is the code sent by requestRequiredPermissions; when every result is granted, which
        // includes an empty results array, the call flow starts.
        if (requestCode == 1025) {
            if (allGranted(grantResults)) {
                startCallFlow();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Otherwise a dialog is shown for the first denied audio or camera permission whose
        // rationale the system would not show, and the method returns. Permissions with a
        // rationale are skipped; if nothing matches, no dialog appears and the call does not
        // start.
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                continue;
            }
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                new CustomAlertDialog.Builder(this)
                        .setTitle(ResourceIds2.getStringId("tip"))
                        .setMessage("lack_audio_permissions")
                        .setNegativeButton(ResourceIds2.getStringId("close"), permissionDialogListener)
                        .setPositiveButton(ResourceIds2.getStringId("to_notification_setting"), permissionDialogListener)
                        .show();
                return;
            } else if (Manifest.permission.CAMERA.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                new CustomAlertDialog.Builder(this)
                        .setTitle(ResourceIds2.getStringId("tip"))
                        .setMessage("lack_video_permissions")
                        .setNegativeButton(ResourceIds2.getStringId("close"), permissionDialogListener)
                        .setPositiveButton(ResourceIds2.getStringId("to_notification_setting"), permissionDialogListener)
                        .show();
                return;
            }
        }

    }

    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared by both permission dialogs: every button dismisses, and the positive one also opens
     * this app's details page in system settings as a new task.
     */
    private DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (DialogInterface.BUTTON_POSITIVE == which) {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                NVideoSipCallActivityAbstract.this.startActivity(intent);
            }
        }
    };

    /**
     * Requests only the missing audio and camera permissions with code 1025 and returns false,
     * leaving the start to onRequestPermissionsResult; returns true when both are already granted,
     * so the caller starts the flow itself.
     */
    boolean requestRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        boolean startFlow;
        if (permissions.size() == 0) {
            startFlow = true;
        } else {
            String[] requestPermissions = new String[permissions.size()];
            permissions.toArray(requestPermissions);
            ActivityCompat.requestPermissions(this, requestPermissions, 1025);
            startFlow = false;
        }
        return startFlow;
    }
}
