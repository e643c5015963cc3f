/*
 * Shows an incoming call. The server message carried in the intent extras supplies the caller,
 * call type, flags, answer type and answer time. incallShow stores these, starts the answer timer,
 * vibration and ring, and opens the request area. The user then accepts, which sends message 4 for
 * video or 90 for audio with state 1, or refuses with state 0; if the timer fires first,
 * callTimeout either replies automatically or marks the call missed. Server replies 90 and 4 go to
 * callResponse, while 6 and 14 hang up, and the static instance is set in initViews and cleared in
 * onDestroy only while it still points at this screen.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TerminalInterface;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.CallRingPlayer;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 接听来电界面
 * 
 */
public abstract class CallInActivityAbstract extends CallActivityAbstract {
	/** The incoming call screen on show, or null. */
	private static CallInActivityAbstract instance;

	/**
	 * Returns the screen set by the latest initViews call, or null once that screen has been
	 * destroyed.
	 */
	public static CallInActivityAbstract getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		// A newer screen may already have replaced the static reference; clearing only our own
		// entry keeps that newer one reachable through getInstance.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}


	private static final String TAG = "CallInActivityAbstract";

	/**
	 * Read from the message's answer_type. callTimeout acts on 1 (reply automatically) and on 0 or
	 * 2 (missed call); any other value only stops ring and vibration.
	 */
	protected int answer_type;
	/**
	 * Posted through startTiming in incallShow and cancelled by stopTiming when the user accepts.
	 */
	private Runnable timeoutCallback = new Runnable() {
		public void run() {
			callTimeout();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The account id is filled from the extra before super.onCreate runs, and only when it is
		// still empty, so an existing value is kept.
		if (TextUtils.isEmpty(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
			AppRunningInfo.ACCOUNT_RELATIVE_ID = intent.getStringExtra("dialog_data_relative_id");
		}
		super.onCreate(savedInstanceState);
		int flag = intent.getFlags();
		// When reopened from recent tasks, the old call is not shown again: the app goes to its
		// tab host and the request area is closed.
		if ((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			Log.d(TAG, "from history....");
			AppRunningInfo.setToTabHost(true);
			closeRequestArea();
		}
	}

	@Override
	protected void initViews() {
		// The reference is set before the finishing check, so even a finishing screen is returned
		// by getInstance until onDestroy.
		instance = this;
		// isDestroyed exists only from API level 17, so older devices rely on isFinishing alone.
		if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) { // 界面已经结束时不再初始化
			return;
		}
		if (ServerMessageDispatcher.getInstance().isServiceReady()) {
			super.initViews();
		} else {
			// Reposts itself on each message loop pass until the service reports ready, and only
			// then runs the base initialisation.
			getHandler().post(new Runnable() { // 等待服务绑定后再初始化
				public void run() {
					initViews();
				}
			});
		}
	}

	@Override
	protected void initCallInfoAndInterface() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, or no wrappable "call_incoming_data", the screen closes without ringing.
		if (bundle == null) {
		    finish();
			return;
		}
		ServerMessage callRequestBean = ServerMessage.wrap(bundle.get("call_incoming_data"));
		if (callRequestBean == null) { // 如果数据缺失, 则不处理
			finish();
			return;
		}
		// Connects first, then shows the call, both from the same message.
		connectToServer(callRequestBean);
		incallShow(callRequestBean);
	}

	private void incallShow(ServerMessage callRequestBean) {
		if (callRequestBean != null) {
			Map<String, Object> data = callRequestBean.getData();
			String relativeQid = (String) data.get("relative_qid");
			String relativeName = (String) data.get("relative_nickname");
			String displayQid = (String) data.get("relative_qid_for_display");
			String relativeQidForDisplay = displayQid;
			// The display qid falls back to the raw qid when the server sends none.
			if (relativeQidForDisplay == null) {
				relativeQidForDisplay = relativeQid;
			}
			String tips = (String) data.get("number_attribution");
			String callType = (String) data.get("call_type");
			String strFlags = (String) data.get("flags");
			String phoneNumber = ToolKit.getPhoneNumber(displayQid, null);
			int flags = strFlags == null ? -1 : Integer.parseInt(strFlags);
			// Example: with no "flags" in the message and a display number that is a real mobile
			// or V number, flags goes -1 then 0. Otherwise a qid whose service type is above 0
			// gives 32, else 8.
			if (flags < 0) { // 未带上标志时, 根据号码类型决定
                if (TerminalInterface.isRealMobilePhoneNumber(phoneNumber) || ToolKit.isVNumber(phoneNumber)) {
                    flags = -1;
                } else {
                    flags = AvatarManager.getServiceType(relativeQid) > 0 ? 32 : 8;
                }
                if (flags < 0) flags = 0;
            }
			RelativeInfo dataBean = new RelativeInfo();
			dataBean.setRelativeQid(relativeQid);
			dataBean.setRelativeName(relativeName);
			dataBean.setFlags(flags);
			setRelativeInfo(dataBean);
			setCallType(callType);
			setRelativeQidForDisplay(relativeQidForDisplay);
			
			answer_type = Integer.parseInt((String)data.get("answer_type"));
			// answer_time is in seconds, so "30" gives a 30000 ms timer.
			long timeout = Long.parseLong((String)data.get("answer_time"))*1000;
			
			startTiming(timeout, timeoutCallback);
			
			vibratorStart();
			
			// 播放来电铃声
			playCallInMusic();
			
			// 显示来电
			showRequestArea(relativeQidForDisplay, relativeName, tips, flags);
			
			// 更新通话记录
			CallRecord callRecord = getCallRecord();
			// The record keeps the display qid, not the raw one, and detail state 1 marks an
			// incoming call being offered.
			callRecord.setRelativeName(relativeName);
			callRecord.setRelativeQid(relativeQidForDisplay);
			callRecord.setFlags(flags);
			CallRecordDetail callRecordDetail = getCallRecordDetail();
			callRecordDetail.setState(1);
			callRecordDetail.setStartCallTime(System.currentTimeMillis());
			
			// Stored globally so callTimeout can later check for it and reuse it.
			AppRunningInfo.setCallServerMessage(callRequestBean);
		}
	}

	@Override
	protected void setupAcceptButton(View acceptVideoButton, View acceptAudioButton) {
        // The video button calls acceptCall(false), which sends message 4; the audio button passes
        // true and sends 90.
        if (acceptVideoButton != null) {
            acceptVideoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    acceptCall(false);
                }
            });
        }
        if (acceptAudioButton != null) {
            acceptAudioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    acceptCall(true);
                }
            });
        }
	}
  
    /**
     * 来电超时未接听
     * <br>1. 按应答方式向服务器发送应答;
     * <br>2. 或者提示未接来电, 将通话记录中的呼入记录改成未接呼入
     */
	private void callTimeout() {
		vibratorStop();
		pauseMusic();
		// When no call message was stored, nothing is done beyond stopping the alerts.
		if (AppRunningInfo.getCallServerMessage() != null) {
			if (answer_type == 1) {
				ServerMessage callRequestBean = AppRunningInfo.getCallServerMessage();
				Map<String, Object> data = callRequestBean.getData();
				String qid;
				if (data == null) {
					qid = "";
				} else {
					qid = (String) data.get("relative_qid");
				}
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("relative_qid", qid);
				dataMap.put("relative_name", this.getRelativeName());
				dataMap.put("state", String.valueOf(1));
				// With answer_type 1, the timeout replies for the user with message 4 and state
				// "1", addressed with the stored message's relative id for send. An empty qid is
				// sent when the message has no data.
				ServerMessageDispatcher.sendMessage(4, ServerMessage.createServerMessage(4, callRequestBean.getRelativeIdForSend(), dataMap));
			} else if (answer_type == 0 || answer_type == 2) {
				// 恢复之前开启的交互声音
				CallRingPlayer.getInstance().resumeOtherMusic();
				
				notifyMissedCall();
				
				closeRequestArea();
				
				// 更新通话记录
				getCallRecordDetail().setState(0);
				insertCallRecordDetail();
			}
		} 
	}
	
	/**
	 * 通知用户未接来电
	 */
	protected abstract void notifyMissedCall();
	
	@Override
	protected void onCallRefused() {
		vibratorStop();
		pauseMusic();
		// Refusal sends message 4 with state "0" and records detail state 4.
		HashMap<String, Object> lPostData = new HashMap<String, Object>();
		lPostData.put("relative_qid", this.getRelativeQid());
		lPostData.put("relative_name", this.getRelativeName());
		lPostData.put("state", String.valueOf(0));
		ServerMessageDispatcher.sendMessage(4, lPostData);
		
		getCallRecordDetail().setState(4);
		insertCallRecordDetail();
	}
	
	@Override
	protected void onCallHangup() {
        notifyMissedCall();
	}
	
	private void acceptCall(boolean audioModel) {
		// The timer is stopped first so callTimeout cannot fire after the user has answered.
		stopTiming();
		pauseMusic();
		vibratorStop();
		
		waitingForAllEnterroom();
		
		//发起对讲
		HashMap<String, Object> postData = new HashMap<String, Object>();
		postData.put("relative_qid", this.getRelativeQid());
		postData.put("state", String.valueOf(1));
		
		ServerMessageDispatcher.sendMessage(audioModel ?  90 : 4, postData);
	}
	
	public void onServerMessage(int type, ServerMessage messageBean) {
		switch (type) {
		case 90:
		    String qid = this.getRelativeQid();
		    // Both qid arguments are the caller's qid, and the fifth argument is false here; the
		    // outgoing screen passes true along with its own call and switch numbers.
		    callResponse(messageBean, true, qid, this.getRelativeName(), false, qid, qid);
			break;
		case 4:
			qid = this.getRelativeQid();
			callResponse(messageBean, false, qid, this.getRelativeName(), false, qid, qid);
			break;
		case 6:
		case 14:
			callHangup();
			break;
		default:			
			super.onServerMessage(type, messageBean);
			break;
		}
	}
	
	@Override
	protected void onSubDestroy(boolean isClearAll) {
	    // An update check runs only when another activity remains, the whole stack is not being
	    // cleared, and no standard dialog is showing.
	    int activityCount = NVideoApp.getInstance().getActivityCount();
        Log.d(TAG, "before check update, activityCount is:" + activityCount);
        if (activityCount > 1 && !isClearAll && !StandardDialogActivity.isDialogShown) {
	        // 还有其它界面时检查更新
	        ServerMessageDispatcher.getInstance().checkUpdate();
	    }
	    super.onSubDestroy(isClearAll);
	}	
}
