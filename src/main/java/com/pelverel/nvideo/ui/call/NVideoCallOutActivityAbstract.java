/*
 * Drives an outgoing audio or video call screen from launch until the callee answers or a result
 * hint ends it. Static launchers pack the callee into Intent extras. initViews reads them and
 * shows the name and avatar, and onPermissionGranted sends an MQTT query and server request 168,
 * then starts the ring and the timeouts. The 168 reply either starts SIP registration, which leads
 * to a presence subscription, or reports a call state. Presence notes set sipState, and MQTT
 * replies set mqttState and remoteBusy. Handler message 20007 checks that combined state and
 * dials, 20008 redials, and the timeout messages end the call through showCallResult, which acts
 * only once and plays a hint before finishing.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.SipRegistry;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.StringUtil;
import com.pelverel.nvideo.plugins.push.PushBrandChecker;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * Abstract base for the outgoing call screen; the parent supplies handler, session, the call log
 * and metrics, and the relative-call test, while this class adds the pre-dial online checks and
 * redial logic.
 */
abstract public class NVideoCallOutActivityAbstract extends NVideoCallActivityAbstract {
    private final static String TAG = NVideoCallOutActivityAbstract.class
            .getCanonicalName();
    /**
     * Set only from the is_busy value in MQTT reply 8; when message 20007 finds it true, it
     * reports the callee as busy before looking at sipState.
     */
    private boolean remoteBusy = false;
    /**
     * One-shot latch for showCallResult; nothing here resets it, so only the first outcome's hint
     * is played.
     */
    private boolean resultSent = false;
    /**
     * Read from the guardian_flag extra; only the value "1" adds guardian_flag to request 168, and
     * both public launchers pass "0".
     */
    private String guardianFlag;
    /**
     * Moves from NON to REGISTERING in startSipRegistration and to SUBSCRIBING once the presence
     * subscription exists. Presence results then set REMOTE_ONLINE or REMOTE_OFFLINE, which
     * message 20007 reads.
     */
    private SipState sipState = SipState.STATE_SIP_NON;
    /**
     * Holds at most one presence subscription at a time; subscribeRemoteStatus creates it and
     * unsubscribeRemoteStatus releases it and sets it back to null.
     */
    private NgnSubscriptionSession subscriptionSession;
    private boolean subscriptionPending = false;
    /**
     * Tracks the MQTT side of the pre-dial check; MQTT reply 8 is only accepted while this is
     * STATE_MQTT_CHECKING.
     */
    private MqttState mqttState = MqttState.STATE_MQTT_NONE;
    /**
     * When true, the first MQTT check timeout (20004) reports the callee offline at once instead
     * of sending another query; MQTT message 31 with a push-capable brand sets it to false.
     */
    private boolean mqttCheckedOnce = false;
    /**
     * Counts MQTT online queries; the 15th call to checkRemoteOnline gives up instead of sending a
     * query.
     */
    private int mqttCheckCount = 0;
    /**
     * Incremented on every 20008 redial timeout before findRingKey compares it with the allowed
     * number of attempts.
     */
    private int attemptCount;
    /**
     * When set, onCallEnded sends the call-start report (request 171); it is set when the parent's
     * endCall fails, when the callee reports busy, or on a remote hangup after a local one with no
     * session.
     */
    private boolean pendingFinish;
    /**
     * Passed to playRingtone so the activity finishes only after the result hint has played.
     */
    private Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Launches a call to a stored record, with the guardian flag fixed at "0".
     */
    public static void startCall(RecordInfo mate, boolean isVideoEnabled) {
        startCallOutActivity(mate.getQid(), mate.getName(), mate.getFlags(),
                mate.getType(), isVideoEnabled, mate.getCountryCode(), "0");
    }

    /**
     * 上报拨打电话时间
     */
    private void reportCallStart(String countryCode, String qid) {
        // Request 171 carries the callee and the moment this report is built, in milliseconds
        // since the epoch, not the moment dialling began.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("country_code", countryCode);
        params.put("relative_qid", qid);
        params.put("call_time", System.currentTimeMillis());
        ServerManager.sendRequest(171, params);
    }

    /**
     * 拨打视频通话
     * **/
    public static void launchCallOut(String relativeQid, String relativeName,
            Integer flags, int relativeType, boolean isVideoCall,
            String countryCode) {
        // Same launch as startCall but with explicit values; the guardian flag is again "0".
        startCallOutActivity(relativeQid, relativeName, flags, relativeType,
                isVideoCall, countryCode, "0");
    }

    private static void startCallOutActivity(String relativeQid,
            String relativeName, Integer flags, int relativeType,
            boolean isVideoCall, String countryCode, String guardianFlag) {
        // The context comes from ActivityStack and need not be an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is added below, because Android requires it when starting an
        // activity from a non-Activity context.
        Context context = ActivityStack.getContext();
        Intent intent = new Intent(context, ActivityStack.getRegistry()
                .activityFor(10));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extra keys must match the ones initViews reads back.
        intent.putExtra("relative_qid", relativeQid);
        intent.putExtra("country_code", countryCode);
        intent.putExtra("relative_name", relativeName);
        intent.putExtra("flags", flags);
        intent.putExtra("relative_type", relativeType);
        intent.putExtra("video_call", isVideoCall);
        intent.putExtra("guardian_flag", guardianFlag);
        context.startActivity(intent);
    }

    private void startSipRegistration(Map<String, Object> params) {
        String sipServerProtocol = null;
        String sipServerDomain = null;
        String sipServerPort = null;
        String sipAccount = null;
        String sipPassword = null;
        String localQid = null;
        String[] localSipConfig = null;
        boolean encrypt = false;
        int port = 0;
        // SIP registration timeout
        handler.sendEmptyMessageDelayed(20006, 10000L);
        // An existing registration skips server setup; the state is still set to REGISTERING
        // because subscribeRemoteStatus only proceeds from that state.
        if (SipService.isSipRegistered()) {
            // 直接订阅
            sipState = SipState.STATE_SIP_REGISTERING;
            subscribeRemoteStatus();
            return;
        } else {
            sipState = SipState.STATE_SIP_REGISTERING;
            SipRegistry sr = SipRegistry.getInstance();
            localQid = StringUtil.getLocalId();
            sipPassword = sr.getPassword();
            String domain = AppConfig.sipDomain;
            sipAccount = DeviceUtil.buildAccount(localQid, domain, null);
        }
        // Picks the server in priority order: the kept-online config array (domain, port,
        // protocol), then the local account config, then the 168 reply params.
        if (AppConfig.keepSipOnline) {
            Logger.log(TAG, "keep sip online..");
            localSipConfig = ServerManager.getInstance().getSipConfig();
            sipServerDomain = localSipConfig[0];
            sipServerPort = localSipConfig[1];
            encrypt = "TLS".equalsIgnoreCase(localSipConfig[2]);
            port = Integer.valueOf(sipServerPort);
        } else if (AccountConfig.isLocalSipConfig()) {
            Logger.log(TAG, "got sip config from local....");
            encrypt = AccountConfig.isSipEncrypted();
            sipServerDomain = AccountConfig.getSipHost();
            port = AccountConfig.getSipPort();
        } else {
            if (params != null && !params.isEmpty()) {
                sipServerProtocol = (String) params.get("sip_server_protocol");
                sipServerDomain = (String) params.get("sip_server_domain");
                sipServerPort = (String) params.get("sip_server_port");
            }
            // Falls back to local settings if any server value is missing or the port has
            // non-digits. For example, protocol "TLS", a domain and port "5061" give encrypt true
            // and port 5061, while port "50a1" uses the local config.
            if (TextUtils.isEmpty(sipServerProtocol)
                    || TextUtils.isEmpty(sipServerDomain)
                    || TextUtils.isEmpty(sipServerPort)
                    || !TextUtils.isDigitsOnly(sipServerPort)) {
                Logger.log(TAG, "config from server is empty, use local...");
                encrypt = AccountConfig.isSipEncrypted();
                sipServerDomain = AccountConfig.getSipHost();
                port = AccountConfig.getSipPort();
            } else {
                Logger.log(TAG, "got sip config from server.....");
                encrypt = "TLS".equalsIgnoreCase(sipServerProtocol);
                port = Integer.valueOf(sipServerPort);
            }
        }
        Logger.log(TAG, "will start sip client.....,\naccount:" + sipAccount
                + "\npassword:******" + "\nhost:" + sipServerDomain
                + "\nport:" + port + "\nencrypt:" + encrypt + "\nsrtpMandatory:"
                + encrypt);
        // The listener must be in place before the service starts, because the REGISTRATION_OK
        // event is what triggers subscribeRemoteStatus.
        SipService.addSipMessageListener(this);
        SipService.startSipService(this, localQid, sipAccount, sipPassword,
                null, sipServerDomain, port, encrypt, relativeQid);
    }

    /**
     * Maps the call_state of a non-SIP 168 reply to a hint. RINGING and IN_CALL wait, and
     * NOT_ONLINE is left to the 50 s timeout (20013). NOT_NORMAL, NOT_ACTIVATE and NOT_EXITS end
     * the call with their own hint, and unknown or null states do nothing.
     */
    private void processCallState(String callState) {
        Logger.log(TAG, "processCallState() " + callState);
        if ("RINGING".equals(callState)) {
            // 等待对方响应
        } else if ("IN_CALL".equals(callState)) {
            // do nothing,wait for call established
        } else {
            String hintResId = null;
            if ("NOT_NORMAL".equals(callState)) {
                hintResId = "call_he_out_of_service";
            } else if ("NOT_ONLINE".equals(callState)) {
                // 对方不能接听到，什么也不用做，呼出超时
                return;
            } else if ("NOT_ACTIVATE".equals(callState)) {
                hintResId = "call_he_not_activate";
            } else if ("NOT_EXITS".equals(callState)) {
                hintResId = "call_he_not_exist";
            } else {
                // 其它类型的返回值，无提示
            }
            if (hintResId != null) {
                showCallResult(hintResId);
            }
        }
    }

    /**
     * Ends the call with a spoken result only once and not after onDestroy has cleared the handler
     * or while isNavigating is set. Message 20012 plays the named raw resource and then finishes;
     * the type passed to endCall is replaced inside the override.
     */
    private void showCallResult(String hintResId) {
        if (resultSent) {
            return;
        } else if (handler == null) {
            return;
        } else if (isNavigating) {
            return;
        }
        resultSent = true;
        Message msg = handler.obtainMessage(20012, hintResId);
        handler.sendMessage(msg);
        endCall(0);
    }

    /**
     * Always hangs up the current session first, then redials unless attemptCount already exceeds
     * the limit. With a limit of 8, attempts 1 to 8 redial and the ninth returns false, which
     * handleMessage turns into a busy result.
     */
    private boolean findRingKey(int times) {
        if (session != null) {
            hangUpSession(session);
            session = null;
        }
        if (attemptCount > times) {
            return false;
        } else {
            placeCall();
            return true;
        }
    }

    @Override
    protected void configureIntent(Intent intent) {
        // Marks the call as outgoing for the next screen; video_answer carries audioEnabled, which
        // MQTT message 11 or 41 sets from its own video_answer value.
        intent.putExtra("call_in", false);
        intent.putExtra("video_call", videoEnabled);
        intent.putExtra("video_answer", audioEnabled);
    }

    @Override
    protected void updateButtons(View answerButton, View hangupButton) {
        // Neither answer nor hangup button is shown on the outgoing screen.
        hangupButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        relativeQid = intent.getStringExtra("relative_qid");
        relativeName = intent.getStringExtra("relative_name");
        // Defaults when extras are missing: flags 0, type -1 and video on.
        flags = intent.getIntExtra("flags", 0);
        relativeType = intent.getIntExtra("relative_type", -1);
        videoEnabled = intent.getBooleanExtra("video_call", true);
        countryCode = intent.getStringExtra("country_code");
        guardianFlag = intent.getStringExtra("guardian_flag");
        if (relativeQid != null) {
            // A stored contact overrides the name, flags, type and country code from the extras,
            // and supplies the avatar id and timestamp.
            Map<String, Object> info = RelativeBookTable.getRelativeByQid(relativeQid,
                    countryCode);
            if (info != null && !info.isEmpty()) {
                relativeName = (String) info.get("relative_name");
                flags = (Integer) info.get("flags");
                relativeType = (Integer) info.get("relative_type");
                // When there is no record, -1 and 0 make loadPhotos use the default image.
                relativeId = (Long) info.get("relative_id");
                avatarLastModifiedTime = (Long) info.get("avatar_last_modified_time");
                countryCode = (String) info.get("country_code");
            } else {
                relativeName = null;
                relativeId = -1L;
                avatarLastModifiedTime = 0L;
            }
            loadPhotos();
        }
        // The status text is set whichever branch follows.
        TextView textView = (TextView) findViewById(ResourceIds.getId("callStatusText"));
        textView.setText(ResourceIds.getString("waiting_receive"));
        // Without a server connection, nothing is dialled and MSG_READY_TO_HANGUP is handled instead.
        if (!ServerManager.getInstance().isReady()) {
            // Prints the current stack trace to standard error before reconnecting.
            Thread.dumpStack();
            ServerManager.getInstance().reconnect();
            handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
        } else {
            // onPermissionGranted runs right after the request is issued; it does not wait for the
            // user's answer.
            DeviceUtil.requestPermissions(this, 100, requiredPermissions);
            onPermissionGranted();
        }
    }

    @Override
    protected void onPermissionGranted() {
        // Refuses to call oneself by comparing the local id plus SIP domain with the country code
        // plus callee qid; a match shows the "talking" hint and stops.
        String myFullId = StringUtil.getLocalId() + AppConfig.sipDomain;
        String yourFullId = countryCode + relativeQid;
        if (TextUtils.equals(yourFullId, myFullId)) {
            // 不能给自己打电话，呼叫不响
            showCallResult("call_he_talking");
            return;
        }
        // Relative calls already know their SIP target, so extraInfo and the call info are set
        // now. Relative type 2 skips the MQTT online check and relies on presence alone, and all
        // other callees start that check.
        if (isRelativeCall()) {
            extraInfo = relativeQid;
            initCallInfo();
        } else if (!isSpecialType()) {
            checkRemoteOnline();
        }
        requestOnlineCheck();
        playRing(ResourceIds.getRaw("call_out_ring"));
        // 50 s overall limit on the call-out; if nothing cancels it, message 20013 reports the
        // user busy.
        handler.sendEmptyMessageDelayed(20013, 50 * 1000);
    }

    protected void requestOnlineCheck() {
        // Sends MQTT query 13 and server request 168; the 168 reply decides between SIP
        // registration and a reported call state.
        ServerManager.sendMqttQuery(relativeQid, 13);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("relative_qid", relativeQid);
        params.put("ui_features_control", launchCallSummary());
        params.put("country_code", countryCode);
        if (isGuardianFlagSet()) {
            params.put("guardian_flag", "1");
        }
        ServerManager.sendRequest(168, params);
        // server request timeout
        handler.sendEmptyMessageDelayed(20003, 7000L);

    }

    /**
     * Polls the callee over MQTT (query 7) and waits 4 s after the first query and 2 s after each
     * later one. Queries 1 to 14 take 4 + 13 × 2 = 30 s before the 15th call reports not online
     * and returns false. MQTT reply 8 cancels the loop by removing 20004.
     */
    private boolean checkRemoteOnline() {
        mqttCheckCount++;
        if (mqttCheckCount >= 15) {
            mqttState = MqttState.STATE_MQTT_REMOTE_SIP_OFFLINE;
            showCallResult("call_he_not_online");
            return false;
        } else {
            mqttState = MqttState.STATE_MQTT_CHECKING;
        }
        ServerManager.sendMqttQuery(relativeQid, 7);
        int interval = mqttCheckCount == 1 ? 4 : 2;
        handler.sendEmptyMessageDelayed(20004, 1000 * interval);
        return true;
    }

    private void subscribeRemoteStatus() {
        // The registration timeout is cleared before the state check, so a late or repeated
        // registration event also stops it.
        handler.removeMessages(20006);
        if (sipState != SipState.STATE_SIP_REGISTERING) {
            return;
        }
        // Only one presence subscription is made. extraInfo, the SIP target, comes from the 168
        // reply or from onPermissionGranted for relative calls.
        if (subscriptionSession == null) {
            sipState = SipState.STATE_SIP_SUBSCRIBING;
            String remoteUri = NgnUriUtils.makeValidSipUri(extraInfo);
            subscriptionSession = SipService.getInstance()
                    .createSubscriptionSession(remoteUri,
                            NgnSubscriptionSession.EventPackageType.Presence);
            subscriptionSession.subscribe();
        }
    }

    /**
     * Can be called repeatedly; clearing the field makes onDestroy's call a no-op after an earlier
     * release.
     */
    private void unsubscribeRemoteStatus() {
        if (subscriptionSession != null) {
            subscriptionSession.unSubscribe();
            NgnSubscriptionSession.releaseSession(subscriptionSession);
            subscriptionSession = null;
        }
    }

    /**
     * Hook sent as ui_features_control in request 168; this class sends 0 and subclasses may
     * override it.
     */
    protected int launchCallSummary() {
        return 0;
    }

    /**
     * Relative type 2 dials or gives up directly from presence results instead of waiting for MQTT
     * reply 8.
     */
    private boolean isSpecialType() {
        return relativeType == 2;
    }

    private boolean isGuardianFlagSet() {
        return (guardianFlag != null) && guardianFlag.equals("1");
    }

    /**
     * When no name is known, extraInfo of the form "A_B" gives country code A and qid B; any other
     * number of parts is used whole as the qid. The local variable keeps the text shown on screen
     * apart from the field stored in the metrics.
     */
    private void initCallInfo() {
        String relativeName = this.relativeName;
        if (TextUtils.isEmpty(this.relativeName)) {
            if (extraInfo != null) {
                String callNumbers[] = extraInfo.split("_");
                if (callNumbers == null || callNumbers.length != 2) {
                    relativeQid = extraInfo;
                } else {
                    countryCode = callNumbers[0];
                    relativeQid = callNumbers[1];
                }
            }
            this.relativeName = StringUtil.getDisplayName(relativeQid, flags,
                    relativeType);
            String localQid = StringUtil.getLocalId();
            // The local id is compared with the country code, and a match shows the plain display
            // name; otherwise a country-qualified name is built.
            if (TextUtils.equals(localQid, countryCode)) {
                relativeName = this.relativeName;
            } else {
                relativeName = StringUtil.getDisplayName(countryCode,
                        relativeQid, flags, relativeType, false);
            }
        }
        TextView callNameView = (TextView) findViewById(ResourceIds.getId("callName"));
        callNameView.setText(relativeName);
        CallRecordData metrics = getCallMetrics();
        metrics.setQid(relativeQid);
        metrics.setName(this.relativeName);
        metrics.setFlags(flags);
        metrics.setType(relativeType);
        metrics.setCountryCode(countryCode);
        // Every call here resets the log's direction to 3 and its start time to now.
        CallStats log = getCallLog();
        log.setDirection(3);
        log.setCallStartTime(System.currentTimeMillis());
    }

    private void loadPhotos() {
        ImageView iconView = (ImageView) findViewById(ResourceIds.getId("requestPhoto"));
        ImageView terminalIconView = (ImageView) findViewById(ResourceIds.getId("terminal_type"));
        // An id of -1 or a timestamp of 0, set in initViews when the contact is not stored,
        // selects the default avatar.
        if (relativeId == -1L || avatarLastModifiedTime == 0L) {
            // 数据库查不到，或者头像不需要显示，使用默认头像
            AvatarManager.showAvatar(iconView, terminalIconView, relativeQid,
                    flags, relativeType);
        } else {
            // 显示头像
            AvatarManager.getInstance().displayAvatar(iconView, relativeId, relativeQid, avatarLastModifiedTime);
            AvatarManager.showTerminalIcon(terminalIconView, relativeType);
        }
    }

    private void placeCall() {
        // Does nothing until the SIP target is known.
        if (extraInfo == null) {
            return;
        }
        // retry the call if it is not answered in time
        handler.sendEmptyMessageDelayed(20008, 5000L);
        String remoteUri = NgnUriUtils.makeValidSipUri(extraInfo);
        Logger.log(TAG, "callOut() callNumber:" + extraInfo + ", remoteUri:"
                + remoteUri + ", videoCall:" + videoEnabled);
        session = SipService.getInstance().createOutgoingAVSession(
                videoEnabled ? NgnMediaType.AudioVideo : NgnMediaType.Audio);
        session.setRemotePartyUri(remoteUri);
        session.makeCall(remoteUri);
        // Keeps a reference to the session; onDestroy releases it with decRef.
        session.incRef();
    }

    @Override
    public void onServerMessageReceived(int directive, ServerMessage message) {
        Logger.log(TAG, "onServerMessageReceived() " + message);
        switch (directive) {
        case 168:
            // The reply arrived, so the 7 s request timeout is cancelled.
            handler.removeMessages(20003);

            Map<String, Object> params = message.getParams();
            // The reply's relative_qid becomes the SIP target used by placeCall and the presence
            // subscription.
            extraInfo = (String) params.get("relative_qid");
            if (params.containsKey("time_stamp")) {
                timeStamp = (Long) params.get("time_stamp");
            }
            initCallInfo();
            int mode = message.getMode();
            // Mode 1 passes the reply params into startSipRegistration for its server settings;
            // any other mode is read as a call_state.
            if (mode == 1) {
                startSipRegistration(message.getParams());
            } else {
                String callState = (String) params.get("call_state");
                processCallState(callState);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onRemoteHangup(String reason) {
        // isAnswered becomes true only for the reason "Declined"; it selects status 2 here and the
        // type in endCall, and otherwise status 5 applies.
        isAnswered = "Declined".equals(reason);
        // Without a local hangup first, the remote one is logged and finalized here; after a local
        // hangup with no session left, the report is deferred to onCallEnded.
        if (!isHangUp) {
            CallStats log = getCallLog();
            int status = 0;
            if (isAnswered) {
                status = 2;
            } else {
                status = 5;
            }
            log.setDirection(status);
            log.setCallEndTime(System.currentTimeMillis());
            finalizeCallLog();
        } else {
            if (session == null) {
                pendingFinish = true;
            }
        }
        String hintResId = null;
        if (isAnswered) {
            if (!isRelativeCall()) {
                hintResId = "call_he_not_accept";
            } else {
                hintResId = "call_user_busy";
            }
        } else {
            if ("Forbidden".equals(reason)) {
                if (!isRelativeCall()) {
                    hintResId = "call_he_talking";
                } else {
                    hintResId = "call_user_busy";
                }
            } else {
                // Reasons other than Declined and Forbidden skip the hint and go to the generic
                // MSG_READY_TO_HANGUP handling.
                handler.sendEmptyMessage(MSG_READY_TO_HANGUP);
                return;
            }
        }
        // Ignored if a result hint was already shown.
        showCallResult(hintResId);
    }

    @Override
    protected boolean endCall(int type) {
        // Marks the local hangup and stops redialling; the incoming type is replaced by 2 or 5,
        // the same codes onRemoteHangup uses.
        isHangUp = true;
        handler.removeMessages(20008);
        type = isAnswered ? 2 : 5;
        // If the parent cannot end the call, pendingFinish makes onCallEnded send the report.
        boolean success = super.endCall(type);
        if (!success) {
            pendingFinish = true;
        }
        return success;
    }

    @Override
    protected void onCallEnded() {
        // The report is sent only when one of the paths above set pendingFinish.
        if (pendingFinish) {
            reportCallStart(countryCode, relativeQid);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // After onDestroy the handler is null, and late messages are consumed without action.
        if (handler == null) {
            return true;
        }
        Logger.log(TAG, "handleMessage:" + msg.what);
        switch (msg.what) {
        case 20011:
            loadPhotos();
            break;
        case 20012:
            // play the result hint, then finish
            playRingtone(ResourceIds.getRaw((String) msg.obj), finishTask, false);
            break;
        case 20004:
            // MQTT status check timed out
            Logger.log(TAG, "isMqttCheckingOnlyOneTime=" + mqttCheckedOnce);
            // Until MQTT message 31 clears the flag, a set flag makes one timeout enough to report
            // the callee offline.
            if (mqttCheckedOnce) {
                showCallResult("call_he_not_online");
                break;
            }
            // If the query limit is reached, this falls through to the busy case below;
            // showCallResult has already latched "not online", so the busy hint is ignored.
            boolean mqttCheckingStart = checkRemoteOnline();
            if (mqttCheckingStart) {
                break;
            }
        case 20006:
        case 20013:
        case 20003:
            // registration, ring or server request timed out
            showCallResult("call_user_busy");
            break;
        case 20005:
            // Runs the evaluation below at once.
            handler.sendEmptyMessage(20007);
            break;
        case 20007:
            // evaluate the remote state and place the call when possible
            handler.removeMessages(20007);
            Logger.log(TAG, "isRemoteBusy=" + remoteBusy + ", " + sipState);
            // Priority: busy over offline; SUBSCRIBING also dials, so an MQTT reply that arrives
            // before presence does not wait for it; any other state is checked again every 300 ms.
            if (remoteBusy) {
                showCallResult("call_user_busy");
            } else if (sipState == SipState.STATE_SIP_REMOTE_OFFLINE) {
                showCallResult("call_he_not_online");
            } else if (sipState == SipState.STATE_SIP_SUBSCRIBING
                    || sipState == SipState.STATE_SIP_REMOTE_ONLINE) {
                placeCall();
            } else {
                handler.sendEmptyMessageDelayed(20007, 300);
            }
            break;
        case 20008:
            // call not answered in time, retry
            attemptCount++;
            if (subscriptionPending) {
                if (mqttState == MqttState.STATE_MQTT_REMOTE_SIP_ONLINE) {
                    findRingKey(3);
                }
                break;
            }
            if (!findRingKey(8)) {
                showCallResult("call_user_busy");
            }
            break;
        default:
            return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cleared first so queued messages and later callbacks reach the null checks in
        // handleMessage and showCallResult.
        handler = null;
        SipService.removeSipMessageListener(this);
        if (session != null) {
            session.decRef();
        }
        unsubscribeRemoteStatus();
        super.onDestroy();
    }

    @Override
    public int[][] getListeningServerMessages() {
        // Only server directive 168 is delivered to onServerMessageReceived.
        return new int[][] { { 168, 0, 0 } };
    }

    @Override
    public String[] getListeningSipMessages() {
        // Registration events drive the presence subscription, invite events the call, and
        // subscription events the presence result.
        return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
                NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT };
    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {
        Logger.log(TAG, "onSipMessageReceived, action is:" + action);
        boolean suppressMessage = false;
        if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
            NgnRegistrationEventArgs registrationArgs = (NgnRegistrationEventArgs) args;
            if (registrationArgs == null) {
                return;
            }
            Logger.log(
                    TAG,
                    "NgnRegistrationEventTypes="
                            + ", "
                            + registrationArgs.getEventType()
                            + ", "
                            + registrationArgs.getSessionId()
                            + ", "
                            + relativeQid
                            + ", "
                            + (session == null ? null : session.getId()));
            // Only a successful registration continues; when a call session exists, the event must
            // carry that session's id.
            if (registrationArgs == null
                    || registrationArgs.getEventType() != NgnRegistrationEventTypes.REGISTRATION_OK) {
                return;
            }
            if (session != null
                    && registrationArgs.getSessionId() != session.getId()) {
                return;
            }
            subscribeRemoteStatus();
        } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            NgnInviteEventArgs inviteArgs = (NgnInviteEventArgs) args;
            if (inviteArgs == null) {
                return;
            }
            NgnInviteEventTypes eventType = inviteArgs.getEventType();
            String phrase = inviteArgs.getPhrase();
            Logger.log(TAG, "phrase=" + phrase + ", eventType=" + eventType
                    + ", mediaType=" + inviteArgs.getMediaType());
            switch (eventType) {
            // A termination phrased "Request cancelled" or "Temporarily unavailable" is not passed
            // to the parent.
            case TERMINATED:
                if (phrase.equals("Request cancelled")
                        || phrase.equals("Temporarily unavailable")) {
                    return;
                }
                break;
            case CONNECTED:
                // Once connected, pending evaluation, redial, the 50 s call-out limit and message
                // 20005 are all cancelled.
                handler.removeMessages(20007);
                handler.removeMessages(20008);
                handler.removeMessages(20013);
                handler.removeMessages(20005);
                break;
            case INPROGRESS:
                // do nothing
                return;
            case RINGING:
                // RINGING and, for relative calls, the "Trying" response go through this branch
                // but are kept from the parent.
                suppressMessage = true;
                break;
            case SIP_RESPONSE:
                if (phrase.equals("Temporarily unavailable")) {
                    return;
                } else if ((isRelativeCall()) && "Trying".equals(phrase)) {
                    suppressMessage = true;
                }
                break;
            case TERMWAIT:
                return;
            default:
                break;
            }
        } else if (NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT
                .equals(action)) {
            // Presence events count only while subscribing and while the subscription is alive;
            // once the state changes, later events are ignored.
            if (sipState != SipState.STATE_SIP_SUBSCRIBING) {
                return;
            }
            if (subscriptionSession == null) {
                return;
            }
            NgnSubscriptionEventArgs sArgs = (NgnSubscriptionEventArgs) args;
            sArgs.getPhrase();
            // A failed subscription is treated as the callee being reachable: the call is
            // scheduled through 20007 and the subscription is dropped.
            if (sArgs != null
                    && sArgs.getEventType() == NgnSubscriptionEventTypes.SUBSCRIPTION_NOK) {
                if (sipState == SipState.STATE_SIP_REMOTE_ONLINE) {
                    return;
                }
                sipState = SipState.STATE_SIP_REMOTE_ONLINE;
                subscriptionPending = false;
                handler.sendEmptyMessageDelayed(20007, 300);
                unsubscribeRemoteStatus();
                return;
            } else if (sArgs == null || sArgs.getContent() == null) {
                return;
            }
            // Events from any other subscription session are ignored.
            if (sArgs.getSessionId() != subscriptionSession.getId()) {
                return;
            }
            String fromUri = NgnUriUtils.makeValidSipUri(extraInfo);
            String presenceNotes = null;
            Logger.log(TAG, new String(sArgs.getContent()));
            Map<String, Object> result = PresenceParser.parse(fromUri,
                    sArgs.getContent());
            presenceNotes = (String) result.get("note");
            if (presenceNotes == null) {
                return;
            }
            // "Ready" or "Ringing" marks the callee online; type 2 dials from here, while other
            // callees wait for the 20007 check that MQTT reply 8 schedules.
            if (presenceNotes.equals("Ready")
                    || presenceNotes.equals("Ringing")) {
                if (sipState == SipState.STATE_SIP_REMOTE_ONLINE) {
                    return;
                }
                sipState = SipState.STATE_SIP_REMOTE_ONLINE;
                if (isSpecialType()) {
                    subscriptionPending = false;
                    handler.sendEmptyMessageDelayed(20007, 300);
                    unsubscribeRemoteStatus();
                }
            } else if (presenceNotes.equalsIgnoreCase("Not online")) {
                sipState = SipState.STATE_SIP_REMOTE_OFFLINE;
                if (isSpecialType()) {
                    showCallResult("call_he_not_online");
                }
            }
        }
        if (!suppressMessage) {
            super.onSipMessageReceived(action, args);
        }
    }

    @Override
    public boolean onMqttMessageReceived(int type, Map<String, Object> params) {
        Logger.log(TAG, "messageId=" + type + ", " + params);
        switch (type) {
        case 31: {
            String terminalBrand = (String) params.get("terminal_brand");
            // Only a push-capable brand changes state, clearing mqttCheckedOnce so a check timeout
            // sends another query.
            boolean isSupportPush = PushBrandChecker.check(terminalBrand);
            if (isSupportPush) {
                mqttCheckedOnce = false;
            } else {
                return true;
            }
            break;
        }
        case 33: {
            // Read by the 20008 handler when a presence subscription is still pending.
            mqttState = MqttState.STATE_MQTT_REMOTE_SIP_ONLINE;
            break;
        }
        case 11:
        case 41: {
            // remote answered
            String qid = (String) params.get("relative_qid");
            // The redial timer is cancelled even when the answering qid is not the callee.
            if (isRelativeCall()) {
                fallbackQid = qid;
            }
            handler.removeMessages(20008);
            if (TextUtils.equals(relativeQid, qid) || isRelativeCall()) {
                Integer videoAnswer = (Integer) params.get("video_answer");
                // video_answer 1 sets audioEnabled, which configureIntent passes on.
                audioEnabled = videoAnswer == 1;
                Logger.log(TAG, "remote has answer, video answer:"
                        + audioEnabled);
            } else {
                return true;
            }
            break;
        }
        case 8: {
            // response to the remote status check
            if (mqttState != MqttState.STATE_MQTT_CHECKING) {
                return true;
            } else {
                mqttState = MqttState.STATE_MQTT_REMOTE_MQTT_RESPONSED;
                handler.removeMessages(20004);
                if (!params.containsKey("is_busy")) {
                    handler.sendEmptyMessageDelayed(20007, 300);
                    return true;
                } else {
                    Object isBusy = params.get("is_busy");
                    // is_busy may be an Integer (1 means busy) or a Boolean; a missing key or any
                    // other type leaves remoteBusy false, so the call goes to the 20007 check.
                    if (isBusy instanceof Integer) {
                        remoteBusy = (Integer) isBusy == 1;
                    } else if (isBusy instanceof Boolean) {
                        remoteBusy = (Boolean) isBusy;
                    }
                    if (!remoteBusy) {
                        handler.sendEmptyMessageDelayed(20007, 300);
                        return true;
                    }
                }
            }
            // Reached only when the callee reports busy.
            pendingFinish = true;
            showCallResult("call_he_talking");
            break;
        }
        case 35:
            // Further redial and 20005 are cancelled.
            handler.removeMessages(20008);
            handler.removeMessages(20005);
            mqttState = MqttState.STATE_MQTT_REMOTE_SIP_CALL_RECEIVED;
            break;
        case 37:
            mqttState = MqttState.STATE_MQTT_REMOTE_UI_STARTING;
            break;
        case 39:
            mqttState = MqttState.STATE_MQTT_REMOTE_UI_STARTED;
            break;
        case 43: {
            showCallResult("call_he_talking");
            break;
        }
        }
        return true;
    }

    /**
     * MQTT-side progress of the pre-dial check and of the callee's replies.
     */
    enum MqttState {
        STATE_MQTT_NONE,
        // 发送MQTT消息请求对方的状态
        STATE_MQTT_CHECKING,
        // 得到MQTT状态
        STATE_MQTT_REMOTE_MQTT_RESPONSED,
        // 对方离线，需要退出通话
        STATE_MQTT_REMOTE_SIP_OFFLINE,
        /**
         * Set by MQTT message 33.
         */
        STATE_MQTT_REMOTE_SIP_ONLINE,
        // 回调
        STATE_MQTT_REMOTE_SIP_CALL_RECEIVED,
        // 回调
        STATE_MQTT_REMOTE_UI_STARTING,
        // 回调
        STATE_MQTT_REMOTE_UI_STARTED;
    }

    /**
     * SIP-side progress from registration through the presence result; message 20007 decides from
     * this value.
     */
    enum SipState {
        STATE_SIP_NON,
        // 开始向SIP服务器注册，然后订阅对方状态
        STATE_SIP_REGISTERING,
        /**
         * Set when the presence subscription is created; 20007 will already dial in this state.
         */
        STATE_SIP_SUBSCRIBING,
        /**
         * Set by a "Not online" presence note.
         */
        STATE_SIP_REMOTE_OFFLINE,
        /**
         * Set by a "Ready" or "Ringing" note, or by a failed subscription.
         */
        STATE_SIP_REMOTE_ONLINE;

    }
}
