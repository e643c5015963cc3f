/*
 * Incoming-call screen: it finds out who is calling, shows them, rings, and answers or rejects the
 * invite session. initViews takes caller data from the call_incoming_data extra when present;
 * otherwise startCallFlow asks the server with message 175 and posts 30001 after 2000 ms as a
 * fallback, while a successful reply fills the fields through 30002 and shows the call sooner.
 * Message 30001 checks the session is alive, holds a reference on it, fills the call record and,
 * for auto-answer or a switch to TV, posts 30003 to press the video accept button. Hanging up or a
 * remote termination saves the record and finishes.
 */
package com.pelverel.nvideo.sip;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

public abstract class NVideoSipCallInActivityAbstract
        extends NVideoSipCallActivityAbstract {
    /**
     * Set once caller data is known, from the extras, the server reply or the 30001 fallback;
     * after that a late server reply is ignored.
     */
    private boolean callDataReceived;

    private String callerNumber;

    private String numberAttribution;

    private boolean autoAnswer;

    private boolean switchToTv;

    private boolean answerPressed;

    private boolean hangUpPressed;

    /**
     * True only after 30001 took a reference on the session, so onDestroy releases only a
     * reference actually held.
     */
    private boolean sessionRefHeld;

    /**
     * Sends a text message to relativeQid with message_id 11, ShareState.relativeQid, video_answer
     * as 1 or 0, and the call time stamp.
     */
    private void setTranslucentStatus(boolean videoAnswer) {
        HashMap<String, Object> account = new HashMap<>();
        account.put("message_id", 11);
        account.put("relative_qid", ShareState.relativeQid);
        account.put("video_answer", videoAnswer ? 1 : 0);
        account.put("time_stamp", timeStamp);
        ServerMessageDispatcher.sendTextMessage(relativeQid, account);
    }

    /**
     * Resolves the display name, avatar and attribution line. A contact found by callerNumber and
     * countryCode overrides name, flags, type, id, avatar time and country code; its numeric
     * fields are unboxed, so they must be present. Without a stored name the trimmed number is
     * used, shown with a spaced country prefix when the caller's country differs from the local
     * one.
     */
    private void showCallerInfo() {
        String callerText = null;
        relativeName = null;
        if (!TextUtils.isEmpty(callerNumber)) {
            Map<String, Object> record = RelativeBookTable.getRelativeByQid(callerNumber, countryCode);
            if (record != null && !record.isEmpty()) {
                relativeName = (String) record.get("relative_name");
                flags = (Integer) record.get("flags");
                relativeType = (Integer) record.get("relative_type");
                relativeId = (Long) record.get("relative_id");
                avatarLastModifiedTime = (Long) record.get("avatar_last_modified_time");
                countryCode = (String) record.get("country_code");
                callerText = relativeName;
            }
        }

        if (TextUtils.isEmpty(relativeName)) {
            relativeName = ToolKit.trimLastCharacter(callerNumber, flags, relativeType);
            if (!TextUtils.equals(ToolKit.getCountryCode(), countryCode)) {
                callerText = ToolKit.formatNumberWithSpace(countryCode, callerNumber, flags, relativeType, false);
            } else {
                callerText = relativeName;
            }
        }

        TextView tvCallName = (TextView) findViewById(ResourceIds2.getIdId("callName"));
        tvCallName.setText(callerText);
        ImageView requestPhoto = (ImageView) findViewById(ResourceIds2.getIdId("requestPhoto"));
        ImageView terminalType = (ImageView) findViewById(ResourceIds2.getIdId("terminal_type"));

        // relativeId and avatarLastModifiedTime start as -1 and 0 from initViews, so only a
        // matching contact with a stored avatar time loads a personal picture; otherwise a generic
        // one for the number and type is shown.
        if (relativeId == -1 || avatarLastModifiedTime == 0) {
            AvatarManager.showAvatar(requestPhoto, terminalType, callerNumber, flags, relativeType);
        } else {
            AvatarManager.getInstance().displayAvatar(requestPhoto,
                    relativeId, callerNumber,
                    avatarLastModifiedTime);
            AvatarManager.showTerminalIcon(terminalType, relativeType);
        }

        TextView status = (TextView) findViewById(ResourceIds2.getIdId("callStatusText"));
        // INVISIBLE rather than GONE keeps the layout space when there is no attribution or
        // RecordInfo.isSpecial(flags) holds.
        if (TextUtils.isEmpty(numberAttribution) || RecordInfo.isSpecial(flags)) {
            status.setVisibility(View.INVISIBLE);
        } else {
            status.setVisibility(View.VISIBLE);
            status.setText(numberAttribution);
        }
    }

    /**
     * Any pending 30003 is removed first, so repeated calls leave a single auto-answer 1500 ms
     * out.
     */
    private void scheduleAutoAnswer() {
        if (autoAnswer || switchToTv) {
            // answer automatically after a short delay
            handler.removeMessages(30003);
            handler.sendEmptyMessageDelayed(30003, 1500);
        }
    }

    @Override
    public void onServerMessage(int messageId, ServerMessage event) {
        switch (messageId) {
            case 175:
                // Only a reply with code 1 is used, and only before data arrived; it cancels the
                // delayed 30001 fallback and passes the map on as 30002. Any other code leaves the
                // fallback timer running.
                if (event.getCode() == 1) {
                    if (!callDataReceived) {
                        handler.removeMessages(30001);
                        handler.obtainMessage(30002, event.getObjectAsMap())
                                .sendToTarget();
                    }
                }
                break;
            default:
                super.onServerMessage(messageId, event);
                break;
        }
    }

    @Override protected void addExtras(Intent resultIntent) {
        resultIntent.putExtra("call_in", true);
        resultIntent.putExtra("video_call", videoCall);
        resultIntent.putExtra("video_answer", videoAnswer);
    }

    @Override
    protected void setupAcceptButtons(View acceptAudioButton, View acceptVideoButton) {
        acceptVideoButton.setOnClickListener(this);
        acceptAudioButton.setOnClickListener(this);

        acceptAudioButton.setVisibility(View.GONE);
        acceptVideoButton.setVisibility(View.GONE);
    }

    protected abstract void setupButtonLayout(ViewGroup buttonContainer, View hangupButton,
                                              View acceptVideoButton, View acceptAudioButton);

    @Override protected void onCallTerminated(String phrase) {
        // Only the exact phrase Call Cancelled marks the call cancelled. When the local side
        // already hung up, hangUp saved the record; otherwise it is stamped with direction 0 and
        // the end time, then saved.
        cancelled = "Call Cancelled".equals(phrase);
        if (!hungUp) {
            CallStats record = getCallRecord();
            record.setDirection(0);
            record.setCallEndTime(System.currentTimeMillis());

            saveCallRecord();
        }

        scheduleFinish(0);
    }

    /**
     * Sets both flags first, so later accept clicks are ignored and onCallTerminated leaves the
     * record alone, then saves the record with direction 4 before ending the session; the record
     * is saved even when there is no session.
     */
    @Override protected boolean hangUp() {
        hangUpPressed = true;
        hungUp = true;
        CallStats record = getCallRecord();
        record.setDirection(4);
        record.setCallEndTime(System.currentTimeMillis());
        saveCallRecord();

        return super.hangUp();
    }

    @Override
    public int[][] getMethodCodes() {
        // Adds one row for message 175, the server reply handled in onServerMessage, to the
        // parent's rows.
        int[][] methodCodes = {
                {175, 0, 0},
        };
        return concatRows(super.getMethodCodes(), methodCodes);
    }

    @Override public boolean isPersistent() {
        return true;
    }

    @Override protected void initViews() {
        // The parent must run first: it creates the handler and looks up the buttons used below.
        super.initViews();

        AppLog.debug("NVideoSipCallInActivityAbstract", "init...");
        Intent intent = getIntent();

        HashMap<String, Object> data = (HashMap<String, Object>) intent.getSerializableExtra("call_incoming_data");
        AppLog.debug("NVideoSipCallInActivityAbstract", "call data is:" + data);
        if (data != null) {
            relativeQid = (String) data.get("relative_qid");
            // customer_flag, relative_type, auto_answer, time_stamp and ui_features_control are
            // unboxed, so they must be present in the map.
            boolean customerFlag = (Boolean) data.get("customer_flag");
            if (customerFlag) {
                callerNumber = (String) data.get("customer_number");
                flags = 8;
            } else {
                String sipAccount = (String) data.get("sip_account");
                // An account without an underscore is itself the caller number; for example 12345
                // stays 12345, while 12345_2 splits in two and relativeQid is used instead.
                String[] parts = sipAccount.split("_");
                if (parts == null || parts.length != 1) {
                    callerNumber = relativeQid;
                } else {
                    callerNumber = sipAccount;
                }
                flags = 0;
            }

            relativeType = (Integer) data.get("relative_type");
            numberAttribution = (String) data.get("number_attribution");
            autoAnswer = (Boolean) data.get("auto_answer");
            timeStamp = (Long) data.get("time_stamp");
            uiFeaturesControl = (Integer) data.get("ui_features_control");
            // String.valueOf turns a missing country_code into the text "null".
            countryCode = String.valueOf(data.get("country_code"));

            Boolean sw = (Boolean) data.get("switch_to_tv");
            switchToTv = sw != null && sw;
            callDataReceived = true;
        } else {
            // Without extras the caller is unknown, and callDataReceived false makes startCallFlow
            // query the server.
            relativeType = -1;
            numberAttribution = null;
            autoAnswer = false;
            timeStamp = 0;
            switchToTv = false;
            callDataReceived = false;
        }

        relativeId = -1;
        avatarLastModifiedTime = 0;
        // A missing session_id gives -1; when no session is found, startCallFlow finishes the
        // screen.
        session = NgnAVSession.getSession(intent.getLongExtra("session_id", -1));
        // If audio and camera are already allowed the flow starts now; otherwise it starts from
        // onRequestPermissionsResult.
        if (requestRequiredPermissions()) {
            startCallFlow();
        }
    }

    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 30002: // caller data received from the server
                // Ignored once data is known; relative_type and customer_flag are unboxed and must
                // be present. Afterwards 30001 is posted at once instead of waiting for the
                // fallback.
                if (!callDataReceived) {
                    Map<String, Object> data = (Map<String, Object>) msg.obj;
                    relativeQid = (String) data.get("relative_qid");
                    relativeName = (String) data.get("relative_name");
                    relativeType = (Integer) data.get("relative_type");
                    numberAttribution = (String) data.get("number_attribution");
                    countryCode = String.valueOf(data.get("country_code"));
                    boolean customerFlag = (Boolean) data.get("customer_flag");
                    if (customerFlag) {
                        callerNumber = (String) data.get("customer_number");
                        flags = 8;
                    } else {
                        callerNumber = relativeQid;
                        flags = 0;
                    }

                    callDataReceived = true;
                    handler.sendEmptyMessage(30001);
                }
                return true;
            case 30001: // show the incoming call
                // Marking data as received here also covers the fallback case, so a later server
                // reply is dropped; removing queued 30001 messages keeps the delayed fallback from
                // running a second time.
                callDataReceived = true;
                handler.removeMessages(30001);
                AppLog.debug("NVideoSipCallInActivityAbstract", "handleMessage, MESSAGE_CALL_IN");
                // A session that is gone or ending finishes the screen without showing the call.
                if (session == null || session.getState() == NgnInviteSession.InviteState.TERMINATED
                        || session.getState() == NgnInviteSession.InviteState.TERMINATING) {
                    scheduleFinish(0);
                    return true;
                }

                // Released in onDestroy.
                session.incRef();
                sessionRefHeld = true;
                // With no qid, the country and number are parsed from the remote party URI, and the
                // number is the caller's.
                if (TextUtils.isEmpty(relativeQid)) {
                    String[] parts = ToolKit.getCountryAndNumber(session.getRemotePartyUri());
                    countryCode = parts[0];
                    relativeQid = parts[1];
                    callerNumber = relativeQid;
                }
                // Video or audio comes from the session's media type, not from the call data.
                videoCall = NgnMediaType.isVideoType(session.getMediaType());
                AppLog.debug("NVideoSipCallInActivityAbstract", "videoCall:" + videoCall);
                showCallerInfo();
                setupButtonLayout(buttonContainer,
                        hangupButton,
                        acceptVideoButton,
                        acceptAudioButton);

                // When switching to TV all buttons are hidden, so the call is answered only by the
                // 30003 auto-answer.
                if (switchToTv) {
                    acceptVideoButton.setVisibility(View.GONE);
                    acceptAudioButton.setVisibility(View.GONE);
                    hangupButton.setVisibility(View.GONE);
                }

                // Call info and stats are filled now with direction 1 and the start time; hangUp
                // or onCallTerminated later overwrite the direction and set the end time.
                CallRecordData callRecord = getCallInfo();
                callRecord.setQid(callerNumber);
                callRecord.setName(relativeName);
                callRecord.setFlags(flags);
                callRecord.setType(relativeType);
                callRecord.setCountryCode(countryCode);
                CallStats record = getCallRecord();
                record.setDirection(1);
                record.setCallStartTime(System.currentTimeMillis());
                scheduleAutoAnswer();
                return true;

            case 30003:
                // 切回电视或者自动接听时，直接显示点击其中一个点击按钮
                acceptVideoButton.performClick();
                return true;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected void releaseResources() {
    }

    @Override public void onClick(View v) {
        int vid = v.getId();
        if (vid == ResourceIds2.getIdId("accept_video_button")) {
            // Only the first accept counts, and none after hang-up; the peer is notified before
            // the session is accepted.
            if (!answerPressed && !hangUpPressed) {
                answerPressed = true;
                videoAnswer = true;
                setTranslucentStatus(videoAnswer);
                acceptCall();
            }
        } else if (vid == ResourceIds2.getIdId("accept_audio_button")) {
            if (!answerPressed && !hangUpPressed) {
                answerPressed = true;
                videoAnswer = false;
                setTranslucentStatus(videoAnswer);
                acceptCall();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override protected void onDestroy() {
        // A pending auto-answer must not click a button after the screen is gone.
        handler.removeMessages(30003);
        if (session != null && sessionRefHeld) {
            session.decRef();
        }
        super.onDestroy();
    }

    @Override protected void startCallFlow() {
        if (session == null) {
            finish();
        }

        if (session != null) {
            // Known data shows the call at once; otherwise the server is asked using the session's
            // remote display name, and 30001 fires after 2000 ms even without a reply, using
            // whatever is known then.
            if (callDataReceived) {
                handler.sendEmptyMessage(30001);
            } else {
                String sipAccount = session.getRemotePartyDisplayName();
                HashMap<String, Object> account = new HashMap<>();
                account.put("sip_account", sipAccount);
                ServerMessageDispatcher.sendMessage(175, account);

                handler.sendEmptyMessageDelayed(30001, 2000);
            }
        }
        // The incoming ring loops until the finish path or onDestroy stops the player.
        playRing(ResourceIds2.getRawId("in_call_music"));
    }
}
