/*
 * Base screen for a video call. initViews sets wake-screen window flags, inflates the call layout,
 * creates a Handler that calls back into handleMessage, marks the app as in a call and registers
 * for SIP invite events and server call-state changes. The hangup button, the back key and, when
 * configured, the Home key post MSG_DISCONNECT, which ends the call and then posts
 * MSG_READY_TO_HANGUP to stop ringing and finish. A CONNECTED event posts MSG_CONNECTED, which
 * saves the call log and opens the summary screen before finishing. onDestroy unregisters the
 * listeners and, unless the summary screen was launched, terminates and releases sessions and
 * restores system state.
 */
package com.pelverel.nvideo.ui.call;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.config.AccountManager;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.MediaPlayerManager;
import com.pelverel.nvideo.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.PelverelMediaCodec;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

/**
 * 视频呼叫界面抽象类
 */
public abstract class NVideoCallActivityAbstract extends AbstractStandardActivity implements
		Handler.Callback, View.OnClickListener, SipMessageListener, ServerManager.CallStateListener {
	/**
	 * permissions a video call needs
	 */
	public static final String[] requiredPermissions = { Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO };
	/**
	 * The four codes are consecutive, 10001 to 10004, and handleMessage switches on them.
	 */
	protected static final int MSG_READY_TO_HANGUP = 10001;
	protected static final int MSG_PLAY_RING = MSG_READY_TO_HANGUP + 1;
	protected static final int MSG_CONNECTED = MSG_PLAY_RING + 1;
	protected static final int MSG_DISCONNECT = MSG_CONNECTED + 1;
	private CallRecordData metrics = new CallRecordData();
	private CallStats callLog = new CallStats();
	/**
	 * Guards finalizeCallLog so the detail row is inserted once per screen, even if endCall runs
	 * more than once.
	 */
	private boolean isLogged = false;
	protected long timeStamp;
	protected int relativeType;
	protected long relativeId;
	protected long avatarLastModifiedTime;
	protected String relativeQid, relativeName;
	protected String fallbackQid;
	protected String countryCode;
	protected NgnAVSession session;
	protected String extraInfo;
	protected boolean videoEnabled = true;
	protected boolean audioEnabled = true;
	protected ViewGroup callButtonContainer;
	/**
	 * Created in initViews; every message post in this class depends on initViews having run
	 * first.
	 */
	protected Handler handler;
	/**
	 * 标志位记录
	 */
	protected int flags;
	/**
	 * UI features control Flag filed
	 */
	protected int uiFeatures;
	/**
	 * set once the next call screen is launched; onDestroy then keeps the session
	 */
	protected boolean isNavigating;
	protected boolean isHangUp;
	protected boolean isAnswered;
	protected View hangupButton, acceptVideoButton, acceptAudioButton;
	/**
	 * Shared by all rings; each playRingtone call replaces its action, so only the latest action
	 * runs when playback pauses.
	 */
	private RingCompletionListener ringCallback = new RingCompletionListener();
	/**
	 * Raw resource names whose ringtones are copied to the cache; any other id plays straight from
	 * the resource.
	 */
	private static final String[] ringKeys = new String[] { "call_he_not_online", "call_he_not_accept",
			"call_he_out_of_service", "call_he_talking", "call_out_ring", "in_call_music", "call_user_busy" };

	protected abstract void updateButtons(View acceptAudioButton, View acceptVideoButton);

	protected abstract void onCallEnded();

	protected abstract void configureIntent(Intent intent);

	/**
	 * 权限申请成功后执行
	 */
	protected abstract void onPermissionGranted();

	/**
	 * 判断是否是多方通话
	 * 
	 * @return true 多方通话
	 */
	protected boolean isRelativeCall() {
		// True when flags hold CUSTOMER_SERVICE or SERVICE_WORKER; launchCallSummary then swaps in
		// fallbackQid.
		return RecordInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE, flags) || isServiceWorker();
	}

	/**
	 * 对方挂机时回调
	 */
	protected abstract void onRemoteHangup(String phrase);

	/**
	 * 挂断指定会话
	 * 
	 * @param session
	 */
	protected void hangUpSession(final NgnAVSession session) {
		// Hangup runs on a new thread, and any exception from the session is swallowed, so the
		// caller gets no failure signal.
		new Thread(new Runnable() {
			public void run() {
				try {
					session.hangUpCall();
					// 手动设置TERMINATED状态
					NgnInviteSession.InviteState state = session.getState();
					// If hangUpCall has not moved the state to TERMINATING or TERMINATED, the
					// state is forced to TERMINATED.
					if (state != NgnInviteSession.InviteState.TERMINATING
							&& state != NgnInviteSession.InviteState.TERMINATED) {
						session.setState(NgnInviteSession.InviteState.TERMINATED);
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	protected boolean acceptIncomingCall() {
		// Returns false when there is no current session.
		return session != null ? session.acceptCall() : false;
	}

	/**
	 * Returns true when there was no session to end, and false after hanging up and releasing one.
	 */
	protected boolean endCall(int callOutState) {
		ServerManager.sendMessage(relativeQid, 43);
		MediaPlayerManager.getInstance().pause();
		MediaPlayerManager.getInstance().stop();

		CallStats callLog = getCallLog();
		callLog.setDirection(4);
		callLog.setCallEndTime(System.currentTimeMillis());
		// The call log is written before the session is released, and finalizeCallLog writes it at
		// most once.
		finalizeCallLog();

		if (session == null) {
			return true;
		} else {
			hangUpSession(session);
			NgnAVSession.releaseSession(session);
			// Clearing the field makes onDestroy skip its per-session release for this session.
			session = null;
			return false;
		}
	}

	/**
	 * 通话统计指标
	 * 
	 * @return
	 */
	protected CallRecordData getCallMetrics() {
		return metrics;
	}

	/**
	 * 播放提示音
	 * 
	 * @param ringtoneId
	 */
	protected void playRing(int ringtoneId) {
		playRingtone(ringtoneId, null, true);
	}

	/**
	 * 播放呼出提示音
	 * 
	 * @param ringtoneId
	 * @param completionAction
	 *            播放完成后执行的动作
	 * @param repeated
	 *            是否重复播放
	 */
	protected final void playRingtone(int ringtoneId, Runnable completionAction, boolean repeated) {
		// A null completionAction clears any action left by an earlier ring.
		ringCallback.setCompletionAction(completionAction);
		MediaPlayerManager.getInstance().pause();
		MediaPlayerManager.getInstance().stop();
		// An id of 0 or less plays nothing and posts MSG_READY_TO_HANGUP, which closes the screen.
		if (ringtoneId > 0) {
			boolean isUsingBluetooth = ActivityStack.getInstance().isUsingBluetooth();

			// 根据不同的ringtoneId获取不同的本地文件
			Uri ringtoneUri = null;
			boolean r = false;
			// Over Bluetooth the cache copy is skipped and the raw resource plays directly.
			if (!isUsingBluetooth) {
				try {
					ringtoneUri = prepareRingtoneUri(this, ringtoneId);
					r = ringtoneUri != null;
					if (r)
						MediaPlayerManager.getInstance().playUri(ringtoneUri, ringCallback, repeated);
				} catch (Exception e) {
					r = false; // 出现异常时也能够正常播放
				}
			}
			// The fallback covers Bluetooth, an id not in ringKeys, and any exception while
			// copying or playing.
			if (!r) {
				MediaPlayerManager.getInstance().playResource(ringtoneId, ringCallback, repeated);
			}
		} else
			handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
	}

	/**
	 * 将铃声资源复制到缓存目录并返回其Uri
	 * 
	 * @param context
	 * @param ringtoneId
	 * @return 铃声文件的Uri，没有对应的铃声时为null
	 * @throws IOException
	 */
	private static Uri prepareRingtoneUri(Context context, int ringtoneId) throws IOException {

		String key = findRingKey(ringtoneId);
		// A null key makes the caller fall back to playing the resource.
		if (TextUtils.isEmpty(key))
			return null;
		File ringFile, f = context.getExternalCacheDir();
		// The external cache is used when available, the internal cache otherwise.
		if (f == null) {
			f = context.getCacheDir();
		}
		f = new File(f, "ring"); // 为了避免文件泛滥，统一放到sub-folder
		f.mkdirs();
		ringFile = new File(f, key + ".mp3");
		// The copy is made once; an existing file is reused as it is, with no check of its
		// content.
		if (!ringFile.exists()) {
			// 复制文件到缓存目录
			InputStream inputStream = context.getResources().openRawResource(ringtoneId);
			FileOutputStream fos = new FileOutputStream(ringFile);
			try {
				byte[] buf = new byte[1024 * 10];
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
			} finally {
				inputStream.close();
				fos.close();
			}
		}
		return Uri.fromFile(ringFile);
	}

	private static String findRingKey(int ringtoneId) {
		String key = null;
		for (String k : ringKeys) {
			// Each call looks up the ids by name, and the first matching name is used.
			if (ringtoneId == ResourceIds.getRawId(k)) {
				key = k;
				break;
			}
		}
		return key;
	}

	private void launchCallSummary() {
		// Set before startActivity so onDestroy keeps the session and in-call state for the
		// summary screen.
		isNavigating = true;
		Intent intent = new Intent();
		configureIntent(intent);
		if (session != null) {
			intent.putExtra("session_id", session.getId());
		}
		if (isRelativeCall() && fallbackQid != null) {
			// This overwrites the field itself, not only the extra sent to the next screen.
			relativeQid = fallbackQid;
		}
		intent.putExtra("relative_qid", relativeQid);
		intent.putExtra("relative_name", relativeName);
		intent.putExtra("flags", flags);
		// 增加时间戳
		intent.putExtra("time_stamp", timeStamp);
		intent.putExtra("ui_features_control", uiFeatures);
		intent.putExtra("country_code", countryCode);
		intent.putExtra("relative_type", relativeType);
		intent.setClass(this, ActivityStack.getInstance().getActivityClass(11));
		startActivity(intent);
	}

	@Override
	public String[] getListeningSipMessages() {
		// Only invite events reach onSipMessageReceived.
		return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT, };
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_READY_TO_HANGUP:
			MediaPlayerManager.getInstance().pause();
			MediaPlayerManager.getInstance().stop();
			// Playback stops before the subclass hook runs, and finish follows it.
			onCallEnded();
			finish();
			return true;

		case MSG_PLAY_RING: {
			// The Runnable travels in obj; a null one is ignored.
			Runnable runnable = (Runnable) msg.obj;
			if (runnable != null) {
				runnable.run();
			}

			return true;
		}

		case MSG_CONNECTED: {
			// 使用最新的通话Id
			long newCallId = CallRecordDao.getOrCreateId(metrics);
			callLog.setRecordId(newCallId);
			callLog.setCallEndTime(System.currentTimeMillis());
			AppConfig.saveCallLog(callLog);
			// 跳转到总结页面
			launchCallSummary();
			handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
			return true;
		}

		case MSG_DISCONNECT: {
			// Removing a queued MSG_READY_TO_HANGUP first means only the one posted below is
			// handled after endCall.
			handler.removeMessages(MSG_READY_TO_HANGUP);
			endCall(0);
			handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
			return true;
		}
		}
		return false;
	}

	@Override
	protected void initViews() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		);

		setContentView(ResourceIds.getLayoutId("os_call_activity"));
		handler = new Handler(this);

		callButtonContainer = (ViewGroup) findViewById(ResourceIds.getViewId("call_button_container"));
		hangupButton = findViewById(ResourceIds.getViewId("hangup_button"));
		hangupButton.setOnClickListener(this);

		acceptVideoButton = findViewById(ResourceIds.getViewId("accept_video_button"));
		acceptAudioButton = findViewById(ResourceIds.getViewId("accept_audio_button"));
		updateButtons(acceptAudioButton, acceptVideoButton);

		// Reset to false in onDestroy only when the screen is not navigating to the summary.
		ActivityStack.getInstance().setInCall(true);
		MediaPlayerManager.getInstance().pauseOtherMusic();
		AppConfig.setOptions((int[]) null);
		SipService.addSipMessageListener(this);
		ServerManager.addCallStateListener(this);

		// 配置媒体编码
		if (AccountConfig.hasForcedFeatures()) {
			PelverelMediaCodec.setForcedFeatures(AccountManager.getForcedFeatures());
		}
	}

	@Override
	public void onClick(View v) {
		// The id is looked up by name because the layout is loaded through ResourceIds.
		if (v.getId() == ResourceIds.getViewId("hangup_button")) {
			handler.sendEmptyMessage(MSG_DISCONNECT);
		}
	}

	@Override
	protected void onDestroy() {
		ServerManager.removeCallStateListener(this);
		SipService.removeSipMessageListener(this);

		// 停止铃声播放
		MediaPlayerManager.getInstance().pause();
		MediaPlayerManager.getInstance().stop();

		// When navigating, the summary screen takes over the session, so none of this cleanup
		// runs.
		if (!isNavigating) {
			ActivityStack.getInstance().setInCall(false);
			MediaPlayerManager.getInstance().resumeOtherMusic();
			if (session != null) {
				NgnInviteSession.InviteState state = session.getState();
				if (state != NgnInviteSession.InviteState.TERMINATING
						&& state != NgnInviteSession.InviteState.TERMINATED) {
					session.setState(NgnInviteSession.InviteState.TERMINATED);
				}
				NgnAVSession.releaseSession(session);
			}
			// All sessions are released after the current one, including any that were switched
			// away from.
			NgnAVSession.releaseAllSessions();
			if (!AppConfig.keepSipService)
				SipService.stopSipService(this);

			SystemUtil.releaseLocks();
		}
		session = null;
		super.onDestroy();
	}

	@Override
	public void onHomeKeyPressed() {
		if (AccountConfig.isHomeKeyHangup()) {
			// Home键按下时挂机
			handler.sendEmptyMessage(MSG_DISCONNECT);
			return;
		}

		super.onHomeKeyPressed();
	}

	/**
	 * 重写默认返回键的方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 posts MSG_DISCONNECT once for a held back key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			handler.sendEmptyMessage(MSG_DISCONNECT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The superclass is called only on API 23 and later; the handling below runs on every
		// version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// 授权申请回调
		if (requestCode == 100 && DeviceUtil.allGranted(grantResults)) {
			// 权限申请成功，执行后续操作
			onPermissionGranted();
		} else {
			// 提示申请权限被拒绝
			if (permissions.length > 0) {
				// 仍可再次申请权限时不提示
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
				} else {
					// 拒绝了权限申请，提示需要权限的理由
					String details = null;
					// The dialog appears only when no rationale would be shown and the first
					// permission was denied. Example: permissions CAMERA and RECORD_AUDIO with
					// results 0 and -1 return without a dialog, because only the first entry is
					// checked and it was granted.
					if (Manifest.permission.RECORD_AUDIO.equals(permissions[0]) && grantResults[0] != 0) {
						// 音频权限被拒绝提示
						details = "lack_audio_permissions";
					} else if (Manifest.permission.CAMERA.equals(permissions[0]) && grantResults[0] != 0) {
						// 视频权限被拒绝提示
						details = "lack_video_permissions";
					} else {
						return;
					}
					new CustomDialog.AlertDialogBuilder(this).setTitle(ResourceIds.getStringId("tip"))
							.setMessage((CharSequence) details)
							.setNegativeButton(ResourceIds.getStringId("close"), settingsClickListener)
							.setPositiveButton(ResourceIds.getStringId("to_notification_setting"), settingsClickListener)
							.show();
				}
			}
		}
	}

	private DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Only the positive button opens this package's settings page, in a new task.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// 设置权限动作
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// 将应用权限跟intent绑定
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}
		}
	};

	@Override
	public void onSipMessageReceived(String action, NgnEventArgs args) {
		Logger.debug("NVideoCallActivityAbstract",
				"onSipMessageReceived, action is:" + action);
		if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action))
			return;
		NgnInviteEventArgs inviteArgs = (NgnInviteEventArgs) args;
		// 事件参数可能为空
		if (inviteArgs == null) {
			// A null argument object is ignored.
			return;
		}
		NgnInviteEventTypes type = inviteArgs.getEventType();
		long sessionId = inviteArgs.getSessionId();
		String phrase = inviteArgs.getPhrase();
		Logger.debug("NVideoCallActivityAbstract",
				"eventType is:" + type);
		Logger.debug("NVideoCallActivityAbstract",
				"sessionId is:" + sessionId);
		Logger.debug("NVideoCallActivityAbstract",
				"phrase is:" + phrase);
		Logger.debug("NVideoCallActivityAbstract", "curr session="
				+ ((session != null) ? session.getId() : -1) + " ? "
				+ sessionId);

		switch (type) {
		case INCOMING: {
			// A same-id INCOMING event, or one with no current session, cancels the pending hangup
			// but leaves the session unchanged.
			handler.removeMessages(MSG_READY_TO_HANGUP);
			// 切换到新的会话并挂断之前的会话
			if (session != null && session.getId() != sessionId) {
				synchronized (session) {
					NgnAVSession previousSession = session;
					session = NgnAVSession.getSession(sessionId);
					hangUpSession(previousSession);
				}
			}
			break;
		}

		case TERMINATED: {
			// TERMINATED events for other session ids are ignored.
			if (session != null && session.getId() == sessionId) {
				onRemoteHangup(phrase);
			}
			break;
		}

		case CONNECTED: {
			// CONNECTED is acted on for any session id, not only the current one.
			handler.sendEmptyMessage(MSG_CONNECTED);
			break;
		}
		}
	}

	protected CallStats getCallLog() {
		return callLog;
	}

	protected void finalizeCallLog() {
		// Only the first call writes; later calls return at once.
		if (isLogged)
			return;
		isLogged = true;
		// Metrics and the call log share one record id, and the id of the inserted detail row is
		// stored back on the log.
		long newCallId = CallRecordDao.getOrCreateId(metrics);
		metrics.setRecordId(newCallId);
		callLog.setRecordId(newCallId);
		long id = CallRecordDetailDao.insertDetail(callLog);
		callLog.setDetailId(id);
	}

	private boolean isServiceWorker() {
		return RecordInfo.hasFlag(ContactFlags.SERVICE_WORKER, flags);
	}

	/**
	 * Runs the current action whenever the player reports a pause.
	 */
	private static class RingCompletionListener implements MediaPlayerManager.PlayStopListener {
		private Runnable completionAction;

		@Override
		public void onPlaybackPaused(MediaPlayer player) {
			if (completionAction != null)
				completionAction.run();
		}

		public void setCompletionAction(Runnable completionAction) {
			this.completionAction = completionAction;
		}
	}
}
