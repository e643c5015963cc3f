/*
 * Drives an outgoing call from the intent extras to a result. initViews reads the callee, overlays
 * its relatives book entry and, once permissions allow, startCallFlow marks the record ringing,
 * sends request 168, plays the ring tone and arms a 50 s timeout. The SIP session is created only
 * in the handler's MSG_PLACE_CALL, which is posted by the callee's ready message or by a later
 * registration. Every early end goes through showCallResult, whose checks let only one hint play,
 * while hangUp and onCallTerminated share hungUp and save the record with direction 2 or 5.
 */
package com.pelverel.nvideo.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;
import java.util.Map;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * Outgoing call screen. The callee is asked for through server request 168, which also tells
 * whether it is online. The callee's SIP account is built as at its login (country_qid). The call
 * is placed once the callee reports ready (text message 8 with is_busy 0) and this device is
 * registered. A result hint is played once and ends the screen.
 */
public abstract class NVideoSipCallOutActivityAbstract
        extends NVideoSipCallActivityAbstract
        implements ServerMessageDispatcher.MessageCallback {
    private static final String TAG = "NVideoSipCallOutActivityAbstract";

    /** Places the call when the account is known, the callee is ready and SIP is registered. */
    private static final int MSG_PLACE_CALL = 20007;
    /** Plays the hint named in obj, then finishes. */
    private static final int MSG_SHOW_RESULT = 20012;
    /** Nobody answered within 50 s. */
    private static final int MSG_RING_TIMEOUT = 20013;

    /**
     * Set by the first ready report (message 8, not busy). Later reports post nothing more, and a
     * registration event places the call only once this is set.
     */
    private boolean remoteReady;
    /**
     * Set by the first showCallResult; every later result returns at once, so only one hint plays
     * and the screen finishes once.
     */
    private boolean resultShown;
    /**
     * Set when the callee declined; the record then keeps direction 2 instead of 5.
     */
    private boolean declined;
    /** Set on CONNECTED: the talk screen then owns the session and the record. */
    private boolean connected;

    /**
     * A special mode asks the callee to show its call without the answer buttons; it is sent as
     * ui_features_control 1.
     */
    protected abstract boolean isSpecialMode();

    /**
     * The record's display label goes in the country code slot; an empty one falls back to this
     * device's country code in initViews.
     */
    public static void startCallOut(RecordInfo info, boolean videoCall) {
        launchCallOut(info.getQid(), info.getRelativeName(), info.getFlags(),
                info.getRelativeType(), videoCall, info.getDisplayLabel());
    }

    /**
     * Opens the screen of activity class id 10 in a new task, so any context may call this.
     */
    public static void launchCallOut(String relativeQid, String relativeName, int flags,
                                     int relativeType, boolean videoCall, String countryCode) {
        Context context = NVideoContext.getContext();
        Intent intent = new Intent(context, NVideoContext.getInstance().getActivityClass(10));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relative_qid", relativeQid);
        intent.putExtra("relative_name", relativeName);
        intent.putExtra("flags", flags);
        intent.putExtra("relative_type", relativeType);
        intent.putExtra("video_call", videoCall);
        // initViews reads these keys back, with defaults 0 for flags, -1 for type and true for
        // video.
        intent.putExtra("country_code", countryCode);
        context.startActivity(intent);
    }

    @Override protected void addExtras(Intent resultIntent) {
        // video_answer holds what the callee's message 11 reported, or the call's own media when
        // no answer came.
        resultIntent.putExtra("call_in", false);
        resultIntent.putExtra("video_call", videoCall);
        resultIntent.putExtra("video_answer", videoAnswer);
    }

    @Override
    protected void setupAcceptButtons(View acceptAudioButton, View acceptVideoButton) {
        // An outgoing call can only be hung up.
        acceptAudioButton.setVisibility(View.GONE);
        acceptVideoButton.setVisibility(View.GONE);
    }

    @Override public boolean isPersistent() {
        return true;
    }

    @Override protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        relativeQid = intent.getStringExtra("relative_qid");
        relativeName = intent.getStringExtra("relative_name");
        flags = intent.getIntExtra("flags", 0);
        relativeType = intent.getIntExtra("relative_type", -1);
        videoCall = intent.getBooleanExtra("video_call", true);
        // The answer is taken to have the call's media until message 11 says otherwise.
        videoAnswer = videoCall;
        countryCode = intent.getStringExtra("country_code");
        // Without a country code the callee is taken to be in this device's country, so
        // showCalleeInfo shows the name rather than the number.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = ToolKit.getCountryCode();
        }
        uiFeaturesControl = isSpecialMode() ? 1 : 0;
        // -1 and 0 mean no book entry, and showCalleeInfo then shows the avatar found by qid
        // instead of the stored one.
        relativeId = -1;
        avatarLastModifiedTime = 0;
        // A relative in the book gives the stored name, flags, type and avatar.
        if (relativeQid != null) {
            Map<String, Object> record = RelativeBookTable.getRelativeByQid(relativeQid, countryCode);
            // An entry found by qid and country code replaces the values from the intent, the name
            // included.
            if (record != null && !record.isEmpty()) {
                relativeName = (String) record.get("relative_name");
                flags = (Integer) record.get("flags");
                relativeType = (Integer) record.get("relative_type");
                relativeId = (Long) record.get("relative_id");
                avatarLastModifiedTime = (Long) record.get("avatar_last_modified_time");
            }
        }
        // Hang up is the only button shown, so it takes the focus.
        hangupButton.requestFocus();
        TextView status = (TextView) findViewById(ResourceIds2.getIdId("callStatusText"));
        status.setText(ResourceIds2.getStringId("waiting_receive"));
        // When this returns false, nothing is sent and no ring plays from here.
        if (requestRequiredPermissions()) {
            startCallFlow();
        }
    }

    private void showCalleeInfo() {
        // With no name, a name built by ToolKit.trimLastCharacter from the qid is shown.
        if (TextUtils.isEmpty(relativeName)) {
            relativeName = ToolKit.trimLastCharacter(relativeQid, flags, relativeType);
        }
        // The name is shown only for a callee in this device's country; any other callee gets its
        // formatted number with the country code.
        String calleeText = TextUtils.equals(ToolKit.getCountryCode(), countryCode) ? relativeName
                : ToolKit.formatNumberWithSpace(countryCode, relativeQid, flags, relativeType, false);
        ((TextView) findViewById(ResourceIds2.getIdId("callName"))).setText(calleeText);
        ImageView photo = (ImageView) findViewById(ResourceIds2.getIdId("requestPhoto"));
        ImageView terminalType = (ImageView) findViewById(ResourceIds2.getIdId("terminal_type"));
        // The stored avatar is used only for a book entry with a known modified time; otherwise it
        // is looked up by qid.
        if (relativeId == -1 || avatarLastModifiedTime == 0) {
            AvatarManager.showAvatar(photo, terminalType, relativeQid, flags, relativeType);
        } else {
            AvatarManager.getInstance().displayAvatar(photo, relativeId, relativeQid,
                    avatarLastModifiedTime);
            AvatarManager.showTerminalIcon(terminalType, relativeType);
        }
    }

    @Override protected void startCallFlow() {
        showCalleeInfo();
        // The callee's details go into the shared call record before anything is sent, so every
        // way the call can end has them to save.
        CallRecordData callRecord = getCallInfo();
        callRecord.setQid(relativeQid);
        callRecord.setName(relativeName);
        callRecord.setFlags(flags);
        callRecord.setType(relativeType);
        callRecord.setCountryCode(countryCode);
        // Direction 3 marks an outgoing call that is still ringing.
        CallStats record = getCallRecord();
        record.setDirection(3);
        record.setCallStartTime(System.currentTimeMillis());

        // extraInfo is the callee's account key, which placeCall turns into the SIP URI. The
        // device's own key is built with flags 0 for the comparison below.
        extraInfo = ToolKit.buildNumberKey(countryCode, relativeQid, flags);
        String ownAccount = ToolKit.buildNumberKey(ToolKit.getCountryCode(), ShareState.relativeQid, 0);
        // A call to this device's own account never rings.
        if (TextUtils.equals(extraInfo, ownAccount)) {
            // The screen ends with the busy hint before any request is sent or any ring plays.
            showCallResult("call_he_talking");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("relative_qid", relativeQid);
        params.put("country_code", countryCode);
        params.put("ui_features_control", uiFeaturesControl);
        // The reply arrives in onServerMessage and a failed request in onRequestFailed; a failure
        // in either ends the call with call_he_not_online.
        ServerMessageDispatcher.sendMessage(168, params);
        playRing(ResourceIds2.getRawId("call_out_ring"));
        // 50 * 1000 ms. It is cleared on connect, in showCallResult and in releaseResources; if it
        // fires, the call ends with call_user_busy.
        handler.sendEmptyMessageDelayed(MSG_RING_TIMEOUT, 50 * 1000);
    }

    /**
     * Only the first result counts, and none once connected. The session, if any, is hung up and
     * the hint plays once before the screen finishes.
     */
    private void showCallResult(String hint) {
        // A late answer (168, timeout) must not end a call that has connected.
        if (resultShown || connected) {
            return;
        }
        resultShown = true;
        // A queued place or timeout message must not act after the result.
        handler.removeMessages(MSG_PLACE_CALL);
        handler.removeMessages(MSG_RING_TIMEOUT);
        // hangUp saves the call record, so a call already hung up is not saved a second time.
        if (!hungUp) {
            hangUp();
        }
        // The hint plays from the handler through MSG_SHOW_RESULT, which then finishes the screen.
        handler.obtainMessage(MSG_SHOW_RESULT, hint).sendToTarget();
    }

    private void placeCall() {
        // extraInfo is the account key built in startCallFlow.
        String remoteUri = NgnUriUtils.makeValidSipUri(extraInfo);
        AppLog.debug(TAG, "placeCall:" + extraInfo + ", " + remoteUri + ", video:" + videoCall);
        // Audio and video for a video call, audio only otherwise.
        session = SipManager.getInstance().createOutgoingSession(
                videoCall ? NgnMediaType.AudioVideo : NgnMediaType.Audio);
        session.setRemotePartyUri(remoteUri);
        session.makeCall(remoteUri);
        // This extra reference is released in onDestroy.
        session.incRef();
    }

    @Override
    public void onServerMessage(int messageId, ServerMessage event) {
        // Messages other than 168 go to the parent unchanged.
        if (messageId != 168) {
            super.onServerMessage(messageId, event);
            return;
        }
        // Any code but 1 counts as the callee being offline.
        if (event.getCode() != 1) {
            showCallResult("call_he_not_online");
            return;
        }
        Map<String, Object> data = event.getObjectAsMap();
        if (data != null) {
            // time_stamp is kept only when it is a number, and any numeric type is accepted.
            if (data.get("time_stamp") instanceof Number) {
                timeStamp = ((Number) data.get("time_stamp")).longValue();
            }
            // Only a Boolean false ends the call; a missing is_online or a value of another type
            // leaves it ringing until the callee reports or the timeout fires.
            if (Boolean.FALSE.equals(data.get("is_online"))) {
                showCallResult("call_he_not_online");
            }
        }
    }

    @Override public void onRequestFailed(int requestCode, int method, boolean isSystem) {
        // Failures of other requests are ignored here.
        if (method == 168) {
            showCallResult("call_he_not_online");
        }
    }

    @Override
    public int[][] getMethodCodes() {
        // Appends a row for 168 to the rows of the parent.
        return concatRows(super.getMethodCodes(), new int[][]{{168, 0, 0}});
    }

    @Override
    public void dispatch(int method, Map<String, Object> message) {
        // from is compared with the callee's qid before any method is handled.
        String from = (String) message.get("relative_qid");
        // Customer calls may be answered from another qid, which is then kept as pendingQid.
        if (!TextUtils.equals(relativeQid, from) && !isCustomerCall()) {
            return;
        }
        switch (method) {
            case 8: // the callee is signed in to SIP, or busy
                Object busy = message.get("is_busy");
                // is_busy may be 1 or true; 0, false or no value at all counts as ready. Example:
                // is_busy 0 on the first report posts MSG_PLACE_CALL exactly once.
                if (Integer.valueOf(1).equals(busy) || Boolean.TRUE.equals(busy)) {
                    showCallResult("call_he_talking");
                } else if (!remoteReady) {
                    remoteReady = true;
                    handler.sendEmptyMessage(MSG_PLACE_CALL);
                }
                break;
            case 11: // the callee answered; 1 means with video
                pendingQid = from;
                // Anything but Integer 1, a missing value or true included, means an audio answer.
                videoAnswer = Integer.valueOf(1).equals(message.get("video_answer"));
                break;
            default:
                break;
        }
    }

    @Override public String[] getActions() {
        // Invite events go on to the parent, while registration events are handled in onReceive.
        return new String[]{NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT};
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(intent.getAction())) {
            // A registration OK places the call only when the callee is ready and no session
            // exists yet; registration events stop here and are not passed to the parent.
            NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            if (args != null && args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_OK
                    && remoteReady && session == null) {
                handler.sendEmptyMessage(MSG_PLACE_CALL);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    /**
     * "Declined" is a refusal by the callee, "Busy Here" and "Forbidden" a busy callee, and the
     * temporary failures an unreachable one. Other phrases finish without a hint.
     */
    @Override protected void onCallTerminated(String phrase) {
        if (connected) {
            return;
        }
        declined = "Declined".equals(phrase);
        // Only the first end saves the record; a hangUp before this has already saved it.
        if (!hungUp) {
            hungUp = true;
            CallStats record = getCallRecord();
            record.setDirection(declined ? 2 : 5);
            record.setCallEndTime(System.currentTimeMillis());
            saveCallRecord();
        }
        // The record is saved either way, but a hint that is already playing is not replaced.
        if (resultShown) {
            return;
        }
        if (declined) {
            showCallResult("call_he_not_accept");
        } else if ("Busy Here".equals(phrase) || "Forbidden".equals(phrase)) {
            showCallResult("call_he_talking");
        } else if (isTemporaryFailure(phrase)) {
            showCallResult("call_he_not_online");
        } else {
            // Any other phrase finishes the screen at once without a hint.
            scheduleFinish(0);
        }
    }

    /**
     * The record is saved before the engine call, with direction 2 once the callee declined and 5
     * otherwise.
     */
    @Override protected boolean hangUp() {
        // Setting hungUp first makes MSG_PLACE_CALL and onCallTerminated skip their work from now
        // on.
        hungUp = true;
        handler.removeMessages(MSG_PLACE_CALL);
        CallStats record = getCallRecord();
        record.setDirection(declined ? 2 : 5);
        record.setCallEndTime(System.currentTimeMillis());
        saveCallRecord();
        return super.hangUp();
    }

    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLACE_CALL:
                // Dropped when a session exists, a result is showing or the call was hung up, so
                // repeated posts never place two calls.
                if (session != null || resultShown || hungUp) {
                    return true;
                }
                if (SipManager.isReady()) {
                    placeCall();
                } else {
                    // Registration is renewed; REGISTRATION_OK posts this message again.
                    NVideoSipConnection.reconnectSipService(this);
                }
                return true;
            case MSG_RING_TIMEOUT:
                showCallResult("call_user_busy");
                return true;
            case MSG_SHOW_RESULT:
                playRing(ResourceIds2.getRawId((String) msg.obj), new Runnable() {
                    @Override public void run() {
                        scheduleFinish(0);
                    }
                });
                return true;
            // Unlike the other cases, this one goes on to the parent after marking the record.
            case 10003: // connected: the talk is recorded as an outgoing call
                handler.removeMessages(MSG_RING_TIMEOUT);
                connected = true;
                getCallRecord().setDirection(2);
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void releaseResources() {
        // Drops both timers so that neither fires after the resources are released.
        handler.removeMessages(MSG_RING_TIMEOUT);
        handler.removeMessages(MSG_PLACE_CALL);
    }

    @Override protected void onDestroy() {
        if (session != null) {
            // Balances the incRef of placeCall.
            session.decRef();
        }
        super.onDestroy();
    }
}
