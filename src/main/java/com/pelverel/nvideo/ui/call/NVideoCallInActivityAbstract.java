/*
 * Runs the incoming-call screen. initViews reads the caller data from the launching intent and
 * attaches the invite session. Once permissions are granted, onPermissionGranted starts the ring
 * tone. It then either goes on at once or asks the server for caller details with request 175,
 * falling back to a 2-second timer. Handler message 30002 stores the server reply. Message 30001
 * fills in the caller summary, the controls and the call log, and may schedule an automatic answer
 * through 30003. An answer tap notifies the relative and accepts the call, and onDestroy releases
 * the session reference taken in 30001.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.StringUtil;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

public abstract class NVideoCallInActivityAbstract extends
		NVideoCallActivityAbstract {
	private String remoteNumber;

	private String numberAttribution;

	/**
	 * answerPressed and callEnded together make every answer tap after the first, or after
	 * endCall, do nothing.
	 */
	private boolean answerPressed;
	private boolean callEnded;
	/**
	 * True once caller details are known, whether from the intent, the 175 reply or the fallback
	 * timer; later replies are then ignored.
	 */
	private boolean callInfoReady;

	private boolean switchToTv;

	private boolean autoAnswer;

	/**
	 * Set only after incRef in message 30001, so onDestroy calls decRef at most once and only when
	 * a reference was taken.
	 */
	private boolean sessionRefHeld;

	protected abstract void setupCallControls(ViewGroup hangupGroup,
			View hangupButton, View answerVideoButton, View answerAudioButton);

	/**
	 * Sends the same payload under codes 11 and 41; video_answer is 1 for a video answer and 0 for
	 * audio.
	 */
	private void sendAnswerMessages(boolean answerVideo) {
		HashMap<String, Object> answerMessage = new HashMap<String, Object>();
		answerMessage.put("video_answer", (answerVideo ? 1 : 0));
		answerMessage.put("time_stamp", timeStamp);
		ServerManager.sendToRelative(relativeQid, 11, answerMessage);
		ServerManager.sendToRelative(relativeQid, 41, answerMessage);
	}

	@Override
	protected void onRemoteHangup(String reason) {
		// isAnswered becomes true only for the exact reason "Call Cancelled".
		isAnswered = ("Call Cancelled".equals(reason));
		// The end time and direction 0 are written only if the local side has not already hung up
		// through endCall.
		if (!isHangUp) {
			CallStats cl = getCallLog();
			cl.setDirection(0);
			cl.setCallEndTime(System.currentTimeMillis());
			finalizeCallLog();
		}
		handler.sendEmptyMessageDelayed(MSG_READY_TO_HANGUP, 1000);
	}

	@Override
	protected boolean endCall(int busyHere) {
		// The busyHere argument is ignored and 4 is always passed up; callEnded makes later answer
		// taps return early.
		callEnded = true;
		isHangUp = true;
		return super.endCall(4);
	}

	@Override
	public boolean onMqttMessageReceived(int msg, Map<String, Object> data) {
		switch (msg) {
		case 43:
			handler.sendEmptyMessage(10004);
			break;
		}
		// Returns true for every message, not only 43.
		return true;
	}

	@Override
	protected void updateButtons(View hangupButton, View otherButton) {
		hangupButton.setOnClickListener(this);
		otherButton.setOnClickListener(this);
		// Both buttons start hidden; the layout subclasses build in setupCallControls decides what
		// is shown.
		otherButton.setVisibility(View.GONE);
		hangupButton.setVisibility(View.GONE);
	}

	@Override
	protected void onPermissionGranted() {
		// Without a session there is nothing to answer, so the screen closes.
		if (session == null) {
			finish();
			return;
		}

		// Caller data came with the intent, so the call proceeds immediately without a server
		// query.
		if (callInfoReady) {
			handler.sendEmptyMessage(30001);
		} else {
			String qid = session.getRemotePartyDisplayName();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("sip_account", qid);
			ServerManager.sendRequest(175, map);
			// Go on with the call-in after 2 sec. unless the reply to 175 arrives first.
			handler.sendEmptyMessageDelayed(30001, 2000);
		}
		playRing(ResourceIds.getRawId("in_call_music"));
	}

	@Override
	protected void onCallEnded() {
	}

	@Override
	public int[][] getListeningServerMessages() {
		// Adding 175 to the listened set is what routes the caller-info reply into
		// onServerMessageReceived.
		int[][] msgs = { { 175, 0, 0 } };
		return concatRows(super.getListeningServerMessages(), msgs);
	}

	@Override
	public void onServerMessageReceived(int key, ServerMessage msg) {
		switch (key) {
		case 175: {
			if (msg.getResult() == 1) {
				// If the fallback timer already ran, callInfoReady is true and the reply is
				// dropped; otherwise the pending 30001 is cancelled and the data goes to 30002.
				if (!callInfoReady) {
					handler.removeMessages(30001);
					handler.obtainMessage(30002, msg.getData())
							.sendToTarget();
				}
			}
			break;
		}
		default:
			super.onServerMessageReceived(key, msg);
			break;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		Logger.debug("NVideoCallInActivityAbstract", "init...");

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		Intent intent = getIntent();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> callData = (HashMap<String, Object>) intent
				.getSerializableExtra("call_incoming_data");
		Logger.debug("NVideoCallInActivityAbstract", "call data is:" + callData);
		if (callData != null) {
			relativeQid = (String) callData.get("relative_qid");
			if ((Boolean) (callData.get("customer_flag"))) {
				remoteNumber = (String) callData.get("customer_number");
				flags = 8;
			} else {
				String sipAccount = (String) callData.get("sip_account");
				// An account with no underscore, e.g. "abc" giving one part, is itself the number;
				// "a_b" gives two parts, so relativeQid is used instead.
				String[] array = sipAccount.split("_");
				if (array != null && array.length == 1) {
					remoteNumber = sipAccount;
				} else {
					remoteNumber = relativeQid;
				}
				flags = 0;
			}
			relativeType = (Integer) (callData.get("relative_type"));
			numberAttribution = (String) (callData.get("number_attribution"));
			autoAnswer = (Boolean) (callData.get("auto_answer"));
			timeStamp = (Long) (callData.get("time_stamp"));
			uiFeatures = (Integer) (callData.get("ui_features_control"));
			countryCode = String.valueOf(callData.get("country_code"));

			Boolean tmpSwitchToTv = (Boolean) (callData.get("switch_to_tv"));
			// A missing switch_to_tv entry counts as false.
			switchToTv = (tmpSwitchToTv != null && tmpSwitchToTv.booleanValue());

			callInfoReady = true;
		} else {
			// With no intent data, callInfoReady stays false, so onPermissionGranted queries the
			// server.
			relativeType = -1;
			numberAttribution = null;
			autoAnswer = false;
			timeStamp = 0;
			switchToTv = false;
			callInfoReady = false;
		}
		relativeId = -1L;
		avatarLastModifiedTime = 0L;

		// A missing session_id is looked up as -1.
		session = NgnAVSession.getSession(intent.getLongExtra("session_id", -1));
		ServerManager.notifyRelative(relativeQid, 39);
		// onPermissionGranted runs here only when checkPermissions returns true.
		if (DeviceUtil.checkPermissions(this, 100,
				requiredPermissions)) {
			onPermissionGranted();
		}

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 30001: {
			callInfoReady = true;
			// Reached from onPermissionGranted, the fallback timer or 30002; dropping any queued
			// 30001 stops the setup, including incRef, from running twice.
			handler.removeMessages(30001);
			Logger.debug("NVideoCallInActivityAbstract",
					"handleMessage, MESSAGE_CALL_IN");
			// A session already ending goes straight to hang-up and takes no reference.
			if (session == null
					|| session.getState() == NgnInviteSession.InviteState.TERMINATED
					|| session.getState() == NgnInviteSession.InviteState.TERMINATING) {
				handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
				return true;
			}

			session.incRef();
			sessionRefHeld = true;

			if (TextUtils.isEmpty(relativeQid)) {
				String qid = session.getRemotePartyUri();
				// parseSipUri's result supplies the country code at index 0 and the qid at index
				// 1.
				String[] parts = DeviceUtil.parseSipUri(qid);
				countryCode = parts[0];
				relativeQid = parts[1];
			}
			// Without the caller's data the number shown and recorded is the qid of the URI.
			if (TextUtils.isEmpty(remoteNumber)) {
				remoteNumber = relativeQid;
			}

			videoEnabled = NgnMediaType.isVideoType(session.getMediaType());
			Logger.debug("NVideoCallInActivityAbstract", "videoCall:" + videoEnabled);

			launchCallSummary();

			setupCallControls(callButtonContainer, hangupButton,
					acceptVideoButton, acceptAudioButton);

			// The TV case hides every button; scheduleAutoAnswer then answers with video after 3
			// seconds.
			if (switchToTv) {
				acceptVideoButton.setVisibility(View.GONE);
				acceptAudioButton.setVisibility(View.GONE);
				hangupButton.setVisibility(View.GONE);
			}

			CallRecordData metrics = getCallMetrics();
			metrics.setQid(remoteNumber);
			metrics.setName(relativeName);
			metrics.setFlags(flags);
			metrics.setType(relativeType);
			metrics.setCountryCode(countryCode);

			CallStats cl = getCallLog();
			// Direction 1 marks the call as incoming and ringing; onRemoteHangup rewrites it to 0
			// if the remote side ends it first.
			cl.setDirection(1);
			cl.setCallStartTime(System.currentTimeMillis());
			scheduleAutoAnswer();
			return true;
		}
		case 30002: {
			// The fallback timer may already have proceeded without this data.
			if (callInfoReady) {
				return true;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> userInfo = (Map<String, Object>) msg.obj;

			relativeQid = (String) (userInfo.get("relative_qid"));
			relativeName = (String) (userInfo.get("relative_name"));
			relativeType = (Integer) (userInfo.get("relative_type"));
			numberAttribution = (String) (userInfo.get("number_attribution"));
			countryCode = String.valueOf(userInfo.get("country_code"));

			if ((Boolean) (userInfo.get("customer_flag"))) {
				remoteNumber = (String) userInfo.get("customer_number");
				flags = 8;
			} else {
				remoteNumber = relativeQid;
				flags = 0;
			}

			callInfoReady = true;
			// Hands over to 30001 with the filled-in fields.
			handler.sendEmptyMessage(30001);
			return true;
		}
		case 30003: {
			// performClick goes through onClick, so the answerPressed and callEnded guard still
			// applies.
			acceptVideoButton.performClick();
			return true;
		}
		default:
			return super.handleMessage(msg);
		}
	}

	/**
	 * Looks the number up in the relative book; a hit supplies the name, flags, type, id, avatar
	 * time and country. Otherwise the number is formatted, with the country code added when it
	 * differs from the local one. A known id with a nonzero avatar time shows the stored avatar,
	 * and every other case shows the default one.
	 */
	private void launchCallSummary() {
		String displayName = null;
		relativeName = null;
		if (!TextUtils.isEmpty(remoteNumber)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = RelativeBookTable.getRelativeByQid(remoteNumber,
					countryCode);

			if (map != null && !map.isEmpty()) {
				relativeName = (String) map
						.get("relative_name");
				flags = (Integer) map
						.get("flags");
				relativeType = (Integer) map
						.get("relative_type");
				relativeId = (Long) (map
						.get("relative_id"));
				avatarLastModifiedTime = (Long) (map
						.get("avatar_last_modified_time"));
				countryCode = (String) (map
						.get("country_code"));
				displayName = relativeName;
			}
		}

		if (TextUtils.isEmpty(relativeName)) {
			relativeName = StringUtil.formatDisplayName(remoteNumber, flags, relativeType);

			// display the format number with country code if is a foreigner
			displayName = relativeName;
			if (!TextUtils.equals(StringUtil.getLocalCountryCode(), countryCode)) {
				displayName = StringUtil.formatDisplayNameWithCountry(countryCode, remoteNumber,
						flags, relativeType, false);
			}
		}

		((TextView) (findViewById(ResourceIds.getId("callName"))))
				.setText(displayName);

		ImageView imgAvatar = (ImageView) (findViewById(ResourceIds
				.getId("requestPhoto")));
		ImageView terminalIconView = (ImageView) (findViewById(ResourceIds
				.getId("terminal_type")));
		if (relativeId != -1L && avatarLastModifiedTime != 0L) {
			AvatarManager.getInstance().displayAvatar(imgAvatar, relativeId, remoteNumber,
					avatarLastModifiedTime);
			AvatarManager.showTerminalIcon(terminalIconView, relativeType);
		} else {
			AvatarManager.showAvatar(imgAvatar, terminalIconView, remoteNumber,
					flags, relativeType);
		}

		TextView tvStatus = (TextView) (findViewById(ResourceIds
				.getId("callStatusText")));

		// the status line stays only for a known attribution of an ordinary number
		if (!TextUtils.isEmpty(numberAttribution)
				&& !RecordInfo.isSpecial(flags)) {
			return;
		}
		tvStatus.setVisibility(View.INVISIBLE);
	}

	private void scheduleAutoAnswer() {

		// Auto-answer also applies when the account enables it and the caller's qid is in the
		// configured list.
		if (AccountConfig.isAutoAnswerEnabled()
				&& (StringUtil.contains(
						AppConfig.autoAnswerQids, relativeQid))) {
			autoAnswer = true;
		}

		if (autoAnswer || switchToTv) {
			// Removing first leaves at most one pending auto-answer.
			handler.removeMessages(30003);
			handler.sendEmptyMessageDelayed(30003, 3000);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending auto-answer so it cannot click after teardown.
		handler.removeMessages(30003);
		if (session != null && sessionRefHeld) {
			session.decRef();
			sessionRefHeld = false;
		}
		super.onDestroy();
	}

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	protected void configureIntent(Intent intent) {
		intent.putExtra("call_in", true);
		intent.putExtra("video_call", videoEnabled);
		// audioEnabled is true when the video button was used, so this extra carries whether the
		// call was answered with video.
		intent.putExtra("video_answer", audioEnabled);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Logger.debug("NVideoCallInActivityAbstract", "onClick() "
				+ answerPressed + ", " + callEnded);

		if (id == ResourceIds.getId("accept_video_button")) {
			Logger.debug("NVideoCallInActivityAbstract",
					"179");
			// Ignores repeated taps and taps after the call has ended.
			if (answerPressed || callEnded) {
				return;
			}
			answerPressed = true;
			audioEnabled = true;
		} else if (id == ResourceIds.getId("accept_audio_button")) {
			if (answerPressed || callEnded) {
				return;
			}
			answerPressed = true;
			audioEnabled = false;
		} else {
			super.onClick(v);
			return;
		}
		// For the video button audioEnabled is true, so video_answer is sent as 1.
		sendAnswerMessages(audioEnabled);
		acceptIncomingCall();
	}
}
