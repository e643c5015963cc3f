/*
 * Base for the ringing call screens. It sets up the screen, plays the ring and vibration through
 * CallRingPlayer and records each call. connectToServer starts the AnyChat connection, and
 * OnAnyChatConnectMessage enters the room on success; the AnyChat user callbacks then keep
 * dwRelativeNum up to date. After callResponse accepts a successful reply, mHandler checks on each
 * count change whether to start the video activity, which happens once at least two users are
 * present, and it closes the screen if that takes more than 20 s. Subclasses supply the accept
 * buttons, the caller info and the reactions to hangup and refusal, and closeRequestArea is the
 * shared exit that finishes the screen.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.CallRingPlayer;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
abstract class CallActivityAbstract extends AbstractStandardActivity implements
		AnyChatBaseEvent {
	private static final String TAG = "CallActivityAbstract";
	
	/**
	 * Message code whose obj is the Runnable given to startTiming; at most one is pending, because
	 * startTiming removes the previous one first.
	 */
	private static final int MESSAGE_TIME_OUT = 1;

	/**
	 * Posted by videoActivityCommand and handled by videoActivityAction, which returns early until
	 * all of its conditions hold.
	 */
	private static final int MESSAGE_START_VIDEO_ACTIVITY = 2;

	/**
	 * Sent by waitingForAllEnterroom; it fires after DELAY_TIME unless videoActivityAction or
	 * onDestroy removes it first.
	 */
	private static final int MESSAGE_WAITING_OTHER_ENTER_ROOM = 3;

	/**
	 * 20,000 ms allowed for both parties to enter the room before the screen is closed.
	 */
	private static final int DELAY_TIME = 20 * 1000;

	/**
	 * Lowest dwRelativeNum at which videoActivityAction goes on to start the video activity.
	 */
	private static final int CALL_VIDEO_COUNT = 2;

	/**
	 * Set by a successful callResponse and cleared by callHangup and refuseCallMyself; while true,
	 * closeRequestArea skips SystemKit.release, the menu return and the add-contact prompt.
	 */
	protected boolean toVideoActivity;

	/**
	 * Once true, onDestroy leaves the SDK running and skips callChanged(false), so the video
	 * activity keeps the session.
	 */
	protected boolean videoActivityStarted;

	/**
	 * Only its last character is read: a value ending in "1" makes audio_call false, and null or
	 * any other ending makes it true.
	 */
	private String callType;

	/**
	 * Inserted into the call record table by insertCallRecordDetail or by videoActivityAction.
	 */
	private CallRecord callRecord = new CallRecord();

	/**
	 * Registered with AppRunningInfo in initViews; its state and end time are set here before it
	 * is stored.
	 */
	private CallRecordDetail callRecordDetail = new CallRecordDetail();

	/**
	 * Guards insertCallRecordDetail so the record and its detail are written at most once through
	 * that method.
	 */
	private boolean hasInsertCallRecordDetail = false;

	/**
	 * Codec library name from the server data, passed to the SDK init and then forwarded to the
	 * video activity.
	 */
	private String mHardwareCodecLib;

	/**
	 * Set by subclasses; getRelativeQid, getRelativeName, setCallInfo, videoActivityAction and
	 * canAddToRelativeBook dereference it, so it must be set before any of them runs.
	 */
	private RelativeInfo mRelative;

	private String mRelativeQidForDisplay;

	private String relativeQidForCall;

	private String relativeQidForSwitch;

	/**
	 * Successful response kept for videoActivityAction, which sends it to the video activity as
	 * video_data.
	 */
	private ServerMessage mCallMessage;

	/**
	 * Set when the user refuses; canAddToRelativeBook then suppresses the add-contact prompt.
	 */
	protected boolean callRefusedMyself = false;

	private boolean isAudioResponse;

	private boolean isToCall;

	private String qid;

	private String nickName;

	private CallRingPlayer localMusicPlayer;

	/**
	 * One listener shared by all one-shot plays; each play call replaces its callback.
	 */
	private CompletionListener completionListener = new CompletionListener();

	/**
	 * Created without a Looper during field initialisation, so it handles messages on the
	 * activity's main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Runs the Runnable passed to startTiming, if there is one.
			case MESSAGE_TIME_OUT: {
				Runnable callback = (Runnable) msg.obj;
				if (callback != null) {
					callback.run();
				}// end if
			}
				break;
			case MESSAGE_START_VIDEO_ACTIVITY:
				videoActivityAction();
				break;
			case MESSAGE_WAITING_OTHER_ENTER_ROOM:
				// 等待超时，关闭呼叫界面
				closeRequestArea();
				finish();
				break;
			default:
				break;
			}// end switch
		}
	};

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		// Without an intent the screen closes before any setup is done.
		if (intent == null) {
			finish();
			return;
		}// end if

		// Keeps the screen on for as long as the call screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 通知有呼叫操作发生
		NVideoApp.getInstance().callChanged(true);
		SystemKit.unLock(this);

		setContentView(ResourceManager.getLayout("os_call_activity"));
		if (ConfigOfApplication.isTerminalPhone()) {
			AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audiomanage.setSpeakerphoneOn(true);
		}
		// 暂停其他的音乐播放
		CallRingPlayer.getInstance().pauseOtherMusic();
		// 改变声音的播放方向
		NVideoApp.getTerminal().changeAudioDirection();
		localMusicPlayer = CallRingPlayer.getInstance();
		
		AppRunningInfo.setCallRecordDetail(callRecordDetail);
		// Advances the running table id; connectToServer overwrites it later when the server sends
		// table_id.
		ConfigOfRunning.load().mTableId++;

		// The returned dialog is stored in the inherited dialog field.
		dialog = UiKit.showOpenVip(this,ResourceManager.getString("vip_to_open"), null, null);

		// Subclasses fill in the call info here; the avatar code below runs only if mRelative was
		// set.
		initCallInfoAndInterface();

		View overButton = findViewById(ResourceManager.getId("hangup_button"));
		overButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refuseCallMyself();
			}
		});

		View acceptVideoButton = findViewById(ResourceManager
				.getId("accept_video_button"));
		View acceptAudioButton = findViewById(ResourceManager
				.getId("accept_audio_button"));
		setupAcceptButton(acceptVideoButton, acceptAudioButton);

		//显示请求头像
		if (mRelative != null) {
			ImageView termialTypeView = (ImageView) findViewById(ResourceManager
					.getId("terminal_type"));
			ImageView requestPhotoView = (ImageView) findViewById(ResourceManager
					.getId("requestPhoto"));
			// Negative flags are clamped to 0 before the avatar is chosen.
			AvatarManager.setAvaterOfSomebody(requestPhotoView, termialTypeView,
					mRelative.getRelativeQid(),
					mRelative.getFlags() < 0 ? 0 : mRelative.getFlags());
		}
	}

	/**
	 * 设置接受按钮
	 * @param acceptVideoButton
	 * @param acceptAudioButton
	 */
	protected abstract void setupAcceptButton(View acceptVideoButton,
			View acceptAudioButton);

	protected abstract void initCallInfoAndInterface();

	/** 设置文本内容 * */
	protected void setTextViewContent(int id, String text) {
		View view = findViewById(id);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text);
		}// end if
	}

	/** 设置背景图片 */
	protected void setViewBackground(int id, int resourceID) {
		View view = findViewById(id);
		if (view != null) {
			view.setBackgroundResource(resourceID);
		}// end if
	}

	/** 显示呼叫区域 */
	protected void showRequestArea(String callAccount, String callName,
			String statusInfo, Integer flag) {
		// Falls back to a formatted number when there is no name or the name equals the account;
		// e.g. callName "1001" with callAccount "1001" shows ToolKit.getPhoneNumber("1001", flag).
		if(callName == null || (callName!=null && callAccount != null && callAccount.equals(callName))) {
			callName = ToolKit.getPhoneNumber(callAccount, flag);
		}//end if
		setTextViewContent(ResourceManager.getId("callName"), callName);
		setTextViewContent(ResourceManager.getId("callStatusText"), statusInfo);
	}

	protected void startTiming(long delay, final Runnable runnable) {
		// Removing any pending timeout first means a new call replaces the earlier Runnable
		// instead of adding a second one.
		mHandler.removeMessages(MESSAGE_TIME_OUT);
		Message msg = mHandler.obtainMessage(MESSAGE_TIME_OUT, runnable);
		mHandler.sendMessageDelayed(msg, delay);
	}

	protected void stopTiming() {
		mHandler.removeMessages(MESSAGE_TIME_OUT);
	}

	protected void insertCallRecordDetail() {
		if (!hasInsertCallRecordDetail) {
			hasInsertCallRecordDetail = true;
			// 将通话记录插入记录表
			long callRecordId = TableCallRecord.insertCallRecord(callRecord);
			// 将通话记录详情插入详情表
			callRecordDetail.setCallRecordId(callRecordId);
			// The end time is stamped when the record is written, not when the call ends.
			callRecordDetail.setEndCallTime(System.currentTimeMillis());
			TableCallRecordDetail.insertCallRecordDetail(callRecordDetail);
		}// end if
	}

	/***
	 * connect to anychat
	 * @param messageBean
	 */
	protected void connectToServer(ServerMessage messageBean) {
		Map<String, Object> map = messageBean.getData();
		mHardwareCodecLib = (String) map.get("media_codec_lib_name");
		// The SDK must be initialised before getInstance is used to connect; a successful connect
		// then leads to enterRoom in OnAnyChatConnectMessage.
		NVideoAnyChatSDK.init(this, mHardwareCodecLib, NVideoApp.getInstance().getAudioSetting());
		// 连接
		NVideoAnyChatSDK
				.getInstance()
				.connectAnychatServer(map);
		// A server-supplied table_id replaces the locally incremented value; parseInt throws if it
		// is not numeric.
		Object table_id_obj = messageBean.get("table_id");
		if (table_id_obj != null) {
			ConfigOfRunning.load().mTableId = Integer.parseInt(table_id_obj
					.toString());
		}// end if
	}

	/**
	 * 接受到被叫的响应
	 * @param messageBean
	 * @param isAudioResponse
	 */
	protected void callResponse(ServerMessage messageBean,
			boolean isAudioResponse, String qid, String nickName,
			boolean isToCall, String relativeQidForCall,
			String relativeQidForSwitch) {
		/* 对响应成功的处理 */
		if (messageBean.getState() == 1) {
			// Kept for videoActivityAction, which may run later when a room-count callback
			// arrives.
			mCallMessage = messageBean;
			this.isAudioResponse = isAudioResponse;
			this.relativeQidForSwitch = relativeQidForSwitch;
			this.relativeQidForCall = relativeQidForCall;
			this.isToCall = isToCall;
			this.nickName = nickName;
			this.qid = qid;

			if (!toVideoActivity) {
				toVideoActivity = true;
			}// end if
			// Stops the timeout, vibration and ring before waiting for the room.
			callAnswerRelease();
			// Starts the 20 s guard that closes the screen if the video never starts.
			waitingForAllEnterroom();
			
			// Tries at once; this only goes ahead if the room count has already reached two.
			videoActivityCommand();
		}// end if
			// 对响应不成功的处理
		else {
			CallRingPlayer.getInstance().resumeOtherMusic();
			if (isToCall) {
				// Only outgoing calls write a record when the response fails.
				insertCallRecordDetail();
			}// end if
			ToastKit.showToast4Debug(ResourceManager.getString("refuse_msg"));
			closeRequestArea();
		}// end if
	}

	public Handler getHandler() {
		return mHandler;
	}

	// 等待双方进入房间的时间定为20s，超时则关闭呼叫界面
	void waitingForAllEnterroom() {
		if (mHandler == null) {
			return;
		}// end if
		// A pending wait is not restarted, so repeated responses keep the first 20 s deadline.
		if (!mHandler.hasMessages(MESSAGE_WAITING_OTHER_ENTER_ROOM)) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_WAITING_OTHER_ENTER_ROOM,
					DELAY_TIME);
		}// end if
	}

	private void videoActivityAction() {
		// Returns unless a successful response arrived, the SDK exists and the room has enough
		// users; e.g. a count of 1 returns, and a later enter event that raises it to 2 passes.
		if (!toVideoActivity || NVideoAnyChatSDK.getInstance() == null
				|| dwRelativeNum < CALL_VIDEO_COUNT) {
			return;
		}// end if
		// Both parties are present, so the 20 s close timer is cancelled.
		mHandler.removeMessages(MESSAGE_WAITING_OTHER_ENTER_ROOM);
		// 将通话记录插入记录表
		callRecordDetail
				.setState(isToCall ? 3 : 1);
		// Stores the call record and links the detail to the new id; the detail itself is not
		// inserted here.
		long callRecordId = TableCallRecord.insertCallRecord(callRecord);
		callRecordDetail.setCallRecordId(callRecordId);
		callRecordDetail.setEndCallTime(System.currentTimeMillis());
		Bundle bundle = new Bundle();
		bundle.putSerializable("video_data", mCallMessage);
		// For example, "x1" gives false, while null or "x0" gives true.
		bundle.putBoolean("audio_call",
				callType == null || !callType.endsWith("1"));
		bundle.putBoolean("response_call", isAudioResponse);
		bundle.putBoolean("is_call_outgoing", isToCall);
		bundle.putString("relative_qid_for_call", relativeQidForCall);
		bundle.putString("relative_qid_for_switch", relativeQidForSwitch);
		bundle.putString("relative_qid", qid);
		bundle.putString("relative_name", nickName);
		// Throws if mRelative was never set.
		bundle.putInt("flags", mRelative.getFlags());
		bundle.putString("hardware_codec_lib", mHardwareCodecLib);
		Intent intent = new Intent();
		// Needed for the new activity to start as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		intent.setClass(this,
				NVideoApp.getInstance().getClassByIndex(SystemConstants.CLASS_OF_VIDEO_ACTIVITY));
		startActivity(intent);
		// Set before closing so that onDestroy and closeRequestArea keep the session for the video
		// screen.
		videoActivityStarted = true;
		closeRequestArea();
		finish();
	}

	/**
	 * 接入房间用户超过两个的时候跳转视频通话
	 */
	private void videoActivityCommand() {
		// Removing a queued check first merges a burst of triggers into one pending check.
		mHandler.removeMessages(MESSAGE_START_VIDEO_ACTIVITY);
		mHandler.sendEmptyMessage(MESSAGE_START_VIDEO_ACTIVITY);
	}

	/**
	 * Room user count, set from the online-user callback and changed by one on each enter or leave
	 * event.
	 */
	private int dwRelativeNum = 0;

	public int getDwRelativeNum() {
		return dwRelativeNum;
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
		Log.d(TAG,"OnAnyChatOnlineUserMessage");
		// Each change in the count queues a new video-start check.
		this.dwRelativeNum = dwUserNum;
		videoActivityCommand();
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
		Log.d(TAG,"OnAnyChatUserAtRoomMessage");
		// Goes up by one on enter and down by one on leave, then queues the check again.
		dwRelativeNum = bEnter ? ++dwRelativeNum : --dwRelativeNum;
		videoActivityCommand();
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		Log.d(TAG,"OnAnyChatLinkCloseMessage");
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		Log.d(TAG,"OnAnyChatConnectMessage()" + " " + bSuccess);
		if (bSuccess) {
			// Entering the room is what brings the user-count callbacks that drive the video
			// start.
			NVideoAnyChatSDK.getInstance().enterRoom();
		}// end if
	}

	@Override
	public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {
		Log.d(TAG,"OnAnyChatLoginMessage");
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		Log.d(TAG,"OnAnyChatEnterRoomMessage");
	}

	@Override
	public int[][] getMethodCodes() {
		return new int[][] {
				new int[] { 3, 0, 0 },
				new int[] { 4, 0, 0 },
				new int[] { 90, 0, 0 },
				new int[] { 6, 0, 0 },
				new int[] { 14, 0, 0 },
				new int[] { 28, 0, 0 },
				new int[] { 12, 1, 1 } };
	}

	@Override
	public void onServerMessage(int callType, ServerMessage messageBean) {
		
	}

	/****
	 * 通话被挂断
	 */
	protected void callHangup() {
		CallRingPlayer.getInstance().resumeOtherMusic();
		// Marks the detail with state 0 before the once-only insert; clearing toVideoActivity then
		// lets closeRequestArea release the system and maybe prompt to add a contact.
		callRecordDetail.setState(0);
		insertCallRecordDetail();
		toVideoActivity = false;
		closeRequestArea();
		onCallHangup();
	}

	/**
	 * 发送挂断的信息
	 */
	protected void sendHangupMessage() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Relies on mRelative being set.
		params.put("relative_qid", getRelativeQid());
		params.put("relative_name", getRelativeName());
		ServerMessageDispatcher.sendMessage(6, params);
	}

	protected void refuseCallMyself() {
		// The flags are set before onCallRefused and closeRequestArea, so closing skips both the
		// contact prompt and the video path.
		callRefusedMyself = true;
		toVideoActivity = false;
		CallRingPlayer.getInstance().resumeOtherMusic();

		callRecordDetail.setEndCallTime(System.currentTimeMillis());
		stopTiming();
		onCallRefused();
		closeRequestArea();
	}

	protected abstract void onCallHangup();

	/** 被主动拒绝 */
	protected abstract void onCallRefused();

	protected void setCallInfo(String callAccount, String callName) {
		// Throws if mRelative is null; a null name keeps the existing name.
		this.mRelative.setRelativeQid(callAccount);
		if (callName != null) {
			this.mRelative.setRelativeName(callName);
		}// end if
	}

	protected String getRelativeQid() {
		return mRelative.getRelativeQid();
	}

	protected String getRelativeName() {
		return mRelative.getRelativeName();
	}

	protected CallRecord getCallRecord() {
		return callRecord;
	}

	protected CallRecordDetail getCallRecordDetail() {
		return callRecordDetail;
	}

	protected String getCallType() {
		return callType;
	}

	protected void setCallType(String callType) {
		this.callType = callType;
	}

	protected RelativeInfo getRelativeInfo() {
		return mRelative;
	}

	/**
	 * 设置来电话人的信息
	 * @param relativeInfo
	 */
	protected void setRelativeInfo(RelativeInfo relativeInfo) {
		this.mRelative = relativeInfo;
	}

	protected String getRelativeQidForDisplay() {
		return mRelativeQidForDisplay;
	}

	protected void setRelativeQidForDisplay(String mRelativeQidForDisplay) {
		this.mRelativeQidForDisplay = mRelativeQidForDisplay;
	}

	// /////////////////////////////////////////本地资源播放控制///////////////////////////////////////////
	/** 振动开始 */
	protected void vibratorStart() {
		// No vibration on TV terminals.
		if (!ConfigOfApplication.isTv()) {
			localMusicPlayer.startVibrator();
		}// end if
	}

	/** 振动停止 */
	protected void vibratorStop() {
		if (!ConfigOfApplication.isTv()) {
			localMusicPlayer.pauseVibrator();
		}// end if
	}

	protected boolean playMusicOnce(int resourceId, Runnable runnable) {
		// The shared listener runs this runnable when playback completes; any later play call
		// replaces it.
		completionListener.setCompleteCallback(runnable);
		return localMusicPlayer.play(resourceId, completionListener, false);
	}

	protected boolean playMusicLoop(int resourceId) {
		// Looping playback clears any one-shot callback that was still pending.
		completionListener.setCompleteCallback(null);
		return localMusicPlayer.play(resourceId, null, true);
	}

	/**
	 * 播放一次
	 * @param path
	 *            本地文件路径
	 * @param runnable
	 *            回调接口
	 */
	protected boolean playMusicOnce(String path, Runnable runnable) {
		completionListener.setCompleteCallback(runnable);
		return localMusicPlayer.play(path, completionListener, false);
	}

	/** 循环播放 */
	protected boolean playMusicLoop(String path) {
		completionListener.setCompleteCallback(null);
		return localMusicPlayer.play(path, null, true);
	}

	/** 播放呼入资源 */
	protected void playCallInMusic() {
		playMusicLoop(ResourceManager.getRaw("in_call_music"));
	}

	/** 停止播放 */
	protected void pauseMusic() {
		localMusicPlayer.pause();
	}

	/** 播放呼出资源 */
	protected void playCallOutMusic() {
		playMusicLoop(ResourceManager.getRaw("call_out_ring"));
	}

	/** 播放完成后的回调 */
	class CompletionListener implements CallRingPlayer.OnCompletionListener {
		private Runnable completeCallback;

		public void setCompleteCallback(Runnable runnable) {
			this.completeCallback = runnable;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (completeCallback != null) {
				completeCallback.run();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onPause() {
		super.onPause();
		// Terminal type 1 closes the screen as soon as it is paused; otherwise, unless it is
		// finishing, a notification naming this class is posted, and onResume cancels it.
		if (1 == ConfigOfApplication.getTerminalType()) {
			finish();
		}//end if
		else if (!isFinishing()) {
			Resources resources = getResources();
			String appName = resources.getString(ResourceManager
					.getString("app_name"));
			String infoName = resources.getString(ResourceManager
					.getString("calling"));
			UiKit.addNotification(this.getClass(), appName, infoName, null);
		}// end if
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiKit.cancelNotification();
	}

	@Override
	protected void onDestroy() {
		NVideoAnyChatSDK anyChatSDK = NVideoAnyChatSDK.getInstance();
		// Only subclasses that opt in through needSendHangUp send the hang-up and leave the room.
		if (needSendHangUp() && anyChatSDK != null) {
			anyChatSDK.sendTransBufferOfHangUp();
			anyChatSDK.setAborted(true);
			anyChatSDK.leaveRoomAndLogoutAction();
		}// end if

		// When no video activity took over, the call ends here: the app call flag is cleared and
		// the SDK is released.
		if (!videoActivityStarted) {
			NVideoApp.getInstance().callChanged(false);
			UiKit.checkUpdate();
			if (anyChatSDK != null) {
				anyChatSDK.releaseDirectly();
			}//end if
		}//end if

		// Keeps the 20 s close message from firing after destruction.
		mHandler.removeMessages(MESSAGE_WAITING_OTHER_ENTER_ROOM);
		callAnswerRelease();
		onSubDestroy(videoActivityStarted);
		super.onDestroy();
	}

	/**
	 * 是否有子类需要发送挂断信息
	 * @return
	 */
	protected boolean needSendHangUp() {
		// By default no hang-up is sent on destroy.
		return false;
	}

	protected void onSubDestroy(boolean videoActivityStarted) {
	}

	/** 返回键拒绝呼叫 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Only the first press refuses the call; repeated key events go to the default
			// handling.
			if (event.getRepeatCount() == 0) {
				refuseCallMyself();
				result = true;
			}// end if
		}
			break;
		}// end switch
		if (!result) {
			result = super.onKeyDown(keyCode, event);
		}// end if
		return result;
	}

	/**
	 * Called from callResponse, closeRequestArea and onDestroy, so it can run more than once for
	 * one screen.
	 */
	private void callAnswerRelease() {
		stopTiming();
		vibratorStop();
		pauseMusic();
		CallRingPlayer.getInstance().releaseMediaPlayer();
		CallRingPlayer.getInstance().resumeOtherMusic();
	}

	/**
	 * 关闭呼叫界面
	 */
	protected void closeRequestArea() {
		callAnswerRelease();
		
		// When the call is moving to video, the system state is left in place for it.
		if (!toVideoActivity) {
			SystemKit.release();
		}//end if
		
		// Returns to the main menu when AppRunningInfo asks for it, passing menu_info only when it
		// is non-empty.
		if (!toVideoActivity && AppRunningInfo.getToTabHost()) {
			List<HashMap<String, Object>> menuInfo = AppRunningInfo.menuInfo;
			Intent menuIntent = new Intent();
			Bundle menubundle = new Bundle();
			if (menuInfo != null && !menuInfo.isEmpty()) {
				menubundle.putSerializable("menu_info",(Serializable) menuInfo);
			}// end if
			menuIntent.putExtras(menubundle);
			openActivityWithExtras(
					NVideoApp.getInstance()
						.getClassByIndex(SystemConstants.CLASS_OF_MENU_MAIN), menubundle);
		}// end if

		// 可以加入联系人时，提示添加到联系人
		if (canAddToRelativeBook()) {
			// 本地联系人不记录
		int activityCount = NVideoApp.getInstance().getActivityCount();
		Log.d(TAG,"before relative, activityCount is:"+activityCount);
		// The add-contact screen opens only when the app reports more than one running activity.
		if(activityCount >1) {
			Bundle bundle = new Bundle();
			bundle.putString("relative_qid", mRelativeQidForDisplay);
			bundle.putString("relative_name", getRelativeName());
			bundle.putInt("flags", getRelativeInfo().getFlags());
			openActivityWithExtras(AddToRelativeBookActivity.class, bundle);
		}
			// The screen finishes on both branches; the branches differ only in the contact
			// prompt.
			finish();
		}// end if
		else {
			finish();
		}// end else
	}

	protected boolean canAddToRelativeBook() {
		// Prompts only after a call that was neither refused by the user nor handed to video, and
		// only for numbers that AddToRelativeBook does not ignore.
		return !callRefusedMyself && !toVideoActivity
				&& !AddToRelativeBook.ignoreRelativeLocal(mRelativeQidForDisplay,
						mRelative.getFlags());
	}
}
