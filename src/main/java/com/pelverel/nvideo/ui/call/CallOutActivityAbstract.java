/*
 * Places an outgoing call in two server steps. initCallInfoAndInterface builds the callee, and
 * callOut records the attempt. callOut then either plays the call_he_talking tone when the callee
 * is the own account, or sends validation message 7 and starts a 30 second timer. The reply to 7
 * reaches callUserValidate, which may replace the callee's qid and plays a transfer tone first
 * when the qid changed; callRequest then sends message 3 with outgoingData while a ring plays.
 * Every one-shot tone reports back through onMusicComplete, the timeout, refusal and hangup paths
 * write the call record state, and the static startCallOutgoing methods launch this screen in a
 * new task.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.CallRingPlayer;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.HashMap;
import java.util.Map;

public abstract class CallOutActivityAbstract extends CallActivityAbstract {
	/** The outgoing call screen on show, or null. */
	private static CallOutActivityAbstract instance;

	/**
	 * Returns the screen set by the latest initViews call, or null once that screen has been
	 * destroyed.
	 */
	public static CallOutActivityAbstract getInstance() {
		return instance;
	}

	@Override
	protected void initViews() {
		instance = this;
		super.initViews();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points at this screen, so a newer screen
		// stays reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private static final String TAG = "CallOutActivityAbstract";
	/**
	 * 30000 ms, used both while waiting for the validation reply and after the call request is
	 * sent.
	 */
	private static final int CALL_TIME_OUT = 30 * 1000;
	private static final String EXTRA_KEY_IS_SERVICE = "call_out_is_service";
	private boolean isValidUser = false;
	/**
	 * Stays -1 until the validation reply arrives. A type of 0 with state 1 means a valid callee,
	 * which needSendHangUp, onCallRefused and the TV check in showRequestArea depend on.
	 */
	private int validateType = -1;
	// 呼叫号码转移
	private boolean call_transferring; // 是否需要呼叫转移
	private boolean call_switch; // 是否已经呼叫转移
	private boolean callWaitTimeout; // 是否呼叫超时
	/**
	 * Filled by callUserValidate with the callee's qid, name and transfer flag, then completed
	 * with call_type in callRequest before being sent as message 3.
	 */
	private HashMap<String, Object> outgoingData = new HashMap<String, Object>();
	private String mRelativeIdForSend; // 服务器校验成功后返回, 用于匹配挂断消息
	private String mRelativeQidForCall; // 主动呼叫时联系人的号码
	private String mRelativeQidForSwitch; // 转移过去的号码
	private boolean isService; // 是否服务
	private boolean isValidate_fail;
	private boolean isCallByMobilePhone;
	/**
	 * Set when message 3 is sent; hangup messages 6 and 14 are ignored before that.
	 */
	private boolean hasSendCallRequest = false;
	private String ringUrl;
	/**
	 * Shared completion callback for every one-shot tone this screen plays.
	 */
	private Runnable musicCompleteCallback = new Runnable() {
		public void run() {
			onMusicComplete();
		}
	};
	private Runnable timeoutCallback = new Runnable() {
		public void run() {
			callTimeout();
		}
	};

	@Override
	protected void initCallInfoAndInterface() {
		Intent intent = getIntent();
		String relativeId = intent.getStringExtra("relative_qid");
		String relativeName = intent.getStringExtra("relative_name");
		int flags = intent.getIntExtra("flags", 0);
		RelativeInfo dataBean;
		// A non-empty relative_qid extra builds the callee directly, and call_type and the service
		// flag are then not read from the intent; startCallOutgoing uses the bundle path instead.
		if (!TextUtils.isEmpty(relativeId)) {
			dataBean = new RelativeInfo();
			dataBean.setRelativeQid(relativeId);
			dataBean.setRelativeName(relativeName);
			dataBean.setFlags(flags);
		} else {
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
			    finish();
				return;
			}
			dataBean = (RelativeInfo) bundle.get("call_outgoing_data");

			String callType = intent.getStringExtra("call_type");
			setCallType(callType);

			boolean isService = intent.getBooleanExtra(EXTRA_KEY_IS_SERVICE, false);
			setService(isService);
		}
		setRelativeInfo(dataBean);
		// mRelativeQidForCall is set before callOut so showRequestArea can compare it with the TV
		// qid.
		setRelativeQidForDisplay(dataBean.getRelativeQid());
		mRelativeQidForCall = dataBean.getRelativeQid();
		mRelativeQidForSwitch = dataBean.getRelativeQid(); // 初始化使用等于呼出号码
		callOut(dataBean);
	}

	public void callOut(RelativeInfo dataBean) {
		AppRunningInfo.setRelativeInfo(dataBean);
		String relativeId = dataBean.getRelativeQid();
		String relativeName = dataBean.getRelativeName();
		if (relativeName == null) {
			relativeName = "";
		}

		// 更新通话记录
		CallRecord callRecord = getCallRecord();
		callRecord.setRelativeName(relativeName);
		callRecord.setRelativeQid(relativeId);
		callRecord.setFlags(dataBean.getFlags());
		CallRecordDetail callRecordDetail = getCallRecordDetail();
		// Detail state 3 is written here and again when validation fails.
		callRecordDetail.setState(3);
		callRecordDetail.setStartCallTime(System.currentTimeMillis());

		String info = getString(ResourceManager.getString("waiting_connection"));
		// Calling one's own qid skips the server. The call_he_talking tone plays once and the area
		// closes if it cannot play; when it finishes, onMusicComplete closes the area as well,
		// since no switch is pending.
		if (relativeId.trim().equals(AppRunningInfo.ACCOUNT_RELATIVE_QID)) {
			showRequestArea(relativeId, relativeName, info, getRelativeInfo().getFlags());

			int resId = ResourceManager.getRaw("call_he_talking");
			if (!this.playMusicOnce(resId, musicCompleteCallback)){
				closeRequestArea();
			}
		} else {
			// 先向服务器校验被叫用户
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("relative_qid", relativeId);
			map.put("relative_name", relativeName);

			// Validation goes out before the area is shown, and the reply arrives as message 7 in
			// onServerMessage.
			ServerMessageDispatcher.sendMessage(7, map);
			showRequestArea(relativeId, relativeName, info, getRelativeInfo().getFlags());

			startTiming(CALL_TIME_OUT, timeoutCallback);
		}
	}

	protected abstract boolean callByMobilePhone();

	@Override
	protected void setupAcceptButton(View acceptVideoButton, View acceptAudioButton) {
		// Both accept buttons are hidden on the calling side.
		if (acceptVideoButton != null) {
			acceptVideoButton.setVisibility(View.GONE);
		}
		if (acceptAudioButton != null) {
			acceptAudioButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void showRequestArea(String relativeId, String relativeName, String tips, Integer flags) {
		super.showRequestArea(relativeId, relativeName, tips, flags);
		// 呼叫本账号的电视端时, 隐藏挂断按钮并显示提示
		if (validateType == 0 && AppRunningInfo.ACCOUNT_TV_RELATIVE_QID != null
				&& mRelativeQidForCall.equals(AppRunningInfo.ACCOUNT_TV_RELATIVE_QID)) {
			TextView tipView = (TextView) findViewById(ResourceManager.getId("tip_tv"));
			findViewById(ResourceManager.getId("hangup_button")).setVisibility(View.GONE);
			tipView.setVisibility(View.VISIBLE);
			tipView.requestFocus();
		}
	}

	private void callRequest() {
		// The timer restarts for the answer wait, since callUserValidate stopped the validation
		// one.
		startTiming(CALL_TIME_OUT, timeoutCallback);
		// 播放呼叫铃声
		if (ringUrl != null && !"".equals(ringUrl)) { // 播放指定铃声
			playMusicLoop(ringUrl);
		} else { // 自动根据情况选择
			playCallOutMusic();
		}

		outgoingData.put("call_type", getCallType());
		hasSendCallRequest = true;
		ServerMessageDispatcher.sendMessage(3, outgoingData);
	}

	private void onMusicComplete() {
		// Example: for a validated call whose qid changed, the transfer tone's completion lands
		// here and sends the request. After a timeout, or with no switch, the area is closed
		// instead, unless calling by mobile phone.
		if ((call_switch || call_transferring) && !callWaitTimeout) {
			callRequest(); // 转移提示音播放完成后再发起呼叫
		} else {
			if (!isCallByMobilePhone) {
				closeRequestArea();

				pauseMusic();
			}
		}
	}

	/**
	 * 呼叫超时没人回应
	 */
	private void callTimeout() {
		// Once set, later validation replies, refusal handling, music-driven requests and hangups
		// all skip their work; callRefusedMyself is cleared alongside it.
		callWaitTimeout = true;
		callRefusedMyself = false;
		// Detail state 2 records the unanswered call.
		getCallRecordDetail().setState(2);
		insertCallRecordDetail();

		int resId = ResourceManager.getRaw("call_he_not_accept");
		if (!this.playMusicOnce(resId, musicCompleteCallback)) {
			closeRequestArea();
		}
	}

	/**
	 * 通话拒绝
	 */
	@Override
	protected void onCallRefused() {
		if (!callWaitTimeout) {
			CallRingPlayer.getInstance().releaseMediaPlayer();

			// A hangup is sent only for a validated call that the user ended. State 5 is skipped
			// after a failed validation, which has already recorded state 3.
			if (this.validateType == 0 && callRefusedMyself) {
				sendHangupMessage();
			}
			if (!isValidate_fail) {
				getCallRecordDetail().setState(5);
				insertCallRecordDetail();
			}
		}
	}

	@Override
	protected void onCallHangup() {
		// do nothing
	}

	private void playLocalMusic(int resId) {
		// The subclass is asked about mobile-phone calling only for validation types other than 0
		// and 4. When the answer is true, the area stays open after a failed playback.
		if (validateType != 0 && validateType != 4) {
			isCallByMobilePhone = callByMobilePhone();
		}
		if (!this.playMusicOnce(resId, musicCompleteCallback) && !isCallByMobilePhone) {
			closeRequestArea();
		}
	}

	private void callUserValidate(ServerMessage baseBean) {
		// A reply arriving after the timeout is ignored.
		if (callWaitTimeout) {
			return;
		}
		validateType = baseBean.getType();
		stopTiming();
		// With the service flag set, any validation reply plays the not-in-service-time tone and
		// clears the flag, without looking at its state.
		if (isService()) { // 服务不在服务时间内
		    setService(false);
			playLocalMusic(ResourceManager.getRaw("call_service_not_in_time"));
			return;
		} 
		// The callee is valid only when the reply's state is 1 and its type is 0.
		if (baseBean.getState() == 1 && this.validateType == 0) {
			// 有效用户
			Map<String, Object> data = baseBean.getData();
			RelativeInfo oldInfo = AppRunningInfo.getRelativeInfo();
			String qid_old = null;
			if (oldInfo != null) {
				qid_old = oldInfo.getRelativeQid();
			}
			if (data != null && data.size() > 0) {
			    ringUrl = (String) data.get("ring_url");
				String qid = (String) data.get("relative_qid");
				String name = (String) data.get("relative_name");
				mRelativeQidForSwitch = qid; // 记录转移号码
				String qqId = (String) data.get("relative_qid_for_display");
				if (qqId != null) {
					setRelativeQidForDisplay(qqId);
				}
				// 转移. Boolean.valueOf is true only for "true", ignoring case. Null, "1" and anything
				// else give false.
				call_transferring = Boolean.valueOf((String) data.get("call_transferring"));
				AppRunningInfo.getRelativeInfo().setRelativeQid(qid);
				// 判断是否转移
				if (qid_old != null && qid != null && !qid_old.equals(qid)) {
					// 发生号码转移
					call_switch = true;
				}
				
				// 非特殊号码时, 名称需要更新
				if (!RelativeInfo.isSpecialQid(AppRunningInfo.getRelativeInfo().getFlags())) {
					getCallRecord().setRelativeName(name);
					AppRunningInfo.getRelativeInfo().setRelativeName(name);
				}
				
				// An empty returned qid leaves the qid and name entries unset in outgoingData.
				if (qid != null && !"".equals(qid)) {
					outgoingData.put("relative_qid", qid);
					outgoingData.put("relative_name", AppRunningInfo.getRelativeInfo().getRelativeName());
				}
				// Sent as the text "1" or "0" rather than a boolean.
				outgoingData.put("call_transferring", call_transferring ? "1" : "0"); // 呼叫请求时, 是否需要呼叫转移
			}
			String info = getResources().getString(ResourceManager.getString("waiting_receive"));
			// With a switch, callRequest waits for the transfer tone to finish and runs from
			// onMusicComplete; otherwise it runs at once.
			if (call_switch) {
				info = getResources().getString(ResourceManager.getString("waiting_callswitch")); // 呼叫转移时, 输出信息提示
				int resId = ResourceManager.getRaw("call_switch_to_somebody");
				playMusicOnce(resId, musicCompleteCallback);
			} else {
				callRequest();
			}
			// 显示
			showRequestArea(this.getRelativeQidForDisplay(), AppRunningInfo.getRelativeInfo().getRelativeName(), info, getRelativeInfo().getFlags());
		} else { // 无效用户
			isValidate_fail = true;
			getCallRecordDetail().setState(3);
			insertCallRecordDetail();
			
			playCallOutMusic();
			// 根据无效用户类型, 播放不同的提示音
			CallRingPlayer.getInstance().releaseMediaPlayer();
			
			ToastKit.showToast4Debug(baseBean.getDesc());
			int resId;
			// Example: type 6 plays call_he_out_of_service and 9 plays call_you_out_of_service.
			// Unlisted types, such as 4, or 0 with a state other than 1, play call_he_talking.
			switch (validateType) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 7:
			case 13:
				resId = ResourceManager.getRaw("call_he_not_online");
				break;
			case 6:
				resId = ResourceManager.getRaw("call_he_out_of_service");
				break;
			case 8:
				resId = ResourceManager.getRaw("call_he_not_open");
				break;
			case 9:
				resId = ResourceManager.getRaw("call_you_out_of_service");
				break;
			default:
				resId = ResourceManager.getRaw("call_he_talking");
				break;
			}
			playLocalMusic(resId);
		}
	}

	public static void startCallOutgoing(String qid, String name, boolean isService, String callType, Integer flags) {
		RelativeInfo dataBean = new RelativeInfo();
		dataBean.setRelativeQid(qid);
		dataBean.setRelativeName(name);
		dataBean.setFlags(flags);
		startCallOutgoing(dataBean, isService, callType);
	}

    public static void startCallOutgoing(RelativeInfo dataBean, String callType) {
        startCallOutgoing(dataBean, false, callType);
    }
	
	private static void startCallOutgoing(RelativeInfo dataBean, boolean isService, String callType) {
		String qid = dataBean.getRelativeQid();
		Log.d(TAG, "startCallOutgoing() qid=" + qid + ", name=" + dataBean.getRelativeName() + ", " + dataBean.getRelativeId());
		// A null or empty qid launches nothing.
		if (qid == null || qid.length() == 0) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("call_outgoing_data", dataBean);
		intent.putExtras(bundle);
		if (callType != null && !"".equals(callType)) {
		    intent.putExtra("call_type", callType);
		}
		intent.putExtra(EXTRA_KEY_IS_SERVICE, isService);
		Context context = NVideoApp.getContext();
		intent.setClass(context,
				NVideoApp.getInstance()
					.getClassByIndex(SystemConstants.CLASS_OF_CALL_OUTGOING_ACTIVITY));
		// The context is the application context, not an activity, so the new-task flag is needed
		// to start the screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@Override
	public int[][] getMethodCodes() {
		// Each row starts with a message code, and codes 7 and 3 are added to those the base class
		// returns.
		int[][] myMessages = {
				{ 7, 0, 0 },
				{ 3, 0, 0 }
		};
		int myLength = myMessages.length;
		
		int[][] messages = super.getMethodCodes();
		int length = 0;
		if (messages != null) {
			length = messages.length;
		}
		
		// Own rows come first. Example: a base list of 3 rows gives 5 rows, and a null base list
		// gives only these 2.
		int[][] newMessage = new int[myLength + length][];
		System.arraycopy(myMessages, 0, newMessage, 0, myLength);
		if (length > 0) {
			System.arraycopy(messages, 0, newMessage, myLength, length);
		}
		return newMessage;
	}
    
	@Override
	public void onServerMessage(int what, ServerMessage messageBean) {
		switch (what) {
		case 7:
			// Every reply to 7 stores the validity and the relative id for send before being
			// handled.
			isValidUser = AddToRelativeBook.isValidUser(messageBean.getType());
			mRelativeIdForSend = messageBean.getRelativeIdForSend();
			callUserValidate(messageBean);
			break;
		case 3:
			connectToServer(messageBean);
			break;
		case 90:
			callResponse(messageBean, true, getRelativeQid(), getRelativeName(), true, mRelativeQidForCall, mRelativeQidForSwitch);
			break;
		case 4:
			callResponse(messageBean, false, getRelativeQid(), getRelativeName(), true, mRelativeQidForCall, mRelativeQidForSwitch);
			break;
		case 6:
		case 14:
			// Only hangups carrying the relative id from our own validation reply end this call,
			// and only after the request went out and before any timeout.
			if (!this.callWaitTimeout && hasSendCallRequest && !TextUtils.isEmpty(mRelativeIdForSend)) { // 只处理和自己相关的会话挂断
				String relativeId = messageBean.getRelativeIdForSend();
				if (mRelativeIdForSend.equals(relativeId)) {
					callHangup();
				}
			}
			break;
		default:
			super.onServerMessage(what, messageBean);
			break;
		}
	}

    private boolean isService() {
        return isService;
    }

    private void setService(boolean isService) {
        this.isService = isService;
    }

	@Override
	protected boolean needSendHangUp() {
	    // A hangup is sent only for validated calls that have not moved on to the video screen.
	    return !toVideoActivity && validateType == 0;
	}
	
	@Override
	protected boolean canAddToRelativeBook() {
	    // Calls to services, and to callees whose reply type AddToRelativeBook.isValidUser
	    // rejects, cannot be added.
	    return isValidUser && !isService && super.canAddToRelativeBook();
	}
}
