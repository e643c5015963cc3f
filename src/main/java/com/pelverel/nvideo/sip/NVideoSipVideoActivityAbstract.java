/*
 * Runs the screen of an active SIP audio and video call. It takes the session named by the
 * launching intent, shows the local camera preview and the remote picture, and ends the call
 * through hangUpAll. Invite events from the SIP stack, server replies and text messages from the
 * peer (dispatch) are all turned into messages for one Handler, whose handleMessage changes the
 * UI, restarts the preview at another quality, moves the call to another device or hangs up. A
 * timer started by startStatsTimer reads video and audio QoS once a second on the UI thread, then
 * resizes views, crops the remote picture, lowers quality and hangs up when no data arrives.
 * initViews must run first because it creates the handler that every other path posts to.
 */
package com.pelverel.nvideo.sip;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.audio.AudioRouter;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.config.ResolutionConfig;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.RelativeAddHelper;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.MediaPlayerManager;
import com.pelverel.nvideo.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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
 * Base call activity that subclasses finish by supplying defaultSpeakerphone and, optionally, the
 * view and data hooks. It is its own Handler.Callback, so every message posted to handler comes
 * back to handleMessage on the UI thread.
 */
public abstract class NVideoSipVideoActivityAbstract extends
		AbstractStandardActivity implements Handler.Callback,
		View.OnClickListener, ServerMessageDispatcher.MessageCallback {

	private static final String TAG = "NVideoSipVideoActivityAbstract";

	/**
	 * Created in initViews and set to null in onDestroy, after which handleMessage drops every
	 * message that still arrives.
	 */
	protected Handler handler;
	/**
	 * Polling timer created by startStatsTimer and cancelled by stopVideoInfo.
	 */
	private NgnTimer statsTimer;

	/** UI Controls */

	protected ViewGroup videoRoomLayout;
	protected ViewGroup remoteLayout;
	protected ViewGroup localLayout;
	/**
	 * Looked up only when the debug-info setting is on, so it stays null otherwise.
	 */
	private TextView videoInfoText;
	private Chronometer callChronometer;
	protected View remoteVideoView;
	protected View localVideoView;
	protected View waitingVideoView;
	protected View audioTalkBackground;

	/** Runtime Data Used to UI and Logic **/

	protected int screenWidth;
	protected int screenHeight;
	protected int uiFeaturesControl;
	/**
	 * Last decoder size applied by cropRemoteVideo. It stays 0 until the first crop, which stops
	 * showRemoteVideo and resumeCall from cropping before any size is known.
	 */
	protected int remoteVideoWidth;
	protected int remoteVideoHeight;
	protected int relativeType;
	protected String countryCode;
	/**
	 * Set the first time the remote consumer view is created. It tells MSG_HANDLE_VIDEO_ON (create
	 * the view) apart from MSG_HANDLE_VIDEO_ON2 (show an existing view again).
	 */
	protected boolean remoteVideoStarted;
	protected boolean remoteVideoHidden;
	protected boolean localVideoHidden;
	/**
	 * Whether the peer is expected to send video. Taken from the intent and then updated by the
	 * peer's method-1 message.
	 */
	protected boolean remoteVideoOn;
	protected boolean localVideoOn;
	protected boolean speakerphoneOn;
	/**
	 * Set in onPause unless the activity is finishing. While it is true the polling task skips its
	 * work.
	 */
	protected boolean paused;
	protected String relativeQid;
	protected String relativeName;
	/**
	 * Read from the intent and sent to the peer in the message_id 16 text when the call is hung
	 * up.
	 */
	private long timeStamp;
	/**
	 * Contact flags from the intent, -1 when absent. hasVideoDisabled tests them.
	 */
	private int callFlags;
	/**
	 * Number of consecutive qualifying encoder checks, from 0 up to MAX_DOWNGRADE_COUNT.
	 */
	private int downgradeCount = 0;
	/**
	 * Makes the no-camera check a one-shot for the life of the activity.
	 */
	private boolean previewTimedOut;
	/**
	 * Uptime baselines in milliseconds for the three periodic checks. A value of 0 means the check
	 * has not started and the next tick sets it.
	 */
	private long lastQualityCheck;
	private long lastDataCheck;
	private long lastLossCheck;
	/**
	 * Set when the peer's method-16 message arrives, so hangUpAll does not send the timestamp
	 * message back.
	 */
	private boolean hangupSignalSent;
	/**
	 * Ensures the server hangup report (request 6) goes out at most once.
	 */
	private boolean hangupReported;
	private NgnAVSession audioSession;
	private NgnAVSession videoSession;
	/**
	 * Outgoing session dialled during a switch to another device. On CONNECTED it becomes both the
	 * audio and the video session; on failure it stays here until onDestroy releases it.
	 */
	private NgnAVSession switchSession;
	/**
	 * Parameter sets from server reply 61. Each map holds screen_width and screen_height and is
	 * indexed by recordQualityIndex.
	 */
	protected List<HashMap<String, Object>> videoParamSets;
	/**
	 * Set once a quality has been chosen, either by the first reply 61 or by the peer's method-15
	 * request. After that, later 61 replies no longer force a preview restart.
	 */
	private boolean videoParamsApplied;
	private boolean mediaCodecReady;
	/**
	 * Every session ever set as the audio or video session, with no duplicates. hangUpAll hangs up
	 * each of them and onDestroy releases each of them.
	 */
	private List<NgnAVSession> activeSessions = new ArrayList<NgnAVSession>();
	/**
	 * switchRequested is true while a switch to another device is in progress. switchActive is
	 * true after the switch session has connected.
	 */
	protected boolean switchRequested;
	protected boolean switchActive;
	/**
	 * Starts at 1, the same set index that reply 61 applies through ResolutionConfig.
	 */
	protected int recordQualityIndex = 1;
	private boolean remoteTalking = true;
	/**
	 * While true, the next polling tick sends a forced crop of the remote picture. Method 17 sets
	 * it again.
	 */
	private boolean resolutionPending = true;
	protected String remoteCountryCode;
	protected String relativeBox;

	protected static final int MSG_HIDE_HANGUP_MENU = 1010;
	protected static final int MSG_CHECKED_INVITEEVENT = 1011;
	protected static final int MSG_SHOW_HANGUP_DIALOG = 1003;

	/**
	 * Private handler message codes. Their values differ from the protected ones so that one
	 * switch in handleMessage can serve them all.
	 */
	private static final int MSG_NO_CAMERA_TIMEOUT = 1014;
	private static final int MSG_REFRESH_BUFFER_SIZE = 1015;
	private static final int MSG_CHECK_TO_CHANGE_RECORD_QUALITY = 1016;
	private static final int MSG_REPORT_VIDEO_QUALITY_INDEX = 1017;
	private static final int MSG_CALL_OUT_FOR_SWITCH = 1018;
	private static final int MSG_CALL_OUT_TO_SWITCH = 1019;
	private static final int MSG_SUCCESS_TO_SWITCH = 1020;
	private static final int MSG_FAILED_TO_SWITCH = 1021;
	private static final int MSG_REPORT_STATE = 1022;
	private static final int MSG_HANGUP_DIRECTLY = 1023;
	private static final int MSG_CHECK_RESOLUTION = 1024;

	protected static final int MSG_HANDLE_VIDEO_ON = 1005;
	protected static final int MSG_HANDLE_VIDEO_OFF = 1007; // 个人或者对方的视频消失。请注意。
	protected static final int MSG_HANDLE_VIDEO_ON2 = 1008; // 个人或者对方的视频恢复。请注意。

	protected static final int MSG_REFRESH_SIZE_INFO = 1004; // 刷新当前的屏幕和视频大小。

	/**
	 * Delay after starting the preview before checking whether the camera really opened.
	 */
	protected static final int VIEW_TEST_TIMEOUT = 5 * 1000; // 5 seconds.
	protected static final int HANG_UP_DELAY_TIMEOUT = 2000; // 2 seconds.

	/**
	 * The counter must reach this value before the next qualifying check asks for a lower quality.
	 */
	protected static final int MAX_DOWNGRADE_COUNT = 4; // 当第五次连续多个返回运动量都小的时候再降低分辩率。

	@Override
	protected int getTitleResId() {
		return 0;
	}

	/**
	 * Hook called from initViews after the intent extras are read and before the session is looked
	 * up.
	 */
	protected void initCallData() {
	}

	@Override
	public String[] getActions() {
		// Invite events are the only broadcast this activity receives through onReceive.
		return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT };
	}

	@Override
	public int[][] getMethodCodes() {
		// Server request codes this activity registers for. onServerMessage handles 61, 64 and
		// 168, and onRequestFailed ignores failures of 6 and 168.
		return new int[][] { { 61, 0, 0 }, { 64, 0, 0 }, { 168, 0, 0 }, { 6, 0, 0 } };
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppLog.debug(TAG, "onSipMessageReceived, action is:" + action);
		if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
			NgnInviteEventArgs args = intent
					.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
			// Intents without the embedded event arguments are ignored.
			if (args != null) {
				NgnInviteEventTypes eventType = args.getEventType();
				AppLog.debug(TAG, "eventType is:" + eventType);

				long sessionId = args.getSessionId();
				AppLog.debug(TAG, "sessionId is:" + sessionId);

				switch (eventType) {
				case TERMWAIT:
				case TERMINATED: {

					// If the switch session ends before it connects, the switch has failed, and
					// the current call is kept rather than hung up.
					if (switchSession != null && switchRequested
							&& !switchActive
							&& switchSession.getId() == sessionId) {

						handler.sendEmptyMessage(MSG_FAILED_TO_SWITCH);
					} else {

						// Only the end of the current audio or video session ends the call. Events
						// for any other session id fall through without effect.
						final NgnAVSession audioSession = getAudioSession();
						final NgnAVSession videoSession = getVideoSession();
						boolean isAudioForce = audioSession != null
								&& audioSession.getId() == sessionId;
						boolean isVideoForce = videoSession != null
								&& videoSession.getId() == sessionId;
						if (isAudioForce || isVideoForce) {
							// Pending delayed hangups and finish messages are cleared first, so
							// the peer's four-second hangup and this event end the screen only
							// once.
							handler.removeMessages(MSG_HANGUP_DIRECTLY);
							handler.removeMessages(MSG_CHECKED_INVITEEVENT);
							hangUpAll();
							handler.sendEmptyMessage(MSG_CHECKED_INVITEEVENT);
						}
					}
					break;
				}
				case CONNECTED:
					// The switch session connecting completes the move to the other device.
					if (switchSession != null
							&& switchSession.getId() == sessionId) {
						handler.sendEmptyMessage(MSG_SUCCESS_TO_SWITCH);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void initViews() {

		// Keeps the screen on, shows the call over the lock screen and turns the display on for an
		// incoming call.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(ResourceIds2.getLayoutId("os_chat_room_video_activity"));
		AppLog.debug(TAG, "init.....");
		// Clears any peer screen size stored by a previous call before method 17 sets a new one.
		ShareState.setIdList((int[]) null);
		NVideoContext.getInstance().onTalkChanged(true);
		// The handler has to exist before anything below posts messages or starts the stats timer.
		handler = new Handler(this);
		findViewById(ResourceIds2.getIdId("hungupBtn")).setOnClickListener(
				this);
		bindClickListeners();

		videoRoomLayout = (ViewGroup) findViewById(ResourceIds2
				.getIdId("video_room_layout"));

		remoteLayout = (ViewGroup) findViewById(ResourceIds2
				.getIdId("remote_layout"));
		localLayout = (ViewGroup) findViewById(ResourceIds2
				.getIdId("local_layout"));
		localLayout.setBackgroundResource(0);

		callChronometer = (Chronometer) findViewById(ResourceIds2
				.getIdId("chronometer"));
		waitingVideoView = findViewById(ResourceIds2.getIdId("waitting_video"));
		audioTalkBackground = findViewById(ResourceIds2
				.getIdId("audio_talk_background"));
		
		// Asks the server for the video parameter sets unless they are already present; the reply
		// arrives in onServerMessage case 61.
		if (videoParamSets == null || videoParamSets.isEmpty()) {
			ServerMessageDispatcher.sendMessage(61);
		}

		Intent myIntent = getIntent();

		boolean isCallIn = myIntent.getBooleanExtra("call_in", true);
		boolean isVideoCall = myIntent.getBooleanExtra("video_call", true);
		boolean isVideoAnswer = myIntent.getBooleanExtra("video_answer", true);

		// Remote video follows the caller's choice on an incoming call and the answerer's choice
		// on an outgoing call; local video takes the opposite flag. Example: an outgoing video
		// call answered by voice only (call_in false, video_call true, video_answer false) gives
		// remoteVideoOn false and localVideoOn true.
		remoteVideoOn = isCallIn ? isVideoCall : isVideoAnswer;
		localVideoOn = isLocalVideoEnabled() && (isCallIn ? isVideoAnswer : isVideoCall);

		AppLog.debug(TAG, "     call in:" + isCallIn);
		AppLog.debug(TAG, "  video call:" + isVideoCall);
		AppLog.debug(TAG, "video answer:" + isVideoAnswer);
		AppLog.debug(TAG, "remoteVideoShouldOn:" + remoteVideoOn);
		AppLog.debug(TAG, "localVideoShouldOn:" + localVideoOn);

		relativeQid = myIntent.getStringExtra("relative_qid");
		relativeName = myIntent.getStringExtra("relative_name");
		timeStamp = myIntent.getLongExtra("time_stamp", 0);
		uiFeaturesControl = myIntent.getIntExtra("ui_features_control", 0);
		callFlags = myIntent.getIntExtra("flags", -1);
		relativeType = myIntent.getIntExtra("relative_type", -1);
		countryCode = myIntent.getStringExtra("country_code");
		AppLog.debug(TAG, "" + relativeQid + ", name:" + relativeName
				+ ", timestamp:" + timeStamp);

		initCallData();

		// The session id defaults to -1 when absent. With no session the activity finishes, but
		// the setup lines after this block still run.
		final NgnAVSession session = NgnAVSession.getSession(myIntent
				.getLongExtra("session_id", -1));
		if (session != null) {
			// incRef is balanced by decRef in releaseSession during onDestroy.
			session.incRef();
			session.setContext(this);
			// The same session serves as both the audio and the video session until a switch
			// replaces it.
			setAudioSession(session);
			setVideoSession(session);
			speakerphoneOn = defaultSpeakerphone();
			getAudioSession().setSpeakerphoneOn(speakerphoneOn);
			AudioRouter.setSpeakerEnabled(true);
			onAvSession(session);
			startStatsTimer();
		} else {
			finish();
		}
		callChronometer.setBase(SystemClock.elapsedRealtime());
		callChronometer.setFormat("");
		callChronometer.start();
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		ShareState.getState().setVideoStartTime(System.currentTimeMillis());

		// The codec is reset before init. The result gates the resolution checks in dispatch case
		// 17 and in the polling task.
		PelverelMediaCodec.reset();
		mediaCodecReady = PelverelMediaCodec.getInstance().init();
		AppLog.debug(TAG, "withMediaCodec:" + mediaCodecReady);
		// Clears the stored relative list, then adds the current peer's contact.
		RelativeAddHelper.setRelativeList(null);
		RelativeAddHelper.addRelativeContact(countryCode, relativeQid);
	}

	/** Default method to report whether use the speaker of phone defaultly.. */
	protected abstract boolean defaultSpeakerphone();

	/** Binds the click listeners of the buttons a subclass's layout adds. */
	protected void bindClickListeners() {
	}

	/**
	 * Returning false keeps local video off whatever the intent flags ask for.
	 */
	protected boolean isLocalVideoEnabled() {
		return true;
	}

	/** Sets up the views of the call's session: the default applies the call state. */
	protected void onAvSession(NgnAVSession session) {
		applyCallState();
	}

	/**
	 * Sets screenWidth and screenHeight to the size of the set at recordQualityIndex, or to the
	 * saved ResolutionConfig.
	 */
	protected void refreshScreenSize() {
		computeVideoSize();
	}

	protected void computeVideoSize() {
		int[] size = getVideoSize();
		screenWidth = size[0];
		screenHeight = size[1];
	}

	protected NgnAVSession getVideoSession() {
		return videoSession;
	}

	protected NgnAVSession getAudioSession() {
		return audioSession;
	}

	/** Update UI state according to video, audio... */
	protected void applyCallState() {

		// The waiting view stays up until remote video starts. When no remote video is expected,
		// the audio background is shown instead.
		if (remoteVideoOn) {
			waitingVideoView.setVisibility(View.VISIBLE);
			audioTalkBackground.setVisibility(View.GONE);
			remoteVideoHidden = false;
		} else {
			waitingVideoView.setVisibility(View.GONE);
			audioTalkBackground.setVisibility(View.VISIBLE);
			remoteVideoHidden = true;
		}
		final NgnAVSession session = getVideoSession();
		if (localVideoOn) {
			showLocalPreview(session);
		} else {
			// Requires a video session, which initViews guarantees because it calls onAvSession
			// only when a session was found.
			session.pushBlankPacket();
			stopLocalVideo(session);
		}
	}

	@Override
	public void onClick(View v) {
		// hangUpAll returns false when no session reported ending, and then the screen is closed
		// directly. Otherwise the TERMINATED event closes it.
		if (v.getId() == ResourceIds2.getIdId("hungupBtn")) {
			if (!hangUpAll())
				finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Tears down in order: codec, pending handler messages, call statistics, views, sessions,
		// then the SIP service and locks.
		PelverelMediaCodec.release();

		if (audioTalkBackground != null) {
			audioTalkBackground.setBackgroundDrawable(null);
			audioTalkBackground = null;
		}
		if (handler != null) {
			// Only some message codes are removed here. Any others still queued are dropped
			// because handleMessage sees the null handler.
			handler.removeMessages(MSG_HANGUP_DIRECTLY);
			handler.removeMessages(MSG_NO_CAMERA_TIMEOUT);
			handler.removeMessages(MSG_HANDLE_VIDEO_ON);
			handler.removeMessages(MSG_HANDLE_VIDEO_OFF);
			handler.removeMessages(MSG_HANDLE_VIDEO_ON2);
			handler = null;
		}
		NVideoContext.getInstance().onTalkChanged(false);
		MediaPlayerManager.getInstance().resumeOtherMusic();
		// The shared CallStats receives its end time, is stored as a call detail record and is
		// then cleared.
		final CallStats callState = ShareState.getState();
		callState.setVideoEndTime(System.currentTimeMillis());
		CallRecordDetailDao.insertDetail(callState);
		ShareState.setState(null);
		ShareState.setIdList((int[]) null);
		if (callChronometer != null) {
			callChronometer.stop();
			callChronometer = null;
		}

		stopVideoInfo();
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
		localVideoView = null;
		// Releases each session, which balances the incRef made when the call screen took it over.
		if (activeSessions != null) {
			for (NgnAVSession session : activeSessions) {
				releaseSession(session);
			}
			activeSessions.clear();
			activeSessions = null;
		}
		if (switchSession != null) {
			releaseSession(switchSession);
			switchSession = null;
		}
		NgnProxyVideoProducer.release();
		// The SIP service is stopped only when ShareState.enabled is false.
		if (!ShareState.enabled) {
			NVideoSipConnection.stopSipService(this);
		}
		SystemUtil.releaseLocks();
		super.onDestroy();
	}

	/**
	 * Static method to release session by setting the context of session to
	 * null...
	 * 
	 * @param session
	 *            The session to be released.
	 */
	public static void releaseSession(final NgnAVSession session) {
		session.setContext(null);
		session.decRef();
		// A session that is already terminating or terminated keeps its state; any other session
		// is forced to TERMINATED.
		NgnInviteSession.InviteState callState = session.getState();
		if (callState == NgnInviteSession.InviteState.TERMINATING
				|| callState == NgnInviteSession.InviteState.TERMINATED) {
			return;
		}
		session.setState(NgnInviteSession.InviteState.TERMINATED);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press is consumed and opens the hangup dialog after 200 ms instead of
		// closing the call screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			handler.sendEmptyMessageDelayed(MSG_SHOW_HANGUP_DIALOG, 200);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the first index whose screen_height is at least the given height, or the last index
	 * when none is. Example: with heights 240, 480 and 720, a height of 360 gives 1 and 1000 gives
	 * 2. An empty list gives -1, and videoParamSets must not be null.
	 */
	protected int findQualityIndex(int screenHeight) {
		int i;
		for (i = 0; i < videoParamSets.size(); i++) {
			HashMap<String, Object> eachSet = videoParamSets.get(i);
			int setHeight = (Integer) eachSet.get("screen_height");
			AppLog.debug(TAG, "index=" + i + ", " + screenHeight + " ? " + setHeight);
			if (screenHeight <= setHeight) {
				return i;
			}
		}
		i--;
		return i;
	}

	protected void adjustLocalVideoViewSize(int screenWidth, int screenHeight) {
		AppLog.debug(TAG, "adjustLocalVideoViewSize:" + screenWidth + "|" + screenHeight);
		// Nothing changes when the size matches the one already applied.
		if (screenWidth == this.screenWidth && screenHeight == this.screenHeight) {
			return;
		}
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Height is 30% of the remote layout's height and width follows the video aspect. Example:
		// a 1000 px layout and 640x480 give 300 px by 400 px. Both dimensions are then raised to
		// the codec minimum if either falls short.
		float ratio = 1.0f * this.screenWidth / this.screenHeight;
		final View v = localLayout;
		ViewGroup.LayoutParams param = v.getLayoutParams();
		int layoutHeight = (int) (remoteLayout.getHeight() * 1.0f * 30 / 100);
		param.height = layoutHeight;
		int layoutWidth = (int) (ratio * layoutHeight);
		param.width = layoutWidth;
		int[] min = PelverelMediaCodec.getMinSize(param.width, param.height);
		if (param.width < min[0] || param.height < min[1]) {
			param.width = min[0];
			param.height = min[1];
		}
		v.setLayoutParams(param);
	}

	// Failures of the hangup report and of the switch request are ignored.
	@Override
	public void onRequestFailed(int errorCode, int messageCode, boolean flag) {
		switch (messageCode) {
		case 6:
		case 168:
			break;
		default:
			super.onRequestFailed(errorCode, messageCode, flag);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onServerMessage(int messageCode, ServerMessage message) {
		switch (messageCode) {
		case 61: {
			videoParamSets = (List<HashMap<String, Object>>) message
					.getObjectAsMap().get("list_of_video_param_set");
			// Always applies the set at index 1, matching the default recordQualityIndex, so the
			// list must hold at least two sets.
			HashMap<String, Object> quality = videoParamSets.get(1);
			ResolutionConfig.applyQualityConfig(this, quality);
			// On the first reply only: if a preview size was already computed and differs from the
			// suggested one, the preview is restarted. obj true forces the restart even though the
			// index is unchanged.
			if (!videoParamsApplied) {
				videoParamsApplied = true;
				int suggestWidth = (Integer) quality.get("screen_width");
				int suggestHeight = (Integer) quality.get("screen_height");
				if (screenWidth != 0 && screenHeight != 0
						&& (suggestWidth != screenWidth || suggestHeight != screenHeight)) {
					handler.removeMessages(MSG_CHECK_TO_CHANGE_RECORD_QUALITY);
					Message msg = handler
							.obtainMessage(MSG_CHECK_TO_CHANGE_RECORD_QUALITY);
					msg.arg1 = recordQualityIndex;
					msg.obj = true;
					msg.sendToTarget();
				}
			}
			break;
		}
		case 64:
			// The relative list is stored only when the reply code is 1.
			if (message.getCode() == 1) {
				RelativeAddHelper.setRelativeList(message.getDataAsMapList());
			}
			break;
		case 168: {
			// The reply to a switch request carries the number that callOutForSwitch dials.
			String qid = (String) message.getObjectAsMap().get("relative_qid");
			handler.obtainMessage(MSG_CALL_OUT_TO_SWITCH, qid).sendToTarget();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void dispatch(int methodCode, Map<String, Object> result) {
		boolean isForThisRelative;
		switch (methodCode) {
		case 1: {
			isForThisRelative = isForRelative((String) result
					.get("relative_qid"));
			if (isForThisRelative) {
				// 1 means the peer's video is on. Any other value turns it off and hides the
				// remote view if it is showing.
				remoteVideoOn = 1 == (Integer) result.get("video_on");
				if (remoteVideoOn) {
					ToastUtils.showInfo(ResourceIds2.getStringId("remote_video_on"));
				} else {
					ToastUtils.showInfo(ResourceIds2.getStringId("remote_video_off"));
					if (!remoteVideoHidden) {
						handler.removeMessages(MSG_HANDLE_VIDEO_OFF);
						handler.sendEmptyMessage(MSG_HANDLE_VIDEO_OFF);
					}
				}
			}
			break;
		}
		case 2: {
			// The peer asks to move the call to another device. Box and country are kept and the
			// server request is sent from the handler; its reply (168) starts the outgoing call.
			switchRequested = true;
			relativeBox = (String) result.get("relative_box");
			remoteCountryCode = String.valueOf(result.get("country_code"));
			handler.sendEmptyMessage(MSG_CALL_OUT_FOR_SWITCH);
			break;
		}
		case 12: {
			isForThisRelative = isForRelative((String) result
					.get("relative_qid"));
			if (isForThisRelative) {
				ToastUtils.show(ResourceIds2
						.getStringId("camera_open_failed_relative"));
				if (!remoteVideoHidden) {
					handler.removeMessages(MSG_HANDLE_VIDEO_OFF);
					handler.sendEmptyMessage(MSG_HANDLE_VIDEO_OFF);
				}
			}
			break;
		}
		case 15: {
			isForThisRelative = isForRelative((String) result
					.get("relative_qid"));
			if (isForThisRelative) {
				// The peer asks for a quality index, which is applied after three seconds. Marking
				// the params as applied stops a later 61 reply from forcing another restart.
				videoParamsApplied = true;
				int index = (Integer) result.get("video_quality_index");
				handler.removeMessages(MSG_CHECK_TO_CHANGE_RECORD_QUALITY);
				Message msg = handler.obtainMessage(
						MSG_CHECK_TO_CHANGE_RECORD_QUALITY, index, 0);
				handler.sendMessageDelayed(msg, 3000);
			}
			break;
		}
		case 16: {
			isForThisRelative = isForRelative((String) result
					.get("relative_qid"));
			if (isForThisRelative) {
				// The peer is hanging up. The call is ended here after four seconds unless a
				// TERMINATED event arrives first and removes this message.
				hangupSignalSent = true;
				handler.sendEmptyMessageDelayed(MSG_HANGUP_DIRECTLY, 4000);
			}
			break;
		}
		case 17: {
			// The peer's screen size is kept in ShareState for cropping and for the resolution
			// check, which runs only when the hardware codec initialised.
			final int[] idList = { (Integer) result.get("screen_width"),
					(Integer) result.get("screen_height") };
			ShareState.setIdList(idList);
			if (mediaCodecReady) {
				AppLog.debug(TAG, "2, will check resolution, size is:" + idList[0]
						+ "|" + idList[1]);
				resolutionPending = true;
				handler.sendEmptyMessage(MSG_CHECK_RESOLUTION);
			}
			break;
		}
		case 19: {
			// Reports local video as on only when the asking qid matches this call's peer.
			sendLocalVideoState(TextUtils.equals(
					(String) result.get("relative_qid"), relativeQid));
			break;
		}
		case 20: {
			isForThisRelative = isForRelative((String) result
					.get("relative_qid"));
			if (isForThisRelative) {
				remoteTalking = 1 == (Integer) result.get("state");
				AppLog.debug(TAG, "remoteIsTalking:" + remoteTalking);
			}
			break;
		}
		default:
			break;
		}
	}

	protected void showLocalPreview(final NgnAVSession session) {

		// Order matters: clear the layout, enable sending, recompute the size from the quality
		// index, then start the preview at that size.
		localLayout.removeAllViews();
		localLayout.setVisibility(View.VISIBLE);
		session.setSendingVideo(true);
		handler.removeMessages(MSG_HIDE_HANGUP_MENU);
		handler.sendEmptyMessage(MSG_HIDE_HANGUP_MENU);
		refreshScreenSize();
		AppLog.debug(TAG, "preview size is:" + screenWidth + "|" + screenHeight);
		localVideoView = session.startVideoProducerPreview(screenWidth,
				screenHeight, 0, 0, 0, 0);
		if (localVideoView != null) {
			// A View can have only one parent, so a preview view still attached from an earlier
			// start is detached before addView.
			ViewParent parent = localVideoView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(localVideoView);
			}
			localLayout.addView(localVideoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			localLayout.bringChildToFront(localVideoView);
			((SurfaceView) localVideoView).setZOrderOnTop(true);
			setLocalVideoHidden(false);
		}
		// The camera check is armed only until it first fires.
		if (!previewTimedOut) {
			handler.removeMessages(MSG_NO_CAMERA_TIMEOUT);
			handler.sendEmptyMessageDelayed(MSG_NO_CAMERA_TIMEOUT,
					VIEW_TEST_TIMEOUT);
		}
	}

	/**
	 * After one second, the work moves onto the UI thread to remove the waiting view and clear its
	 * drawables. The null check makes repeated calls harmless once the field has been cleared.
	 */
	private void hideWaitingView() {

		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (waitingVideoView != null) {
							waitingVideoView.setVisibility(View.GONE);
							if (videoRoomLayout != null) {
								videoRoomLayout.removeView(waitingVideoView);
							}
							if (waitingVideoView instanceof ViewGroup) {
								ViewGroup group = (ViewGroup) waitingVideoView;
								for (int i = 0; i < group.getChildCount(); i++) {
									View v = group.getChildAt(i);
									if (v instanceof ImageView) {
										ImageView ii = (ImageView) v;
										ii.setImageDrawable(null);
									}
									v.setBackgroundDrawable(null);
								}
								group.removeAllViews();
							}
							if (videoRoomLayout != null) {
								videoRoomLayout.setBackgroundDrawable(null);
							}
							waitingVideoView = null;
						}
					}
				});
			}
		}, 1000);

	}

	protected void setLocalVideoHidden(boolean hide) {
		AppLog.debug(TAG, "setLocalVideoHide:" + hide);
		final View v = localLayout;
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// A visible preview gets its computed size when the preview size is known, and 10x10
		// otherwise. A hidden preview shrinks to 10x10. Both cases are raised to the codec
		// minimum.
		if (!hide) {
			if (screenWidth != 0 && screenHeight != 0) {
				int[] size = new int[2];
				computeLocalSize(size);
				params.width = size[0];
				params.height = size[1];
			} else {
				params.height = params.width = 10;
			}
			localVideoHidden = false;
		} else {
			params.width = params.height = 10;
			localVideoHidden = true;
		}
		int[] min = PelverelMediaCodec.getMinSize(params.width, params.height);
		if (params.width < min[0] || params.height < min[1]) {
			params.width = min[0];
			params.height = min[1];
		}
		v.setLayoutParams(params);
	}

	/**
	 * Height is 30% of the device screen height and width follows screenWidth/screenHeight.
	 * Example: a 1920 px screen and 640x480 give 576 px by 768 px. screenHeight must not be 0,
	 * which setLocalVideoHidden checks.
	 */
	protected void computeLocalSize(int[] sizeArray) {
		int layoutHeight = (int) (SystemUtil.getScreenSize(this)[1]
				* 1.0f
				* 30
				/ 100);
		sizeArray[1] = layoutHeight;
		sizeArray[0] = (int) (layoutHeight * (1.0f * screenWidth / screenHeight));
	}

	protected void setAudioSession(NgnAVSession session) {
		// Each session is recorded once in activeSessions, so hangUpAll and onDestroy reach it
		// even after it is replaced.
		if (!activeSessions.contains(session)) {
			activeSessions.add(session);
		}
		this.audioSession = session;
	}

	protected void setVideoSession(NgnAVSession session) {
		if (!activeSessions.contains(session)) {
			activeSessions.add(session);
		}
		this.videoSession = session;
	}

	protected void showRemoteVideo(NgnAVSession session) {
		// visible actually holds whether the remote video was hidden before this call. It decides
		// whether the new view gets a forced crop with the last known size.
		boolean visible = remoteVideoHidden;
		remoteVideoHidden = false; // very important.
		handler.removeMessages(MSG_HIDE_HANGUP_MENU);
		handler.sendEmptyMessage(MSG_HIDE_HANGUP_MENU);
		if (remoteVideoView != null) {
			remoteLayout.removeView(remoteVideoView);
		}
		audioTalkBackground.setVisibility(View.GONE);
		hideWaitingView();
		if (remoteVideoView != null) {
			ViewParent parent = remoteVideoView.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(remoteVideoView);
			}
		}
		// The consumer view may be null, in which case nothing is added to the layout.
		remoteVideoView = session.startVideoConsumerPreview(0, 0, 0);
		if (remoteVideoView != null) {
			remoteLayout.addView(remoteVideoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		if (visible && remoteVideoWidth > 0 && remoteVideoHeight > 0) {
			Message msg = handler.obtainMessage(MSG_REFRESH_BUFFER_SIZE,
					remoteVideoWidth, remoteVideoHeight, true);
			msg.sendToTarget();
		}
	}

	protected void stopLocalVideo(NgnAVSession session) {
		AppLog.debug(TAG, "stopLocalVideo !!!");
		if (localLayout != null) {
			if (localVideoView != null) {
				localLayout.removeView(localLayout);
			}
			localLayout.setVisibility(View.GONE);
		}
		// Stops sending, hides the preview area and cancels the pending camera check.
		session.setSendingVideo(false);
		handler.removeMessages(MSG_HIDE_HANGUP_MENU);
		handler.sendEmptyMessage(MSG_HIDE_HANGUP_MENU);
		localVideoView = null;
		handler.removeMessages(MSG_NO_CAMERA_TIMEOUT);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (handler == null) {
			return false;
		}
		AppLog.debug(TAG, "handleMessage:" + msg.what);
		switch (msg.what) {
		case MSG_HANDLE_VIDEO_ON: {
			// 对端的视频。
			if (remoteVideoStarted && !remoteVideoHidden) {
				break;
			}
			remoteVideoStarted = true;
			final NgnAVSession session = getVideoSession();
			showRemoteVideo(session);
		}
			break;
		case MSG_HANDLE_VIDEO_ON2: {
			if (remoteVideoHidden) {
				showRemoteVideoVisible();
			}
		}
			break;
		case MSG_HANDLE_VIDEO_OFF:
			if (!remoteVideoHidden) {
				showRemoteVideoHidden();
			}
			break;
		case MSG_REFRESH_SIZE_INFO:

			// obj is the {width, height} array posted by the polling task. The local view is
			// resized first, then the peer is told the new size.
			int[] size = (int[]) msg.obj;
			adjustLocalVideoViewSize(size[0], size[1]);
			sendScreenSize();
			break;
		case MSG_SHOW_HANGUP_DIALOG:
			showHangupDialog();
			break;
		case MSG_CHECKED_INVITEEVENT:
			// If other activities remain in the stack, the activity class for code 12 is opened
			// with the peer's details before this screen finishes.
			if (!isFinishing()) {
				ToastUtils.show(ResourceIds2.getStringId("call_finished"));
				int activityCount = NVideoContext.getInstance().getActivityCount();
				AppLog.debug(TAG, "before relative, activityCount is:" + activityCount);
				if (activityCount > 1) {
					Bundle bundle = new Bundle();
					bundle.putString("relative_qid", relativeQid);
					bundle.putString("country_code", countryCode);
					bundle.putString("relative_name", relativeName);
					bundle.putInt("flags", callFlags);
					bundle.putInt("relative_type", relativeType);
					openActivityWithExtras(NVideoContext.getInstance().getActivityClass(12),
							bundle);
				}
				finish();
			}
			break;
		case MSG_NO_CAMERA_TIMEOUT:
			// Fires once. If the camera is still not open after the timeout, the user is warned
			// and the peer is sent message_id 12, which its dispatch case 12 handles.
			if (!previewTimedOut) {
				previewTimedOut = true;
				if (!NgnProxyVideoProducer.isCameraOpened()) {

					reportCameraFailure();
					sendCameraFailure();
				}
			}
			break;
		case MSG_REFRESH_BUFFER_SIZE: {
			int width = msg.arg1;
			int height = msg.arg2;
			Object obj = msg.obj;
			// The forced crop applies only when obj is Boolean true.
			boolean force = obj != null && (obj instanceof Boolean)
					&& ((Boolean) obj).booleanValue();
			cropRemoteVideo(width, height, force);
			break;
		}
		case MSG_CHECK_TO_CHANGE_RECORD_QUALITY: {

			AppLog.debug(TAG, "will change record quality.......");
			int index = msg.arg1;
			Boolean force = (Boolean) msg.obj;
			// A request for the current index is skipped unless forced. Example: index 1, arg1 1
			// and obj null means no restart.
			boolean notChanged = index == recordQualityIndex
					&& (force == null || !force);
			if (notChanged) {
				break;
			}
			recordQualityIndex = index;
			// Restarting the preview picks up the new index's size through refreshScreenSize.
			if (localVideoOn) {
				final NgnAVSession session = getVideoSession();
				stopLocalVideo(session);
				showLocalPreview(session);
			}
			break;
		}
		case MSG_REPORT_VIDEO_QUALITY_INDEX: {
			sendQualityIndex(msg.arg1);
			break;
		}
		case MSG_CALL_OUT_FOR_SWITCH: {
			sendSwitchToTv(relativeBox, remoteCountryCode);
			break;
		}
		case MSG_CALL_OUT_TO_SWITCH: {
			String callNumber = (String) msg.obj;
			callOutForSwitch(callNumber);
			break;
		}
		case MSG_SUCCESS_TO_SWITCH: {
			// The old session stops video, and the switch session becomes both the audio and video
			// session with its context set to this activity. Preview, remote view and the timer
			// are then restarted, and state 1 is reported to the peer. The old session stays in
			// activeSessions.
			switchRequested = false;
			switchActive = true;
			final NgnAVSession session = getVideoSession();
			session.stopVideo();
			switchSession.setContext(this);
			setVideoSession(switchSession);
			setAudioSession(switchSession);
			switchSession = null;
			final NgnAVSession videoSession = getVideoSession();
			showLocalPreview(videoSession);
			showRemoteVideo(videoSession);
			startStatsTimer();
			Message statMsg = handler.obtainMessage(MSG_REPORT_STATE);
			statMsg.arg1 = 1;
			statMsg.sendToTarget();
			break;
		}
		case MSG_FAILED_TO_SWITCH: {
			// Restarts the audio that callOutForSwitch stopped and reports state 0 to the peer
			// with a message.
			switchRequested = false;
			switchActive = false;
			getAudioSession().startAudio();
			Message statMsg = handler.obtainMessage(MSG_REPORT_STATE);
			statMsg.arg1 = 0;
			statMsg.obj = "切屏失败了。";
			statMsg.sendToTarget();
			break;
		}
		case MSG_REPORT_STATE: {
			sendState(msg.arg1, (String) msg.obj);
			break;
		}
		case MSG_HANGUP_DIRECTLY: {
			// Hangs up every session, then closes the screen after HANG_UP_DELAY_TIMEOUT.
			hangUpAll();
			handler.sendEmptyMessageDelayed(MSG_CHECKED_INVITEEVENT,
					HANG_UP_DELAY_TIMEOUT);
			break;
		}
		case MSG_CHECK_RESOLUTION: {

			// The check is retried every 200 ms until the remote video is showing.
			if (remoteVideoStarted && !remoteVideoHidden) {
				int[] idList = ShareState.getIdList();
				PelverelMediaCodec.getInstance().checkVideoResolution(null,
						idList, null);
			} else {
				handler.sendEmptyMessageDelayed(MSG_CHECK_RESOLUTION, 200);
			}
			return false;
		}
		default:
			return false;
		}
		return true;
	}

	/**
	 * Hides the remote view without removing it, so MSG_HANDLE_VIDEO_ON2 can show it again.
	 */
	protected void showRemoteVideoHidden() {
		remoteVideoHidden = true;
		handler.removeMessages(MSG_HIDE_HANGUP_MENU);
		handler.sendEmptyMessage(MSG_HIDE_HANGUP_MENU);
		if (remoteVideoView != null) {
			remoteVideoView.setVisibility(View.GONE);
		}
		audioTalkBackground.setVisibility(View.VISIBLE);
		hideWaitingView();
	}

	protected void showRemoteVideoVisible() {
		remoteVideoHidden = false;
		handler.removeMessages(MSG_HIDE_HANGUP_MENU);
		handler.sendEmptyMessage(MSG_HIDE_HANGUP_MENU);
		audioTalkBackground.setVisibility(View.GONE);
		hideWaitingView();
		if (remoteVideoView != null) {
			remoteVideoView.setVisibility(View.VISIBLE);
		}
	}

	protected int[] getVideoSize() {
		// Uses the set at recordQualityIndex when the list is present and the index is in range,
		// and falls back to the saved ResolutionConfig otherwise.
		if (videoParamSets != null && !videoParamSets.isEmpty()) {
			if (recordQualityIndex >= 0
					&& recordQualityIndex < videoParamSets.size()) {
				HashMap<String, Object> emParamSet = videoParamSets
						.get(recordQualityIndex);
				int[] size = { (Integer) emParamSet.get("screen_width"),
						(Integer) emParamSet.get("screen_height") };
				return size;
			}
		}
		ResolutionConfig emConfig = ResolutionConfig.load(this);
		int[] size = { emConfig.width, emConfig.height };
		return size;
	}

	/**
	 * Mutes both directions and detaches the remote view; resumeCall unmutes and creates a new
	 * consumer view.
	 */
	protected void pauseCall() {
		final NgnAVSession audioSession = getAudioSession();
		if (audioSession != null) {
			audioSession.setMicrophoneMute(true);
			audioSession.setSpeakerMute(true);
		}
		if (remoteLayout != null && remoteVideoView != null) {
			remoteLayout.removeView(remoteVideoView);
		}
	}

	protected void resumeCall() {
		final NgnAVSession audioSession = getAudioSession();
		if (audioSession != null) {
			audioSession.setSpeakerMute(false);
			audioSession.setMicrophoneMute(false);
		}
		final NgnAVSession videoSession = getVideoSession();
		if (videoSession != null) {
			if (remoteVideoOn) {
				remoteVideoView = videoSession.startVideoConsumerPreview(0, 0, 0);
				if (remoteVideoView != null) {
					ViewParent parent = remoteVideoView.getParent();
					if (parent != null && parent instanceof ViewGroup) {
						((ViewGroup) parent).removeView(remoteVideoView);
					}
					remoteLayout.addView(remoteVideoView,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					// A new consumer view needs the last known crop again, so the crop is forced.
					if (remoteVideoWidth > 0 && remoteVideoHeight > 0) {
						Message msg = handler.obtainMessage(
								MSG_REFRESH_BUFFER_SIZE, remoteVideoWidth,
								remoteVideoHeight, true);
						msg.sendToTarget();
					}
				}
			}
			if (!localVideoOn) {
				videoSession.pushBlankPacket();
			}
		}
	}

	@Override
	protected void onPause() {
		AppLog.debug(TAG, "onPause()");
		super.onPause();
		// A finishing activity is not marked as paused, so onResume does no call restore.
		if (!isFinishing()) {
			pauseCall();
			paused = true;
		}
	}

	@Override
	protected void onResume() {
		AppLog.debug(TAG, "onResume()");
		// The speakerphone setting is restored before the call resumes.
		if (paused) {
			final NgnAVSession audioSession = getAudioSession();
			if (audioSession != null) {
				audioSession.setSpeakerphoneOn(speakerphoneOn);
			}
			resumeCall();
		}
		paused = false;
		super.onResume();
	}

	/** 启动计时器，监控底层状态。。。。 */
	protected void startStatsTimer() {
		stopVideoInfo();// stop timer if it is already active
		final boolean showVideoDebugInfo = AppState.load().showVideoDebugInfo;
		if (showVideoDebugInfo) {
			videoInfoText = (TextView) findViewById(ResourceIds2
					.getIdId("video_info_text"));
			videoInfoText.setVisibility(View.VISIBLE);
		}
		// Polls once a second and does nothing while paused. The work is posted to the UI thread
		// because it touches views and the handler.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				if (!paused) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final NgnAVSession videoSession = getVideoSession();
							final NgnAVSession audioSession = getAudioSession();
							// Polling happens only while both the audio and the video session are
							// active; a missing QoS object skips the tick.
							if (videoSession != null &&
									videoSession.isActive() &&
									audioSession != null &&
									audioSession.isActive()) {
								final QoS qosVideo = videoSession
										.getQoSVideo();
								final QoS qosAudio = audioSession
										.getQoSAudio();

								if (qosVideo == null || qosAudio == null) {
									return;
								}
								// Exceptions are logged inside the runnable so that one bad tick
								// does not propagate out of the UI-thread runnable.
								try {
									int[] encoderInfo = PelverelMediaCodec
											.getVideoEncoderInfo(qosVideo);
									int[] decoderInfo = PelverelMediaCodec
											.getVideoDecoderInfo(qosVideo);
									if (showVideoDebugInfo) {
										final SipManager client = SipManager
												.getInstance();
										String hostInfo = "";
										// Server host information is shown only in non-release
										// builds.
										if (!AppConfig.release
												&& client != null) {
											hostInfo = String
													.format("Host=%s@%d\n",
															client.getServerHost(),
															client.getServerPort());
										}
										String status = hostInfo
												+ PelverelMediaCodec
														.getRunningInfo(
																encoderInfo,
																decoderInfo,
																qosVideo,
																qosAudio);
										videoInfoText.setText(status);
									}
									long currentTime = SystemClock
											.uptimeMillis();
									if (AppConfig.isReduceLocalResolution() ||
											AppConfig.isReduceRemoteResolution()) {
										// Element 2 of the encoder and decoder info is the
										// difference value that checkQualityDowngrade weighs.
										int encoderDiff = encoderInfo[2];
										int decoderDiff = decoderInfo[2];
										checkQualityDowngrade(currentTime,
												encoderDiff, decoderDiff);
									}
									if (AppConfig.isReduceRemoteResolution()) {

										checkPacketLoss(currentTime, qosVideo);
									}
									int receivedDataCount = (int) qosVideo
											.getVideoDataReceived();
									int videoBandwidthDown = (int) qosVideo
											.getBandwidthDownKbps();
									int audioBandwidthDown = (int) qosAudio
											.getBandwidthDownKbps();

									checkNoData(currentTime, receivedDataCount,
											videoBandwidthDown,
											audioBandwidthDown);

									// When the encoder's size differs from the applied preview
									// size, the preview gets a border, and MSG_REFRESH_SIZE_INFO
									// resizes it and tells the peer.
									if (!localVideoHidden
											&& videoSession
													.isSendingVideo()) {

										int newWidth = encoderInfo[0];
										int newHeight = encoderInfo[1];
										if (screenWidth != newWidth
												|| screenHeight != newHeight) {
											localLayout
													.setBackgroundResource(ResourceIds2
															.getDrawableId("video_border"));
											handler.removeMessages(
													MSG_REFRESH_SIZE_INFO);
											int[] value = { newWidth, newHeight };
											Message msg = handler.obtainMessage(
													MSG_REFRESH_SIZE_INFO, value);
											msg.sendToTarget();
										}
									}
									if (mediaCodecReady && remoteVideoStarted
											&& !remoteVideoHidden) {
										int[] videoSize = ShareState
												.getIdList();
										int decoderWidth = decoderInfo[0];
										int decoderHeight = decoderInfo[1];
										// A new crop is needed when one is pending, when the
										// decoder size changed, or when it disagrees with the size
										// the peer announced. The old pending flag is passed on as
										// force.
										if (resolutionPending
												|| remoteVideoWidth != decoderWidth
												|| remoteVideoHeight != decoderHeight
												|| (videoSize != null && decoderWidth != videoSize[0])
												|| (videoSize != null && decoderHeight != videoSize[1])) {

											boolean old = resolutionPending;
											resolutionPending = false;
											handler.removeMessages(MSG_REFRESH_BUFFER_SIZE);
											Message msg = handler.obtainMessage(
													MSG_REFRESH_BUFFER_SIZE,
													decoderWidth,
													decoderHeight,
													old);
											msg.sendToTarget();
										}
									}

									tmedia_videostatus_t status = qosVideo
											.getVideoStatus();
									switch (status) {
									case tmedia_videostatus_video_ready:
										// 远端摄像头初始化完成。请注意。
										if (!remoteVideoStarted
												|| remoteVideoHidden) {
											if (remoteVideoOn) {

												handler.removeMessages(MSG_HANDLE_VIDEO_ON);
												handler.sendEmptyMessage(MSG_HANDLE_VIDEO_ON);
											}
										}
										break;
									case tmedia_videostatus_video_resume:
										// 远端摄像头恢复。请注意 。
										if (remoteVideoHidden
												&& remoteVideoOn) {
											if (remoteVideoStarted) {

												handler.removeMessages(MSG_HANDLE_VIDEO_ON2);
												handler.sendEmptyMessage(MSG_HANDLE_VIDEO_ON2);
											} else {

												handler.removeMessages(MSG_HANDLE_VIDEO_OFF);
												// A resume before the remote view ever started is
												// handled as a first start.
												handler.sendEmptyMessage(MSG_HANDLE_VIDEO_ON);
											}
										}
										break;
									case tmedia_videostatus_video_pause:
										// 远端摄像头暂停。请注意。
										if (!remoteVideoHidden
												&& !remoteVideoOn) {

											handler.removeMessages(MSG_HANDLE_VIDEO_OFF);
											handler.sendEmptyMessage(MSG_HANDLE_VIDEO_OFF);
										}
										break;
									default:
										break;
									}
								} catch (Exception e) {
									AppLog.debugWithThrowable(TAG, "", e);
								}
							}
						}
					});
				}
			}
		};
		statsTimer = new NgnTimer();
		// The first poll runs after three seconds, then every second.
		statsTimer.schedule(task, 3000, 1000); // every second
	}

	protected void stopVideoInfo() {
		if (statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
		}
		if (videoInfoText != null) {
			videoInfoText.setVisibility(View.GONE);
		}
	}

	/**
	 * Both buttons dismiss the dialog; only the positive button hangs up.
	 */
	private DialogInterface.OnClickListener hangupDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (DialogInterface.BUTTON_POSITIVE == which) {
				if (!hangUpAll())
					finish();
			}
		}
	};

	protected void showHangupDialog() {
		super.dismissDialogs();
		// Existing dialogs are dismissed first, and the new one is kept in the inherited dialog
		// field.
		dialog = new CustomAlertDialog.Builder(this)
				.setTitle(ResourceIds2.getStringId(""))
				.setLayout(ResourceIds2.getLayoutId("os_list_dialog"))
				.setMessage(ResourceIds2.getStringId("confirm_to_hangup"))
				.setPositiveButton(ResourceIds2.getStringId(""), hangupDialogListener)
				.setNegativeButton(ResourceIds2.getStringId("cancel"), hangupDialogListener)
				.show();
	}

	protected boolean hangUpAll() {
		// The timestamp message goes out unless the peer already sent its own hangup. The server
		// report is sent at most once.
		if (!hangupSignalSent) {
			sendTimeStamp();
		}
		if (!hangupReported) {
			sendHangupReport();
		}
		boolean ended = false;
		for (NgnAVSession session : activeSessions) {
			// hangUpCall is evaluated before ||, so every session is hung up even after one has
			// returned true.
			ended = session.hangUpCall() || ended;
		}
		return ended;
	}

	protected void reportCameraFailure() {
		if (AppConfig.isCameraErrorToastEnabled()) {
			ToastUtils.show(ResourceIds2.getStringId("camera_open_failed"));
		}
	}

	/**
	 * Checks at most every 8 seconds whether the local record quality should
	 * be lowered.
	 */
	private void checkQualityDowngrade(long currentTime, int encoderDiff,
			int decoderDiff) {

		// The first tick sets the baseline. Once eight seconds have passed, each tick consults
		// downgradeLocalVideo until it requests a lower quality, which resets both the counter and
		// the baseline.
		if (lastQualityCheck == 0) {
			lastQualityCheck = currentTime;
		}
		if (currentTime - lastQualityCheck > 8000) {

			if (AppConfig.isReduceLocalResolution()
					&& downgradeLocalVideo(encoderDiff)) {
				downgradeCount = 0;
				lastQualityCheck = currentTime;
			}
		}
	}

	private void checkPacketLoss(long currentTime, QoS qosVideo) {
		int count = (int) qosVideo.getVideoDataLost();
		if (lastLossCheck == 0) {
			lastLossCheck = currentTime;
		}
		// More than 10 lost packets must persist for over five seconds before a lower quality is
		// requested. Any tick with 10 or fewer resets the wait. Example: counts of 12, 15 and 11
		// over six seconds request one step down.
		boolean bad = count > 10;
		if (bad) {

			if (currentTime - lastLossCheck > 5 * 1000) {

				AppLog.debug(TAG, "will reduce resolution....");
				reduceResolution(qosVideo);
				lastLossCheck = currentTime;
			}
		} else {
			lastLossCheck = currentTime;
		}
	}

	private void checkNoData(long currentTime, int receivedDataCount,
			int videoBandwidthDown, int audioBandwidthDown) {

		if (lastDataCheck == 0) {
			lastDataCheck = currentTime;
		}
		boolean needCheck = false;
		// When remote video is expected, received video data and both bandwidths must all be zero.
		// Otherwise only silent audio counts as no data.
		if (this.remoteVideoOn) {
			needCheck = receivedDataCount == 0 && videoBandwidthDown == 0
					&& audioBandwidthDown == 0;
		} else {
			needCheck = audioBandwidthDown == 0;
		}
		if (needCheck) {

			// After more than 20 seconds without data, the user is warned and a hangup is posted.
			if (currentTime - lastDataCheck > 20 * 1000) {
				ToastUtils.showWarning("\u5bf9\u65b9\u4f3c\u4e4e\u6389\u7ebf\u4e86\uff0c\u6211\u8be5\u6302\u65ad\u4e86\u3002");
				AppLog.debug(TAG,
						"----------------------------------------------------\n"
								+ "no data received, will hangup call !!!!!!\n"
								+ "----------------------------------------------------");
				handler.sendEmptyMessage(MSG_HANGUP_DIRECTLY);
			}
		} else {
			lastDataCheck = currentTime;
		}
	}

	private void callOutForSwitch(String callNumber) {
		// The current call's audio is stopped while the new session dials. Success or failure
		// comes back as CONNECTED or TERMINATED in onReceive.
		getAudioSession().stopAudio();

		String targetUri = NgnUriUtils.makeValidSipUri(callNumber);
		AppLog.debug(TAG, "callOutForSwitch, callNumber:" + callNumber
				+ ", remoteUri:" + targetUri);
		this.switchSession = SipManager.getInstance().createOutgoingSession(
				NgnMediaType.AudioVideo);
		this.switchSession.setRemotePartyUri(targetUri);
		switchSession.makeCall(targetUri);
		// incRef is balanced in onDestroy, either through activeSessions after a successful switch
		// or through switchSession.
		switchSession.incRef();
	}

	private void sendSwitchToTv(String relativeBox, String countryCode) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The box is sent as relative_qid, together with switch_to_tv true, as server request 168.
		params.put("relative_qid", relativeBox);
		params.put("switch_to_tv", true);
		params.put("country_code", countryCode);
		ServerMessageDispatcher.sendMessage(168, params);
	}

	private boolean hasVideoDisabled() {
		// True when the call flags mark a customer-service contact or a service worker.
		return RecordInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE, callFlags) || isServiceWorker();
	}

	private boolean isServiceWorker() {
		return RecordInfo.hasFlag(ContactFlags.SERVICE_WORKER, callFlags);
	}

	private void sendState(int definitelySuccess, String messageInThumb) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 18);
		params.put("state", definitelySuccess);
		// The optional message is added only when it is non-empty.
		if (!TextUtils.isEmpty(messageInThumb)) {
			params.put("message", messageInThumb);
		}
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	private void sendCameraFailure() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 12);
		params.put("relative_qid", ShareState.relativeQid);
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	private void sendHangupReport() {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("relative_qid", relativeQid);
		ServerMessageDispatcher.sendMessage(6, parameters);
		// Set after sending, so hangUpAll reports at most once.
		hangupReported = true;
	}

	private void sendTimeStamp() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 16);
		params.put("relative_qid", ShareState.relativeQid);
		params.put("time_stamp", timeStamp);
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	private void sendScreenSize() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 17);
		// Sends the current local preview size, which the peer handles as method 17.
		params.put("screen_width", screenWidth);
		params.put("screen_height", screenHeight);
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	private void sendQualityIndex(int index) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 15);
		params.put("relative_qid", ShareState.relativeQid);
		params.put("video_quality_index", index);
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	/**
	 * Counts consecutive checks and, once the limit is reached, asks for a
	 * lower local record quality.
	 * 
	 * @param diff
	 *            difference value reported by the encoder
	 * @return whether a lower record quality was requested
	 */
	private boolean downgradeLocalVideo(int diff) {
		boolean requested = false;
		// By Java precedence this reads (localVideoOn && 0 < diff < 10) || downgradeCount <= 0, so
		// a count of 0 always passes. Example: counts go 0, 1, 2, 3, 4 on qualifying ticks, and
		// the fifth such tick resets the count and asks for one index lower. Index 0 is the floor.
		if (localVideoOn && diff > 0 && diff < 10 || downgradeCount <= 0) {
			if (downgradeCount < MAX_DOWNGRADE_COUNT) {
				downgradeCount++;
			} else {
				AppLog.debug(TAG, "DOWNGRADE LOCAL VIDEO");
				downgradeCount = 0;
				if (recordQualityIndex > 0) {

					handler.removeMessages(MSG_CHECK_TO_CHANGE_RECORD_QUALITY);
					Message message = handler
							.obtainMessage(MSG_CHECK_TO_CHANGE_RECORD_QUALITY);
					message.arg1 = recordQualityIndex - 1;
					handler.sendMessage(message);
					requested = true;
				}
			}
		} else {
			downgradeCount = 0;
		}
		return requested;
	}

	private boolean isForRelative(String relativeQid) {
		// Also true for any qid when the call's flags mark customer service or a service worker.
		return TextUtils.equals(relativeQid, this.relativeQid)
				|| hasVideoDisabled();
	}

	private void cropRemoteVideo(int width, int height, boolean force) {
		// Centre-crops the decoded frame to the view's aspect ratio. Example: a 640x480 frame
		// (ratio 1.333) in a 1080x1920 view (ratio 0.5625) crops a width of 0.5625 * 480 = 270,
		// giving the rectangle (185,0)-(455,480).
		boolean sizeChanged = force || width != remoteVideoWidth
				|| height != remoteVideoHeight;
		if (sizeChanged) {
			remoteVideoWidth = width;
			remoteVideoHeight = height;
			int viewWidth = remoteLayout.getWidth();
			int viewHeight = remoteLayout.getHeight();
			AppLog.debug(TAG, "video size:" + remoteVideoWidth + ""
					+ remoteVideoHeight);
			AppLog.debug(TAG, "view size:" + viewWidth + "" + viewHeight);
			float vr = 1.0f * remoteVideoWidth / remoteVideoHeight;
			float ur = 1.0f * viewWidth / viewHeight;
			int srcLeft;
			int srcTop;
			int srcRight;
			int srcBottom;
			if (vr > ur) {
				int cropWidth = (int) (ur * remoteVideoHeight);
				srcLeft = (remoteVideoWidth - cropWidth) / 2;
				srcTop = 0;
				srcRight = srcLeft + cropWidth;
				srcBottom = remoteVideoHeight;
			} else {
				int cropHeight = (int) (remoteVideoWidth / ur);
				srcLeft = 0;
				srcTop = (remoteVideoHeight - cropHeight) / 2;
				srcRight = remoteVideoWidth;
				srcBottom = cropHeight + srcTop;
			}
			AppLog.debug(TAG, "crop: (" + srcLeft + "," + srcTop + ")-("
					+ srcRight + "," + srcBottom + ")");
			PelverelMediaCodec.getInstance().VideoDecoder_setCrop(srcLeft, srcTop,
					srcRight, srcBottom);
		}
	}

	private void sendLocalVideoState(boolean on) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("message_id", 20);
		// Sent as message_id 20, which the peer handles in dispatch case 20.
		params.put("state", on ? 1 : 0);
		params.put("relative_qid", ShareState.relativeQid);
		ServerMessageDispatcher.sendTextMessage(relativeQid, params);
	}

	private void reduceResolution(QoS qosVideo) {

		// Finds the set matching the decoded height and asks the peer, as message 15, to use the
		// set one below it. Nothing is sent when that set is already index 0.
		int[] decoderInfo = PelverelMediaCodec.getVideoDecoderInfo(qosVideo);
		int index = findQualityIndex(decoderInfo[1]);
		if (index > 0) {
			handler.removeMessages(MSG_REPORT_VIDEO_QUALITY_INDEX);
			Message message = handler
					.obtainMessage(MSG_REPORT_VIDEO_QUALITY_INDEX);
			message.arg1 = index - 1;
			handler.sendMessage(message);
		}
	}
}
