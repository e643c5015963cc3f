/*
 * Runs the in-call screen of an audio/video SIP call with one peer (relativeQid) and keeps both
 * ends' video settings in step. initViews reads the call setup from the launching intent and
 * attaches the NgnAVSession whose id it carries. Input from the one-second QoS timer, peer
 * messages (onMqttMessageReceived), server replies and SIP invite events is posted to the handler
 * as numbered messages, which handleMessage then runs on the UI thread. The QoS loop re-crops the
 * remote frame when its size changes and asks for lower quality on sustained packet loss or low
 * encoder stats. It also hangs up after about 20 s without incoming media. A switch flow can swap
 * the current session for a new outgoing call, and onDestroy releases sessions, codec, camera
 * producer and timers and stores the call log record.
 */
package com.pelverel.nvideo.ui.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.audio.AudioRouter;
import com.pelverel.core.MeetingEventListener;
import com.pelverel.mediacodec.RunningInfoFormatter;
import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.config.AccountManager;
import com.pelverel.nvideo.config.ResolutionConfig;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.ui.widget.dialog.AlertDialogBuilder;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.SystemUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.MediaPlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.ngn.NgnContext;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.PelverelMediaCodec;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.media.NgnProxyVideoProducer;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnTimer;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.QoS;
import org.fenvavia.tinyWRAP.tmedia_videostatus_t;

/**
 * Subclasses supply onCallReady, onVideoSizeChanged and shouldSpeakerOn, and may override the
 * layout, the preview rotation and the quality list. The activity is its own Handler.Callback, so
 * every numbered message below lands in handleMessage.
 */
public abstract class NVideoVideoActivityAbstract extends AbstractStandardActivity implements Handler.Callback, View.OnClickListener, MeetingEventListener,
        ServerManager.CallStateListener, SipMessageListener {
    /**
     * Every session attached to this screen. hangUp goes through all of them and onDestroy
     * releases all of them; addSession and setVideoSession keep it free of duplicates.
     */
    protected List<NgnAVSession> sessions;
    /**
     * Set by addSession. After initViews and after a completed switch it points at the same object
     * as videoSession.
     */
    private NgnAVSession audioSession;
    protected NgnAVSession videoSession;
    /**
     * Index into getQualityList() used for local capture. It starts at 1, which is 640x360 in the
     * fallback list, and is changed only through message 1016.
     */
    protected int recordQualityIndex;
    /**
     * Number of consecutive qualifying checks counted by shouldDowngrade; the check after it
     * reaches 8 triggers a downgrade.
     */
    private int downgradeCount = 0;
    private boolean remoteTalking = true;
    /**
     * Taken from the intent and sent to the peer by reportTimeStamp when hanging up.
     */
    private long timeStamp;
    private Chronometer callTimer;
    private NgnTimer qosTimer;
    private TextView videoInfoView;
    protected Handler handler;
    /**
     * Contact flags from the intent (default -1). When they mark customer service or a service
     * worker, peer messages are accepted from any qid.
     */
    private int flags;
    /**
     * videoParamSets comes from server reply 61 and defaultVideoParamSets is built in initViews;
     * getQualityList prefers the server list when it is non-empty. Each entry maps screen_width
     * and screen_height to Integer values.
     */
    private List<HashMap<String, Object>> videoParamSets, defaultVideoParamSets;
    /**
     * Once set, by the first 61 reply or by a peer quality request (15), later 61 replies only
     * replace the list and no longer force a quality re-apply.
     */
    private boolean qualityRequested;
    /**
     * While true, the next QoS tick posts a forced 1015 even if the frame size is unchanged. It
     * starts true and is set again when the peer's screen size (type 17) arrives.
     */
    private boolean resolutionChecked = true;
    /**
     * Set when the peer's type-16 report arrives, which makes hangUp skip its own report.
     */
    private boolean statsReported;
    /**
     * Makes notifyRelativeQid send server message 6 at most once.
     */
    private boolean relativeNotified;
    /**
     * Holds the height of the remote frame last cropped by applyVideoSize, with videoWidth holding
     * its width. Both stay 0 until the first 1015, and resumeCall and startRemoteVideo reuse them
     * only when they are positive.
     */
    protected int sendTimeStamp;
    protected String relativeQid;
    protected String relativeName;
    protected int relativeType;

    protected View waitingView, audioBackgroundView;
    protected View remoteVideoView, localSurface;
    protected ViewGroup videoRoomLayout;
    protected ViewGroup remoteLayout;
    protected ViewGroup localLayout;

    /**
     * Start, in uptime milliseconds, of the observation window used by checkResolutionDrop. For
     * all three check times, 0 means unset and the next check seeds it with the current stamp.
     */
    private long lastQosCheckTime;
    /**
     * Window starts for checkRemoteVideoTimeout and checkVideoDowngrade respectively.
     */
    private long lastAudioCheckTime, lastVideoCheckTime;
    /**
     * Local capture size. It is passed to the producer preview, sent to the peer by sendScreenSize
     * and sets the aspect ratio of the local view.
     */
    protected int screenWidth;
    protected int screenHeight;
    protected int videoWidth;
    protected String countryCode;
    /**
     * microphoneMuted and speakerOn are reapplied to the audio session by resumeCall after the
     * activity returns from the background.
     */
    protected boolean microphoneMuted;
    protected boolean speakerOn;
    /**
     * Set in onStop when the activity is not finishing. QoS ticks do nothing while it is set, and
     * onRestart resumes the call and clears it.
     */
    protected boolean inBackground;
    /**
     * Whether the peer sends video and whether this side sends video. Both come from the intent,
     * and remoteVideoOn is also updated by peer message type 1.
     */
    protected boolean remoteVideoOn;
    protected boolean localVideoOn;
    protected int uiFeatures;
    /**
     * Outgoing session made by callOutForSwitch. It holds an extra reference until CONNECTED
     * adopts it (1020) or onDestroy releases it.
     */
    private NgnAVSession switchSession;
    /**
     * switching is true from peer message type 2 until 1020 or 1021. switchDone records whether
     * the last switch connected.
     */
    protected boolean switching;
    protected boolean switchDone;
    protected String relativeBox, switchCountryCode;

    /**
     * Set by the first 1005. Together with sendCameraFailed it decides whether the QoS loop
     * starts, resumes or crops remote video.
     */
    protected boolean remoteVideoStarted;
    /**
     * True while the remote area shows the audio background instead of video, as set by
     * showAudioBackground or by applyCallMode with remote video off. startRemoteVideo and
     * resumeRemoteVideo clear it.
     */
    protected boolean sendCameraFailed;
    /**
     * True while setLocalVideoHidden has shrunk the local view to 10x10. While it is set, the QoS
     * loop stops syncing local size from encoder info.
     */
    protected boolean isVideoFlagSet;
    /**
     * Set by the first 1014, five seconds after local video starts. From then on startLocalVideo
     * sizes capture from the quality list instead of the stored ResolutionConfig, and schedules no
     * further 1014.
     */
    protected boolean cameraPreviewRequested;

    /**
     * Shared by both buttons of the hang-up dialog: each dismisses it, and only the positive one
     * ends the call and closes the screen.
     */
    private DialogInterface.OnClickListener hangupClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (DialogInterface.BUTTON_POSITIVE == which) {
                hangUp();
                finish();
            }
        }
    };

    /**
     * recordQualityIndex starts at 1, the middle entry of the fallback quality list.
     */
    public NVideoVideoActivityAbstract() {
        super();
        sessions = new ArrayList<NgnAVSession>();
        recordQualityIndex = 1;
    }

    private boolean hasVideoFlags() {
        return RecordInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE, flags) || isServiceWorker();
    }

    private boolean isServiceWorker() {
        return RecordInfo.hasFlag(ContactFlags.SERVICE_WORKER, flags);
    }

    protected void showHangupDialog() {
        super.dismissDialogs();
        dialog = new AlertDialogBuilder(this).setTitle(ResourceIds.string("tip")).setLayout(ResourceIds.layout("os_list_dialog")).setMessage(ResourceIds.string("confirm_to_hangup"))
                .setPositiveButton(ResourceIds.string("ok"), hangupClickListener).setNegativeButton(ResourceIds.string("cancel"), hangupClickListener).show();
    }

    /**
     * Accepts a peer message when its qid equals the call's peer, or for any qid when
     * hasVideoFlags is true.
     */
    private boolean isRelativeMatch(String relativeQid) {
        return TextUtils.equals(relativeQid, this.relativeQid) || hasVideoFlags();
    }

    /**
     * Stops audio on the current session, then dials relativeBox as a new audio+video session. If
     * that call ends before connecting, 1021 restarts the audio.
     */
    private void callOutForSwitch(String relativeBox) {
        getAudioSession().stopAudio();
        final String uriToCall = NgnUriUtils.makeValidSipUri(relativeBox);
        Logger.log("NVideoVideoActivityAbstract", "callOutForSwitch, callNumber:" + relativeBox + ", remoteUri:" + uriToCall);
        switchSession = SipService.getInstance().createOutgoingAVSession(NgnMediaType.AudioVideo);
        switchSession.setRemotePartyUri(uriToCall);
        switchSession.makeCall(uriToCall);
        switchSession.incRef();
    }

    /**
     * Undoes what attaching a session did: the context is cleared so session callbacks no longer
     * reach this activity, and the reference is dropped. The state is then forced to TERMINATED
     * unless the session is already terminating or terminated.
     */
    public static void releaseSession(NgnAVSession session) {
        session.setContext(null);
        session.decRef();
        NgnInviteSession.InviteState state = session.getState();
        if (state != NgnInviteSession.InviteState.TERMINATING && state != NgnInviteSession.InviteState.TERMINATED) {
            session.setState(NgnInviteSession.InviteState.TERMINATED);
        }
    }

    @Override
    protected void initViews() {
        // keep screen on, show when locked, turn screen on
        getWindow().addFlags(2621568);
        setContentView(getLayoutId());
        Logger.log("NVideoVideoActivityAbstract", "init.....");
        AppConfig.setRemoteScreenSize((int[]) null);
        ActivityStack.getInstance().setInCall(true);
        handler = new Handler(this);
        findViewById(ResourceIds.id("hungupBtn")).setOnClickListener(this);
        videoRoomLayout = (ViewGroup) findViewById(ResourceIds.id("video_room_layout"));
        remoteLayout = (ViewGroup) findViewById(ResourceIds.id("remote_layout"));
        localLayout = (ViewGroup) findViewById(ResourceIds.id("local_layout"));
        localLayout.setBackgroundResource(0);
        localSurface = findViewById(ResourceIds.id("surface_local"));
        Logger.log("NVideoVideoActivityAbstract", "getNumberOfCameras()=" + Camera.getNumberOfCameras());
        // On a device with no camera the local layout is hidden and the alternate surface_local2
        // is used instead; it may be absent, hence the null check.
        if (Camera.getNumberOfCameras() == 0) {
            localLayout.setVisibility(View.GONE);
            localSurface.setVisibility(View.GONE);
            localSurface = findViewById(ResourceIds.id("surface_local2"));
        }
        if (localSurface != null) {
            localSurface.setVisibility(View.VISIBLE);
        }
        callTimer = (Chronometer) findViewById(ResourceIds.id("chronometer"));
        waitingView = findViewById(ResourceIds.id("waitting_video"));
        audioBackgroundView = findViewById(ResourceIds.id("audio_talk_background"));
        if (videoParamSets == null || videoParamSets.isEmpty()) {
            ServerManager.sendServerMessage(61);
        }
        if (defaultVideoParamSets == null) {
            // fallback quality list until the server sends its own
            defaultVideoParamSets = new LinkedList<HashMap<String, Object>>();
            String lowName = getResources().getString(ResourceIds.string("video_quality_low"));
            addQualityEntry(defaultVideoParamSets, lowName, 0, 320, 240);
            String middleName = getResources().getString(ResourceIds.string("video_quality_middle"));
            addQualityEntry(defaultVideoParamSets, middleName, 1, 640, 360);
            String highName = getResources().getString(ResourceIds.string("video_quality_high"));
            addQualityEntry(defaultVideoParamSets, highName, 2, 1280, 720);
        }
        Intent intent = getIntent();
        // All three extras default to true. Example: for an incoming call (call_in true) with
        // video_call true and video_answer false, the peer's video is shown but this side does not
        // send video.
        boolean callIn = intent.getBooleanExtra("call_in", true);
        boolean videoCall = intent.getBooleanExtra("video_call", true);
        boolean videoAnswer = intent.getBooleanExtra("video_answer", true);
        remoteVideoOn = callIn ? videoCall : videoAnswer;
        localVideoOn = callIn ? videoAnswer : videoCall;
        Logger.log("NVideoVideoActivityAbstract", "     call in:" + callIn);
        Logger.log("NVideoVideoActivityAbstract", "  video call:" + videoCall);
        Logger.log("NVideoVideoActivityAbstract", "video answer:" + videoAnswer);
        Logger.log("NVideoVideoActivityAbstract", "remoteVideoShouldOn:" + remoteVideoOn);
        Logger.log("NVideoVideoActivityAbstract", "localVideoShouldOn:" + localVideoOn);
        relativeQid = intent.getStringExtra("relative_qid");
        relativeName = intent.getStringExtra("relative_name");
        timeStamp = intent.getLongExtra("time_stamp", 0L);
        uiFeatures = intent.getIntExtra("ui_features_control", 0);
        flags = intent.getIntExtra("flags", -1);
        relativeType = intent.getIntExtra("relative_type", -1);
        countryCode = intent.getStringExtra("country_code");
        Logger.log("NVideoVideoActivityAbstract", "qid:" + relativeQid + ", name:" + relativeName + ", timestamp:" + timeStamp);
        onCallReady();
        NgnAVSession session = NgnAVSession.getSession(intent.getLongExtra("session_id", -1L));
        if (session != null) {
            // Paired with the decRef and setContext(null) in releaseSession, called from
            // onDestroy.
            session.incRef();
            session.setContext(this);
            addSession(session);
            setVideoSession(session);
            // 1002 starts the QoS timer, sets the speaker from shouldSpeakerOn, enables audio
            // routing and applies the call mode.
            handler.sendEmptyMessage(1002);
            SipService.addSipMessageListener(this);
            ServerManager.prepare();
            ServerManager.addCallStateListener(this);
            callTimer.setBase(SystemClock.elapsedRealtime());
            callTimer.setFormat("%s");
            callTimer.start();
            // Stream 0 is the voice-call stream, so the volume keys adjust call volume.
            setVolumeControlStream(0);
            AppConfig.getCallLog().setVideoStartTime(System.currentTimeMillis());
            PelverelMediaCodec.reset();
            Logger.log("NVideoVideoActivityAbstract", "codecFeatures" + PelverelMediaCodec.getCodecFeatures());
            RelativeAddHelper.setRelativeList(null);
            RelativeAddHelper.addRelativeContact(countryCode, relativeQid);
            DeviceUtil.requestPermissions(this, 100, NVideoCallActivityAbstract.requiredPermissions);
            return;
        }
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (handler == null) {
            return false;
        }
        Logger.log("NVideoVideoActivityAbstract", "handleMessage:" + msg.what);
        switch (msg.what) {
            case 1014:
                // Only the first 1014, posted five seconds after local video starts, does
                // anything. If the producer has not opened the camera, the user sees a toast and
                // the peer gets type 12, which moves the peer to its audio background.
                if (!cameraPreviewRequested) {
                    cameraPreviewRequested = true;
                    if (!NgnProxyVideoProducer.isCameraOpened()) {
                        showCameraFailed();
                        notifyCameraFailed();
                    }
                    if (videoSession.getPreviewSize() == null) {
                    }
                }
                return true;

            case 1002:
                // Runs once per attached session: starts the QoS loop, sets the speaker, enables
                // audio routing, then shows waiting view or audio background and starts or stops
                // local capture.
                startQosTimer();
                speakerOn = shouldSpeakerOn();
                getAudioSession().setSpeakerphoneOn(speakerOn);
                AudioRouter.setEnabled(true);
                applyCallMode();
                return true;
            case 1003: {
                showHangupDialog();
                return true;
            }
            // Posted by the QoS loop with the encoder's actual frame size. It resizes the local
            // view and sends the new size to the peer as type 17.
            case 1004: {
                int[] sizeArray = (int[]) msg.obj;
                updateLocalVideoSize(sizeArray[0], sizeArray[1]);
                sendScreenSize();
                return true;
            }
            case 1005: {
                // Starts remote video the first time, or again after the audio background replaced
                // it.
                if (!remoteVideoStarted || sendCameraFailed) {
                    remoteVideoStarted = true;
                    startRemoteVideo(getVideoSession());
                }
                return true;
            }
            case 1007: {
                // Switches to the audio background unless it is already shown.
                if (!sendCameraFailed) {
                    showAudioBackground();
                }
                return true;
            }
            case 1008: {
                if (sendCameraFailed) {
                    resumeRemoteVideo();
                }
                return true;
            }
            case 1011: {
                // Finishes the screen unless it is already finishing.
                if (!isFinishing()) {
                    int activityCount = ActivityStack.getInstance().getActivityCount();
                    Logger.log("NVideoVideoActivityAbstract", "before relative, activityCount is:" + activityCount);
                    if (activityCount > 1) {
                        final Bundle bundleData = new Bundle();
                        bundleData.putString("relative_qid", relativeQid);
                        bundleData.putString("country_code", countryCode);
                        bundleData.putString("relative_name", relativeName);
                        bundleData.putInt("flags", flags);
                        bundleData.putInt("relative_type", relativeType);
                    }
                    finish();
                }
                return true;
            }
            case 1015: {
                final int newWidth = msg.arg1;
                final int newHeight = msg.arg2;
                // arg1 and arg2 carry the decoded frame size; obj must be a Boolean true to force
                // a re-crop, and any other obj counts as false.
                final boolean force = msg.obj != null && msg.obj instanceof Boolean && ((Boolean) msg.obj).booleanValue();
                applyVideoSize(newWidth, newHeight, force);
                return true;
            }
            case 1016: {
                Logger.log("NVideoVideoActivityAbstract", "will change record quality.......");
                final int qualityIndex = msg.arg1;
                final Boolean force = (Boolean) msg.obj;
                // Applies a new capture quality and restarts local capture at the size for that
                // index. A true Boolean in obj re-applies the same index.
                if (qualityIndex != recordQualityIndex || (force != null && force.booleanValue())) {
                    recordQualityIndex = qualityIndex;
                    if (localVideoOn) {
                        startLocalVideo(getVideoSession());
                    }
                }
                return true;
            }
            case 1017: {
                // Sends the index to the peer as type 15; the peer then changes its own capture
                // quality after 3 s.
                sendQualityIndex(msg.arg1);
                return true;
            }
            case 1018: {
                // Step 1 of the switch: ask the server to move the call to relativeBox. The server
                // reply (168) posts 1019, which dials the new session.
                sendSwitchToTv(relativeBox, switchCountryCode);
                return true;
            }
            case 1019: {
                callOutForSwitch((String) msg.obj);
                return true;
            }
            case 1020: {
                // The switch call connected: stop video on the old session, make the new one both
                // the video and the audio session, start both video directions and the QoS loop on
                // it, and tell the peer state 1.
                switching = false;
                switchDone = true;
                getVideoSession().stopVideo();
                switchSession.setContext(this);
                setVideoSession(switchSession);
                addSession(switchSession);
                switchSession = null;
                // session has now been changed
                NgnAVSession videoSession = getVideoSession();
                startLocalVideo(videoSession);
                startRemoteVideo(videoSession);
                startQosTimer();
                final Message message = handler.obtainMessage(1022);
                message.arg1 = 1;
                message.sendToTarget();
                return true;
            }
            case 1021: {
                // The switch call ended before connecting: restore audio on the old session and
                // tell the peer state 0 with a fixed message.
                switching = false;
                switchDone = false;
                getAudioSession().startAudio();
                final Message message = handler.obtainMessage(1022);
                message.arg1 = 0;
                message.obj = "切屏失败了。";
                message.sendToTarget();
                return true;
            }
            case 1022: {
                sendCallState(msg.arg1, (String) msg.obj);
                return true;
            }
            case 1023: {
                // Hangs up now and finishes 2 s later through 1011.
                hangUp();
                handler.sendEmptyMessageDelayed(1011, 2000);
                return true;
            }
            case 1024: {
                // wait until the remote video is shown before checking the resolution
                if (remoteVideoStarted && !sendCameraFailed) {
                    // Checks the resolution against the peer screen size stored from type 17.
                    // Until remote video is showing, the message re-posts itself every 200 ms.
                    int[] screenSize = AppConfig.getRemoteScreenSize();
                    PelverelMediaCodec.getInstance().checkVideoResolution(null, screenSize, null);
                } else {
                    handler.sendEmptyMessageDelayed(1024, 200);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Peer message type 18: state 1 after a switch connects, 0 after it fails, with the optional
     * text only when non-empty.
     */
    private void sendCallState(int state, String message) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("state", state);
        if (!TextUtils.isEmpty(message)) {
            map.put("message", message);
        }
        ServerManager.sendRelativeMessage(relativeQid, 18, map);
    }

    private void sendQualityIndex(final int qualityIndex) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("video_quality_index", qualityIndex);
        ServerManager.sendRelativeMessage(relativeQid, 15, map);
    }

    /**
     * Server message 168. Its reply is handled in onServerMessageReceived, and a failure of it is
     * ignored in onServerMessageFailed.
     */
    private void sendSwitchToTv(String relativeBox, String countryCode) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("relative_qid", relativeBox);
        map.put("switch_to_tv", true);
        map.put("country_code", countryCode);
        ServerManager.sendServerMessage(168, map);
    }

    /**
     * Answers a type-19 query with type 20: state 1 when the asking qid equals this call's peer,
     * else 0.
     */
    private void sendTalkingState(boolean remote) {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("state", remote ? 1 : 0);
        ServerManager.sendRelativeMessage(relativeQid,
                20, map);
    }

    /**
     * Crops the decoded remote frame to the aspect ratio of remoteLayout so it fills the view.
     * Example: a 1280x720 frame in a 1080x1920 view has viewRatio 0.5625, so widthInView = 405,
     * left = 437, right = 842, top 0, bottom 720.
     */
    private void applyVideoSize(final int newWidth, final int newHeight,
                                final boolean force) {
        // The same size is skipped unless forced. Callers force it after re-creating the remote
        // view so the crop is applied again.
        if (force || (newWidth != videoWidth || newHeight != sendTimeStamp)) {
            videoWidth = newWidth;
            sendTimeStamp = newHeight;
            int viewWidth = remoteLayout.getWidth();
            int viewHeight = remoteLayout.getHeight();
            Logger.log("NVideoVideoActivityAbstract", "video size:" + videoWidth + "x"
                    + sendTimeStamp);
            Logger.log("NVideoVideoActivityAbstract", "view size:" + viewWidth + "x"
                    + viewHeight);
            float frameRatio = videoWidth * 1.0f / sendTimeStamp;
            float viewRatio = viewWidth * 1.0f / viewHeight;
            int left, top, right, bottom;
            if (frameRatio > viewRatio) {
                // frame is wider than the view: crop left and right
                int widthInView = (int) (sendTimeStamp * viewRatio);
                left = (videoWidth - widthInView) / 2;
                right = left + widthInView;
                top = 0;
                bottom = sendTimeStamp;
            } else {
                // frame is taller than the view: crop top and bottom
                int heightInView = (int) (videoWidth / viewRatio);
                left = 0;
                right = videoWidth;
                top = (sendTimeStamp - heightInView) / 2;
                bottom = top + heightInView;
            }
            Logger.log("NVideoVideoActivityAbstract", "crop: (" + left + "," + top + ")-(" + right + "," + bottom + ")");
            PelverelMediaCodec.getInstance().VideoDecoder_setCrop(left, top, right, bottom);
        }
    }

    private void sendScreenSize() {
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("screen_width", screenWidth);
        map.put("screen_height", screenHeight);
        ServerManager.sendRelativeMessage(relativeQid, 17, map);
    }

    /**
     * Peer message type 12. The peer's handler shows a toast and switches to its audio background.
     */
    private void notifyCameraFailed() {
        ServerManager.sendRelativeMessage(relativeQid, 12);
    }

    protected void showCameraFailed() {
        if (AccountConfig.isCameraFailTipEnabled()) {
            ToastUtils.show(ResourceIds.string("camera_open_failed"));
        }
    }

    /**
     * Exceptions from the session are swallowed and reported as false.
     */
    protected boolean hangUpSession(NgnAVSession session) {
        if (session == null) {
            return false;
        }
        boolean success = false;
        try {
            success = session.hangUpCall();
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Reports the call time stamp and notifies the server once each, then hangs up every session.
     * It returns true if at least one session reported success.
     */
    protected boolean hangUp() {
        if (!statsReported) {
            reportTimeStamp();
        }
        if (!relativeNotified) {
            notifyRelativeQid();
        }
        boolean hungUp = false;
        try {
            boolean result = false;
            for (NgnAVSession session : sessions) {
                // The hang-up call is evaluated first so every session is hung up, even after an
                // earlier one has already succeeded.
                result = hangUpSession(session) || result;
            }
            hungUp = result;
        } catch (Exception e) {
        }
        return hungUp;
    }

    private void notifyRelativeQid() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("relative_qid", relativeQid);
        // Server message 6. A failure of it is ignored in onServerMessageFailed.
        ServerManager.sendServerMessage(6, map);
        relativeNotified = true;
    }

    private void reportTimeStamp() {
        // 通知服务器，时间戳更新
        final HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("time_stamp", timeStamp);
        ServerManager.sendRelativeMessage(relativeQid,
                16, map);
    }

    @Override
    public int[][] getListeningServerMessages() {
        return new int[][]{{61, 0, 0}
                , {168, 0, 0},
                {64, 0, 0},
                {6, 0, 0}};
    }

    @Override
    public String[] getListeningSipMessages() {
        // Only invite events are handled, matching the filter at the top of onSipMessageReceived.
        return new String[]{NgnInviteEventArgs.ACTION_INVITE_EVENT};
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    protected int getLayoutId() {
        return ResourceIds.layout("os_chat_room_video_activity");
    }

    protected abstract void onCallReady();

    /**
     * Posts 1005 first when remote video is expected but not showing, then replaces any running
     * QoS timer with a new one that ticks every second from now. Each tick reads session stats on
     * the UI thread and drives size sync, downgrade, resolution drop, timeout and pause/resume
     * handling.
     */
    protected void startQosTimer() {
        if ((!remoteVideoStarted || sendCameraFailed) && remoteVideoOn) {
            handler.removeMessages(1005);
            handler.sendEmptyMessage(1005);
        }
        cancelQosTimer();
        final boolean showInfo = AccountManager.getInstance().showVideoInfo;
        if (showInfo) {
            videoInfoView = (TextView) findViewById(ResourceIds.id("video_info_text"));
            videoInfoView.setVisibility(View.VISIBLE);
        }
        final TimerTask qosTask = new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the timer thread; while the activity is in the background it
                // does nothing, and otherwise it hops to the UI thread.
                if (inBackground) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NgnAVSession videoSession = getVideoSession();
                        NgnAVSession audioSession = getAudioSession();
                        // A tick is skipped unless both sessions exist, are active and have QoS
                        // objects.
                        if (videoSession == null || !videoSession.isActive() || audioSession == null || !audioSession.isActive()) {
                            return;
                        }
                        QoS videoQos = videoSession.getQoSVideo();
                        QoS audioQos = audioSession.getQoSAudio();
                        if (videoQos == null || audioQos == null) {
                            return;
                        }
                        try {
                            final int[] videoEncoderInfo = NVideoVideoActivityAbstract.this.videoSession
                                    .getVideoEncoderInfo();
                            final int[] videoDecoderInfo = NVideoVideoActivityAbstract.this.videoSession
                                    .getVideoDecoderInfo();
                            if (videoDecoderInfo != null) {
                                // Indexes 0 and 1 of the decoder info are the remote frame width
                                // and height; subclasses get them on every tick, changed or not.
                                onVideoSizeChanged(videoDecoderInfo[0], videoDecoderInfo[1]);
                            }
                            if (showInfo) {
                                String videoInfo = buildQosReport(videoEncoderInfo,
                                        videoDecoderInfo,
                                        getAudioSession()
                                                .getAudioEncoderInfo(),
                                        getAudioSession()
                                                .getAudioDecoderInfo(), videoQos,
                                        audioQos);
                                SipService service = SipService.getInstance();
                                if (service != null) {
                                    videoInfo = String.format("Host=%s@%d\n",
                                            service.getSipServerHost(),
                                            service.getSipServerPort())
                                            + videoInfo;
                                }
                                NVideoVideoActivityAbstract.this.videoInfoView
                                        .setText(videoInfo);
                            }
                            long stamp = SystemClock.uptimeMillis();
                            // Index 2 of each info array is the stat passed on.
                            // checkVideoDowngrade itself acts only when auto-downgrade is enabled.
                            if (videoEncoderInfo != null && videoDecoderInfo != null
                                    && (AccountConfig.isAutoDowngradeEnabled() || AccountConfig.isResolutionAdaptEnabled())) {
                                int encoderStat = videoEncoderInfo[2];
                                int decoderStat = videoDecoderInfo[2];
                                checkVideoDowngrade(stamp, encoderStat, decoderStat);
                            }
                            if (AccountConfig.isResolutionAdaptEnabled()) {
                                checkResolutionDrop(stamp, videoQos);
                            }
                            int videoBytesReceived = (int) videoQos.getVideoDataReceived();
                            int videoBytesInKbpsReceived = (int) videoQos.getBandwidthDownKbps();
                            int audioBytesInKbpsReceived = (int) audioQos.getBandwidthDownKbps();
                            checkRemoteVideoTimeout(stamp, videoBytesReceived, videoBytesInKbpsReceived, audioBytesInKbpsReceived);
                            // While sending and not hidden, if the encoder reports a size
                            // different from screenWidth x screenHeight, the local view gets a
                            // border and 1004 syncs view size and peer.
                            if (videoEncoderInfo != null && !isVideoFlagSet && videoSession.isSendingVideo()) {
                                int newWidth = videoEncoderInfo[0];
                                int newHeight = videoEncoderInfo[1];
                                if (screenWidth != newWidth || screenHeight != newHeight) {
                                    localLayout
                                            .setBackgroundResource(ResourceIds.drawable("video_border"));
                                    handler.removeMessages(1004);
                                    final int[] sizeArray = new int[]{newWidth, newHeight};
                                    handler.obtainMessage(
                                            1004, sizeArray)
                                            .sendToTarget();
                                }
                            }
                            if (videoDecoderInfo != null && videoSession.isVideoCustomerUsePelverelCodec() && remoteVideoStarted && !sendCameraFailed) {
                                int[] screenSize = AppConfig.getRemoteScreenSize();
                                int remoteW = videoDecoderInfo[0];
                                int remoteH = videoDecoderInfo[1];
                                // Posts a crop when forced by resolutionChecked or when the
                                // decoded size differs from the last crop or from the peer's
                                // reported screen. For example, decoding 640x360 after a 1280x720
                                // crop posts 1015 with force false; the flag is cleared once it
                                // has been used.
                                if (resolutionChecked || videoWidth != remoteW || sendTimeStamp != remoteH || screenSize != null && remoteW != screenSize[0] || (screenSize != null && remoteH != screenSize[1])) {
                                    boolean resChecked = resolutionChecked;
                                    resolutionChecked = false;
                                    handler.removeMessages(1015);
                                    handler.obtainMessage(1015, remoteW, remoteH, resChecked).sendToTarget();
                                }
                            }
                            tmedia_videostatus_t videoStatus = videoQos.getVideoStatus();
                            Logger.log("NVideoVideoActivityAbstract", "videoStatus=" + videoStatus);
                            int what;
                            // Unknown or ready status changes nothing. Resume restores remote
                            // video when the audio background is shown and the peer's video is on.
                            // Pause shows the audio background only when the peer's video is off.
                            switch (videoStatus) {
                                case tmedia_videostatus_video_unknown:
                                case tmedia_videostatus_video_ready:
                                    if (remoteVideoStarted && !sendCameraFailed) {
                                        return;
                                    }
                                    boolean remoteVideoShouldOn = remoteVideoOn;
                                    return;
                                case tmedia_videostatus_video_resume:
                                    if (!sendCameraFailed || !remoteVideoOn) {
                                        return;
                                    }
                                    if (remoteVideoStarted) {
                                        what = 1008;
                                        handler.removeMessages(what);
                                    } else {
                                        handler.removeMessages(1007);
                                        handler.sendEmptyMessage(1005);
                                        return;
                                    }
                                    break;
                                case tmedia_videostatus_video_pause:
                                    if (sendCameraFailed || remoteVideoOn) {
                                        return;
                                    }
                                    handler.removeMessages(1007);
                                    what = 1007;
                                    break;
                                default:
                                    return;
                            }
                            handler.sendEmptyMessage(what);
                        } catch (Exception e) {
                            Logger.log("NVideoVideoActivityAbstract", "qos info...", e);
                        }
                    }
                });
            }
        };
        qosTimer = new NgnTimer();
        // First run immediately, then every 1000 ms.
        qosTimer.schedule(qosTask, 0, 1000);
    }

    /**
     * Ends the call when no media has arrived for more than 20 s: with remote video on, video
     * bytes and both video and audio bandwidth must read 0; otherwise only audio bandwidth counts.
     * Example: all zero since stamp 10000 means 1023 at the first tick after 30000, and any
     * non-zero reading restarts the window.
     */
    private void checkRemoteVideoTimeout(long timeStamp, int videoBytesReceived, int videoBytesInKbpsReceived, int audioBytesInKbpsReceived) {
        if (lastAudioCheckTime == 0) {
            lastAudioCheckTime = timeStamp;
        }
        boolean timeout = (remoteVideoOn && videoBytesReceived == 0 && videoBytesInKbpsReceived == 0 && audioBytesInKbpsReceived == 0)
                || (!remoteVideoOn && audioBytesInKbpsReceived == 0);
        if (timeout) {
            if (timeStamp - lastAudioCheckTime > 20000L) {
                handler.sendEmptyMessage(1023);
                return;
            }
        } else {
            lastAudioCheckTime = timeStamp;
        }
    }

    /**
     * Lowers quality only after more than 20 lost packets persist for over 8 s. Every tick without
     * that loss moves the window start, and after a reduction it restarts so the next one needs
     * another 8 s.
     */
    private void checkResolutionDrop(long timeStamp, QoS videoQos) {
        if (lastQosCheckTime == 0) {
            lastQosCheckTime = timeStamp;
        }
        // high 16 bits: packets lost
        int videoLostInPackets = ((int) videoQos.getVideoDataLost() >> 16) & 0x0000FFFF;
        boolean resolutionDrop = videoLostInPackets > 20;
        if (resolutionDrop) {
            if (timeStamp - lastQosCheckTime > 8000) {
                Logger.log("NVideoVideoActivityAbstract", "will reduce resolution....");
                reduceVideoQuality();
            } else {
                return;
            }
        }
        lastQosCheckTime = timeStamp;
    }

    /**
     * Asks the peer for one step below the quality matching the current decoded width. Example
     * with the fallback list: width 640 gives index 1, so the peer is asked for 0 (320x240); width
     * 320 gives index 0 and nothing is sent.
     */
    private void reduceVideoQuality() {
        int videoWidth = videoSession.getVideoDecoderInfo()[0];
        int qualityIndex = getQualityWidthIndex(videoWidth);
        if (qualityIndex > 0) {
            handler.removeMessages(1017);
            Message message = handler.obtainMessage(1017);
            message.arg1 = qualityIndex - 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Same peer request as reduceVideoQuality but with an explicit index; a pending request is
     * replaced.
     */
    protected void requestQualityChange(int qualityIndex) {
        handler.removeMessages(1017);
        Message message = handler.obtainMessage(1017);
        message.arg1 = qualityIndex;
        handler.sendMessage(message);
    }

    /**
     * After more than 8 s in the window, each tick calls shouldDowngrade while auto-downgrade is
     * enabled. Only an actual downgrade resets the counter and restarts the window from this
     * stamp. When shouldDowngrade resets the time to 0, the next call seeds a fresh 8 s window.
     */
    private void checkVideoDowngrade(long timeStamp, int encoderStat, int decoderStat) {
        if (lastVideoCheckTime == 0) {
            lastVideoCheckTime = timeStamp;
        }
        boolean changed = false;

        long timeGap = timeStamp - lastVideoCheckTime;

        if (timeGap > 8 * 1000) {

            changed = AccountConfig.isAutoDowngradeEnabled();

            if (!changed) {
                return;
            } else {
                changed = shouldDowngrade(encoderStat);
            }

            if (!changed) {
                return;
            }
            downgradeCount = 0;
            lastVideoCheckTime = timeStamp;
        }
    }

    /**
     * Counts ticks where local video is on and the encoder stat is between 1 and 9. A count of 0
     * always counts, so a run starts on any tick. Trace: counts 0..7 increment to 8 over eight
     * calls, the ninth posts 1016 with recordQualityIndex - 1 if that index is above 0, and any
     * non-qualifying tick at count > 0 resets both counter and window.
     */
    private boolean shouldDowngrade(int encoderStat) {
        boolean decrease = false;
        if ((localVideoOn && encoderStat > 0 && encoderStat < 10) || downgradeCount <= 0) {
            if (downgradeCount < 8) {
                ++downgradeCount;
            } else {
                Logger.log("NVideoVideoActivityAbstract", "DOWNGRADE LOCAL VIDEO");
                downgradeCount = 0;
                lastVideoCheckTime = 0;
                if (recordQualityIndex > 0) {
                    handler.removeMessages(1016);
                    Message message = handler
                            .obtainMessage(1016);
                    message.arg1 = recordQualityIndex - 1;
                    handler.sendMessage(message);
                    decrease = true;
                }
            }
        } else {
            downgradeCount = 0;
            lastVideoCheckTime = 0;
        }
        return decrease;
    }

    /**
     * Leaves the audio background: remote video is shown again and the waiting view is removed.
     */
    protected void resumeRemoteVideo() {
        sendCameraFailed = false;
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
        audioBackgroundView.setVisibility(View.GONE);
        clearWaitingViewTask();
        if (remoteVideoView != null) {
            remoteVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces remote video with the audio background and removes the waiting view.
     */
    protected void showAudioBackground() {
        sendCameraFailed = true;
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
        if (remoteVideoView != null) {
            remoteVideoView.setVisibility(View.GONE);
        }
        audioBackgroundView.setVisibility(View.VISIBLE);
        clearWaitingViewTask();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds.id("hungupBtn")) {
            hangUp();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().setInCall(false);
        ServerManager.removeCallStateListener(this);
        SipService.removeSipMessageListener(this);
        ServerManager.prepare();
        ServerManager.removeCallStateListener(this);
        PelverelMediaCodec.release();
        if (audioBackgroundView != null) {
            audioBackgroundView.setBackgroundDrawable(null);
            audioBackgroundView = null;
        }
        if (handler != null) {
            handler = null;
        }
        MediaPlayerManager.getInstance().pause();
        CallStats callLog = AppConfig.getCallLog();
        // The call log was given its start time in initViews, and it is cleared after being
        // stored.
        callLog.setVideoEndTime(System.currentTimeMillis());
        CallRecordDetailDao.insertDetail(callLog);
        AppConfig.setCallLog((CallStats) null);
        AppConfig.setRemoteScreenSize((int[]) null);
        if (callTimer != null) {
            callTimer.stop();
            callTimer = null;
        }
        cancelQosTimer();
        videoRoomLayout = null;
        if (remoteLayout != null) {
            remoteLayout.removeAllViews();
            remoteLayout = null;
        }
        if (localLayout != null) {
            localLayout.removeAllViews();
            localLayout = null;
        }

        remoteVideoView = null;
        localSurface = null;

        if (sessions != null) {
            for (NgnAVSession session : sessions) {
                releaseSession(session);
            }
            sessions.clear();
            sessions = null;
        }
        if (switchSession != null) {
            releaseSession(switchSession);
            switchSession = null;
        }
        NgnAVSession.releaseAllSessions();
        NgnProxyVideoProducer.release();
        if (!AppConfig.keepSipService) {
            SipService.stopSipService(this);
        }
        SystemUtil.releaseLocks();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            handler.sendEmptyMessageDelayed(1003, 200);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMqttMessageReceived(int type, Map<String, Object> map) {
        String relativeQid;
        switch (type) {
            case 20:
                relativeQid = (String) map.get("relative_qid");
                if (isRelativeMatch(relativeQid)) {
                    // The state value is cast to Integer; 1 means the peer is talking.
                    remoteTalking = (Integer) map.get("state") == 1;
                    Logger.log("NVideoVideoActivityAbstract", "remoteIsTalking:" + remoteTalking);
                }
                break;
            case 19:
                relativeQid = (String) map.get("relative_qid");
                sendTalkingState(TextUtils.equals(relativeQid, this.relativeQid));
                break;
            case 1:
                relativeQid = (String) map.get("relative_qid");
                if (isRelativeMatch(relativeQid)) {
                    int videoOn = (Integer) map.get("video_on");
                    // video_on 1 means the peer sends video. When it turns off, the audio
                    // background is shown unless it already is.
                    remoteVideoOn = videoOn == 1;
                    if (remoteVideoOn) {
                        ToastUtils.show(ResourceIds.string("remote_video_on"));
                    } else {
                        ToastUtils.show(ResourceIds.string("remote_video_off"));
                        if (sendCameraFailed) {
                            return true;
                        }
                        handler.removeMessages(1007);
                        handler.sendEmptyMessage(1007);
                    }
                }
                break;
            case 17:
                // Stored as the remote screen size used by resolution checks; with the custom
                // codec this also forces the next crop and starts the 1024 poll.
                int[] size = new int[]{(Integer) map.get("screen_width"), (Integer) map.get("screen_height")};
                AppConfig.setRemoteScreenSize(size);
                if (videoSession.isVideoCustomerUsePelverelCodec()) {
                    Logger.log("NVideoVideoActivityAbstract", "2, will check resolution, size is:" + size[0] + "|" + size[1]);
                    resolutionChecked = true;
                    handler.sendEmptyMessage(1024);
                }
                break;
            case 12:
                relativeQid = (String) map.get("relative_qid");
                if (isRelativeMatch(relativeQid)) {
                    ToastUtils.show(ResourceIds.string("camera_open_failed_relative"));
                    if (sendCameraFailed) {
                        return true;
                    }
                    handler.removeMessages(1007);
                    handler.sendEmptyMessage(1007);
                }
                break;
            case 16:
                relativeQid = (String) map.get("relative_qid");
                if (isRelativeMatch(relativeQid)) {
                    // The peer has reported the time stamp, so hangUp skips its own report; the
                    // call ends 2 s later.
                    statsReported = true;
                    handler.sendEmptyMessageDelayed(1023, 2000);
                }
                break;
            case 15:
                relativeQid = (String) map.get("relative_qid");
                if (isRelativeMatch(relativeQid)) {
                    qualityRequested = true;
                    // The quality change is applied 3 s later, replacing any pending change.
                    final int qualityIndex = (Integer) map.get("video_quality_index");
                    handler.removeMessages(1016);
                    Message message = handler.obtainMessage(1016);
                    message.arg1 = qualityIndex;
                    handler.sendMessageDelayed(message, 3000);
                }
                break;
            case 2:
                // Starts the switch flow described at 1018; country_code goes through
                // String.valueOf, so a missing value becomes the text "null".
                switching = true;
                relativeBox = (String) map.get("relative_box");
                switchCountryCode = String.valueOf(map.get("country_code"));
                handler.sendEmptyMessage(1018);
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permission result to the base class only on Android 6.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        if (inBackground) {
            NgnAVSession audioSession = getAudioSession();
            if (audioSession != null) {
                audioSession.setSpeakerphoneOn(speakerOn);
            }
            resumeCall();
        }
        inBackground = false;
        super.onRestart();
    }

    @Override
    public void onServerMessageFailed(int messageType, int reason,
                                      boolean conflict) {
        if (reason == 6) {
            return;
        } else if (reason == 168) {
            return;
        }
        super.onRequestFailed(messageType, reason, conflict);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServerMessageReceived(int reason, ServerMessage message) {
        Message timeMessage;
        String relativeQid;
        Map<String, Object> map;
        switch (reason) {
            case 64:
                if (message.getResult() == 1) {
                    RelativeAddHelper.setRelativeList(message.getDataAsMapList());
                }
                break;
            case 61:
                map = message.getParams();
                videoParamSets = (List<HashMap<String, Object>>) map
                        .get("list_of_video_param_set");
                if (qualityRequested) {
                    return;
                }
                qualityRequested = true;
                int[] curSize = getCurrentSize();
                int width = curSize[0];
                int height = curSize[1];
                // Nothing to re-apply when the capture size is still unknown (0) or already
                // matches. Example: capture 640x360 with the server giving 640x480 for the current
                // index posts a forced 1016.
                if (screenWidth == 0
                        || screenHeight == 0
                        || (width == screenWidth && height == screenHeight)) {
                    return;
                }
                handler.removeMessages(1016);
                timeMessage = handler.obtainMessage(1016);
                timeMessage.arg1 = recordQualityIndex;
                timeMessage.obj = true;
                timeMessage.sendToTarget();
                break;
            case 168:
                relativeQid = (String) message.getParams().get("relative_qid");
                timeMessage = handler.obtainMessage(1019, relativeQid);
                timeMessage.sendToTarget();
                break;
        }

    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {
        Logger.log("NVideoVideoActivityAbstract", "onSipMessageReceived, action is:" + action);
        if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            return;
        }
        final NgnInviteEventArgs inviteEventArgs = (NgnInviteEventArgs) args;
        if (inviteEventArgs == null) {
            return;
        }
        NgnInviteEventTypes event = inviteEventArgs.getEventType();
        long currentSessionId = inviteEventArgs.getSessionId();
        switch (event) {
            case TERMWAIT:
            case TERMINATED:
                boolean isSwitch = switchSession != null && switching && !switchDone;
                if (isSwitch && switchSession.getId() == currentSessionId) {
                    handler.sendEmptyMessage(1021);
                } else {
                    NgnAVSession audioSession = getAudioSession();
                    NgnAVSession videoSession = getVideoSession();
                    if ((audioSession != null && audioSession.getId() == currentSessionId)
                            || (videoSession != null && videoSession.getId() == currentSessionId)) {
                        // Pending delayed hang-up and finish are dropped so only the immediate
                        // finish below remains.
                        handler.removeMessages(1023);
                        handler.removeMessages(1011);
                        hangUp();
                        handler.sendEmptyMessage(1011);
                    }
                }
                break;
            case CONNECTED:
                if (switchSession != null && switchSession.getId() == currentSessionId) {
                    handler.sendEmptyMessage(1020);
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()) {
            pauseCall();
            inBackground = true;
        }
    }

    /**
     * Called after the waiting view is removed so the room layout shows no leftover background.
     */
    protected void clearLocalBackground() {
        if (videoRoomLayout != null) {
            videoRoomLayout.setBackgroundDrawable(null);
        }
    }


    /**
     * Rotation passed to the camera preview; 0 unless a subclass overrides it.
     */
    protected int getPreviewRotation() {
        return 0;
    }


    /**
     * Hides the waiting view at once and, a second later on the UI thread, removes it and drops
     * its child images and backgrounds. After that waitingView is null, so later calls only
     * schedule a no-op. Each call creates its own Timer.
     */
    private void clearWaitingViewTask() {
        if (waitingView != null) {
            waitingView.setVisibility(View.GONE);
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitingView != null) {
                            if (videoRoomLayout != null) {
                                videoRoomLayout.removeView(waitingView);
                            }
                            if (waitingView instanceof ViewGroup) {
                                ViewGroup waitingGroup = (ViewGroup) waitingView;
                                for (int i = 0; i < waitingGroup.getChildCount(); ++i) {
                                    View view = waitingGroup.getChildAt(i);
                                    if (view instanceof ImageView) {
                                        ((ImageView) view)
                                                .setImageDrawable(null);
                                    }
                                    view.setBackgroundDrawable(null);
                                }
                                waitingGroup.removeAllViews();
                            }
                            clearLocalBackground();
                            waitingView = null;
                        }
                    }
                });
            }
        }, 1000);
    }

    /**
     * Returns {width, height} for an index, falling back to the stored ResolutionConfig size for a
     * null or empty list or an index out of range. Example: the fallback list with index 2 gives
     * {1280, 720}, while index 3 gives the stored size.
     */
    protected final int[] getQualitySize(List<HashMap<String, Object>> list, final int qualityIndex) {
        int[] ret = new int[]{0, 0};
        if (list == null || list.isEmpty() || qualityIndex < 0
                || qualityIndex >= list.size()) {
            ResolutionConfig size = ResolutionConfig.load(this);
            ret[0] = size.width;
            ret[1] = size.height;
            return ret;
        }
        HashMap<String, Object> map = list.get(qualityIndex);
        ret[0] = (Integer) map.get("screen_width");
        ret[1] = (Integer) map.get("screen_height");
        return ret;
    }

    protected int getQualityWidthIndex(int width) {
        return findQualityIndex(getQualityList(), width);
    }

    /**
     * Returns the first index whose width is at least the given width, or the last index when all
     * are smaller. Example with widths 320, 640, 1280: 200 gives 0, 700 gives 2, 2000 gives 2. A
     * null list gives 0 and an empty list gives -1.
     */
    protected final int findQualityIndex(
            List<HashMap<String, Object>> qualityList, int selectedWidth) {
        if (qualityList == null) {
            return 0;
        }
        int index = 0;
        for (; index < qualityList.size(); index++) {
            int width = (Integer) qualityList.get(index).get("screen_width");
            if (selectedWidth <= width) {
                return index;
            }
        }
        return index - 1;
    }

    protected List<HashMap<String, Object>> getQualityList() {
        if (videoParamSets != null && videoParamSets.size() > 0) {
            return videoParamSets;
        }
        return defaultVideoParamSets;
    }

    /**
     * With no server list and the default index 1 this is {640, 360}.
     */
    protected int[] getCurrentSize() {
        return getQualitySize(getQualityList(), recordQualityIndex);
    }

    /**
     * Entries use the same keys as the server's list_of_video_param_set, so both lists can be read
     * by the same code.
     */
    private void addQualityEntry(List<HashMap<String, Object>> list,
                                 String name, int id, int width, int height) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        entry.put("video_quality_name", name);
        entry.put("video_quality_id", id);
        entry.put("screen_width", width);
        entry.put("screen_height", height);
        list.add(entry);
    }

    protected NgnAVSession getVideoSession() {
        return videoSession;
    }

    protected NgnAVSession getAudioSession() {
        return audioSession;
    }

    /**
     * Mutes microphone and speaker and detaches the remote view; resumeCall restores both from the
     * saved settings.
     */
    protected void pauseCall() {
        NgnAVSession audioSession = getAudioSession();
        if (audioSession != null) {
            audioSession.setMicrophoneMute(true);
            audioSession.setSpeakerMute(true);
        }
        if (remoteLayout != null && remoteVideoView != null) {
            remoteLayout.removeView(remoteVideoView);
        }

    }

    /**
     * Restores speaker and microphone to the saved settings and, if the peer sends video, creates
     * a new remote view and forces the last crop onto it.
     */
    protected void resumeCall() {

        NgnAVSession audioSession = getAudioSession();
        if (audioSession != null) {
            audioSession.setSpeakerMute(!speakerOn);
            audioSession.setMicrophoneMute(microphoneMuted);
        }

        NgnAVSession videoSession = getVideoSession();
        if (videoSession != null) {
            if (remoteVideoOn) {
                remoteVideoView = videoSession.startVideoConsumerPreview(0, 0, 0);
                if (remoteVideoView != null) {
                    ViewParent parent = remoteVideoView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ViewGroup parentView = (ViewGroup) parent;
                        parentView.removeView(remoteVideoView);
                    }
                    remoteLayout.addView(remoteVideoView, -1, -1);
                    if (videoWidth > 0 && sendTimeStamp > 0) {
                        handler.obtainMessage(1015, videoWidth, sendTimeStamp, true).sendToTarget();
                    }
                }
            }

            if (!localVideoOn) {
                // With local video off a blank packet is pushed, the same as at call start in
                // applyCallMode.
                videoSession.pushBlankPacket();
            }

        }
    }

    /**
     * Builds the multi-line text shown in video_info_text: runtime info, then a line for each
     * piece of info that is present. Example for video packets: lost value 0x00030064 means 100
     * expected and 3 lost, printed as received 97, expected 100 and lost 3.
     */
    public static String buildQosReport(int[] videoEncoderInfo,
                                        int[] videoDecoderInfo, int[] audioEncoderinfo,
                                        int[] audioDecoderInfo, QoS videoQos, QoS audioQos) {
        StringBuffer qosInfo = new StringBuffer();
        qosInfo.append(RunningInfoFormatter.describe(NgnContext.getContext()));
        if (videoEncoderInfo != null) {
            qosInfo.append('\n');
            qosInfo.append("VEncoder=");
            appendVideoInfo(qosInfo, videoEncoderInfo);
        }
        if (videoDecoderInfo != null) {
            qosInfo.append('\n');
            qosInfo.append("VDecoder=");
            appendVideoInfo(qosInfo, videoDecoderInfo);
        }
        if (videoQos != null) {
            qosInfo.append('\n');
            qosInfo.append("VPacket A/L=(");
            RunningInfoFormatter.appendPadded(qosInfo, (int) videoQos.getVideoDataReceived() & 0x0000FFFF, 4);
            qosInfo.append('/');
            // low 16 bits: packets expected, high 16 bits: packets lost
            int l = (int) videoQos.getVideoDataLost();
            int l1 = l & 0x0000FFFF;
            int l2 = (l >> 16) & 0x0000FFFF;
            RunningInfoFormatter.appendPadded(qosInfo, l1 - l2, 2);
            qosInfo.append('=');
            RunningInfoFormatter.appendPadded(qosInfo, l1, 3);
            qosInfo.append('-');
            RunningInfoFormatter.appendPadded(qosInfo, l2, 3);
            qosInfo.append(')');
            qosInfo.append('\n');
            qosInfo.append("VData   S/R=(");
            RunningInfoFormatter.appendPadded(qosInfo, (int) videoQos.getBandwidthUpKbps(), 4);
            qosInfo.append('/');
            RunningInfoFormatter.appendPadded(qosInfo, (int) videoQos.getBandwidthDownKbps(), 4);
            qosInfo.append("  Kbps");
            qosInfo.append(')');
        }
        if (audioQos != null) {
            qosInfo.append('\n');
            qosInfo.append("AData   S/R=(");
            RunningInfoFormatter.appendPadded(qosInfo, (int) audioQos.getBandwidthUpKbps(), 4);
            qosInfo.append('/');
            RunningInfoFormatter.appendPadded(qosInfo, (int) audioQos.getBandwidthDownKbps(), 4);
            qosInfo.append("  Kbps");
            qosInfo.append(')');
        }
        if (audioEncoderinfo != null) {
            qosInfo.append('\n');
            qosInfo.append("AudioR=");
            appendAudioInfo(qosInfo, audioEncoderinfo);
        }
        if (audioDecoderInfo != null) {
            qosInfo.append('\n');
            qosInfo.append("AudioP=");
            appendAudioInfo(qosInfo, audioDecoderInfo);
        }

        return qosInfo.toString();
    }

    /**
     * Prints width x height x stat and the fourth value in ms. When the stat at index 2 is 0,
     * width, height and the fourth value are printed as 0.
     */
    private static void appendVideoInfo(StringBuffer sb, int[] videoInfo) {
        sb.append('(');
        boolean zeroStat = videoInfo[2] == 0;
        RunningInfoFormatter.appendPadded(sb, zeroStat ? 0 : videoInfo[0], 4);
        sb.append('x');
        RunningInfoFormatter.appendPadded(sb, zeroStat ? 0 : videoInfo[1], 4);
        sb.append('x');
        RunningInfoFormatter.appendPadded(sb, videoInfo[2], 2);
        sb.append(",");
        RunningInfoFormatter.appendPadded(sb, zeroStat ? 0 : videoInfo[3], 3);
        sb.append("ms");
        sb.append(')');
    }

    /**
     * Prints index 1, index 2 divided by 1000 with a K (48000 prints as 48), index 3, and index 0
     * as the mute value.
     */
    private static void appendAudioInfo(StringBuffer sb, int[] audioInfo) {
        sb.append('(');
        RunningInfoFormatter.appendPadded(sb, audioInfo[1], 1);
        sb.append('x');
        RunningInfoFormatter.appendPadded(sb, audioInfo[2] / 1000, 4);
        sb.append("K x");
        RunningInfoFormatter.appendPadded(sb, audioInfo[3], 3);
        sb.append(", mute=");
        RunningInfoFormatter.appendPadded(sb, audioInfo[0], 1);
        sb.append(')');
    }

    /**
     * Stores the new capture size as the saved ResolutionConfig only while the middle quality
     * (index 1) is in use, then forces a re-layout of the local view using the current screenWidth
     * x screenHeight.
     */
    public void onNewSize(final int width, final int height) {
        Logger.log("NVideoVideoActivityAbstract", "newSize=" + width + ", " + height);
        if (recordQualityIndex == 1) {
            ResolutionConfig current = ResolutionConfig.load(this);
            current.width = width;
            current.height = height;
            ResolutionConfig.save();
        }
        adjustLocalVideoViewSize(screenWidth, screenHeight, true);
    }

    protected void updateLocalVideoSize(int width, int height) {
        adjustLocalVideoViewSize(width, height, false);
    }

    /**
     * Stores the capture size and resizes the local view to match its aspect ratio. It is skipped
     * when the size is unchanged unless isLocalVideoSize forces it, and the codec's minimum size
     * applies.
     */
    protected void adjustLocalVideoViewSize(int width, int height,
                                            boolean isLocalVideoSize) {
        Logger.log("NVideoVideoActivityAbstract", "adjustLocalVideoViewSize:" + width + "|" + height);
        if (isLocalVideoSize || (width != screenWidth || height != screenHeight)) {
            screenWidth = width;
            screenHeight = height;
            int[] sizeForSurface = new int[]{0, 0};
            computeLocalVideoSize(sizeForSurface);
            ViewGroup.LayoutParams params = localLayout.getLayoutParams();
            params.width = sizeForSurface[0];
            params.height = sizeForSurface[1];
            int[] minSize = PelverelMediaCodec.getMinSize(params.width, params.height);
            // If either side is below the codec minimum, both sides are replaced by the minimum
            // size.
            if (params.width < minSize[0] || params.height < minSize[1]) {
                params.width = minSize[0];
                params.height = minSize[1];
            }
            localLayout.setLayoutParams(params);
        }
    }

    protected boolean isLocalVideoEnabled() {
        return false;
    }

    protected abstract void onVideoSizeChanged(int newWidth, int newHeight);

    protected abstract boolean shouldSpeakerOn();

    /**
     * Local view is a quarter of the device's shorter side, and the other side follows the capture
     * ratio. Example: a 1080x1920 portrait device with 640x360 capture gives 270 wide by about 480
     * high.
     */
    protected void computeLocalVideoSize(int[] out) {
        int[] deviceSize = SystemUtil.getScreenSize(this);
        float ratio = screenWidth * 1.0f / screenHeight;
        if (deviceSize[0] <= deviceSize[1]) {
            out[0] = (int) (deviceSize[0] * 0.25f);
            out[1] = (int) (out[0] * ratio);
        } else {
            out[1] = (int) (deviceSize[1] * 0.25f);
            out[0] = (int) (out[1] * ratio);
        }
    }

    /**
     * Shows the waiting view when the peer sends video, or the audio background when it does not.
     * It then pushes a blank packet and starts or stops local capture according to localVideoOn.
     */
    protected void applyCallMode() {
        if (remoteVideoOn) {
            waitingView.setVisibility(View.VISIBLE);
            audioBackgroundView.setVisibility(View.GONE);
            sendCameraFailed = false;
        } else {
            waitingView.setVisibility(View.GONE);
            audioBackgroundView.setVisibility(View.VISIBLE);
            sendCameraFailed = true;
        }
        NgnAVSession videoSession = getVideoSession();
        videoSession.pushBlankPacket();
        if (localVideoOn) {
            startLocalVideo(videoSession);
        } else {
            stopLocalVideo(videoSession);
        }
    }

    /**
     * Hidden means a 10x10 view, which also sets isVideoFlagSet. Shown means the computed size, or
     * 10x10 while the capture size is still 0. In both cases the codec minimum is applied.
     */
    protected void setLocalVideoHidden(boolean hidden) {
        Logger.log("NVideoVideoActivityAbstract", "setLocalVideoHide:" + hidden);
        ViewGroup.LayoutParams params = localLayout.getLayoutParams();
        if (hidden) {
            params.width = 10;
            params.height = 10;
            isVideoFlagSet = true;
        } else {
            if (screenWidth == 0 || screenHeight == 0) {
                params.height = 10;
                params.width = 10;
            } else {
                int[] surfaceSize = new int[2];
                computeLocalVideoSize(surfaceSize);
                params.width = surfaceSize[0];
                params.height = surfaceSize[1];
            }
            isVideoFlagSet = false;
        }
        int[] minSize = PelverelMediaCodec.getMinSize(params.width, params.height);
        if (params.width < minSize[0] || params.height < minSize[1]) {
            params.width = minSize[0];
            params.height = minSize[1];
        }
        localLayout.setLayoutParams(params);
    }

    /**
     * Starts sending camera video at the stored ResolutionConfig size until the first 1014 has
     * run, and at the current quality's size afterwards. It schedules the 1014 camera check five
     * seconds after the first start.
     */
    protected void startLocalVideo(NgnAVSession videoSession) {
        // no camera on this device
        if (Camera.getNumberOfCameras() == 0) {
            return;
        }
        localLayout.setVisibility(View.VISIBLE);

        videoSession.setSendingVideo(true);
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
        if (cameraPreviewRequested) {
            int[] size = getCurrentSize();
            screenWidth = size[0];
            screenHeight = size[1];
            adjustLocalVideoViewSize(screenWidth, screenHeight, true);
        } else {
            ResolutionConfig previousSize = ResolutionConfig.load(this);
            screenWidth = previousSize.width;
            screenHeight = previousSize.height;
        }

        Logger.log("NVideoVideoActivityAbstract", "preview size is:" + screenWidth + "|" + screenHeight);
        localSurface = videoSession.startVideoProducerPreview(NVideoVideoActivityAbstract.this,
                localSurface, screenWidth, screenHeight, getPreviewRotation(), 0, 0, 0, 0);
        if (localSurface != null) {
            // The preview returned a surface, so the local view is sized to the capture size.
            setLocalVideoHidden(false);
        }

        if (!cameraPreviewRequested) {
            handler.removeMessages(1014);
            handler.sendEmptyMessageDelayed(1014, 5000);
        }
    }

    protected void stopLocalVideo(NgnAVSession videoSession) {
        localLayout.setVisibility(View.GONE);
        videoSession.setSendingVideo(false);
        handler.removeMessages(1010);
        handler.removeMessages(1014);
        handler.sendEmptyMessage(1010);
    }

    /**
     * Besides adding the session to the list, this makes it the audio session.
     */
    protected void addSession(NgnAVSession session) {
        if (!sessions.contains(session)) {
            sessions.add(session);
        }
        audioSession = session;
    }

    protected void setVideoSession(NgnAVSession session) {
        if (!sessions.contains(session)) {
            sessions.add(session);
        }
        videoSession = session;
    }

    /**
     * Replaces the remote view with a new consumer preview filling remoteLayout and hides the
     * audio background and the waiting view. When it comes back from the audio background with a
     * known frame size, it forces the last crop again.
     */
    protected void startRemoteVideo(NgnAVSession videoSession) {
        boolean closeVideoView = sendCameraFailed;
        sendCameraFailed = false;
        handler.removeMessages(1010);
        handler.sendEmptyMessage(1010);
        if (remoteVideoView != null) {
            remoteLayout.removeView(remoteVideoView);
        }
        audioBackgroundView.setVisibility(View.GONE);
        clearWaitingViewTask();
        if (remoteVideoView != null) {
            // The view may still be attached to some other parent, and it is detached before being
            // added again.
            ViewParent parent = remoteVideoView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup parentView = (ViewGroup) parent;
                parentView.removeView(remoteVideoView);
            }
        }
        remoteVideoView = videoSession.startVideoConsumerPreview(0, 0, 0);
        if (remoteVideoView != null) {
            remoteLayout.addView(remoteVideoView, -1, -1);
        }

        if (closeVideoView && videoWidth > 0 && sendTimeStamp > 0) {
            // 关闭视频后，要保持原来的分辨率
            handler.obtainMessage(1015, videoWidth, sendTimeStamp, true).sendToTarget();
        }
    }

    /**
     * Stops the QoS ticks and hides the QoS text; it is safe to call when no timer is running.
     */
    protected void cancelQosTimer() {
        if (qosTimer != null) {
            qosTimer.cancel();
            qosTimer = null;
        }
        if (videoInfoView != null) {
            videoInfoView.setVisibility(View.GONE);
        }
    }
}
