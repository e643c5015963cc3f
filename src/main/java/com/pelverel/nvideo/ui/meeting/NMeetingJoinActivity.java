/*
 * Joins a video meeting by room number and optional PIN, then hands the connected call to the
 * meeting screen. The join button either starts registration directly or, with no room typed,
 * sends server request 400. The reply to that request fills in the room and then starts
 * registration. Registration adds a server peer and waits for SIP login; on REGISTRATION_OK a
 * delayed TM_REINVITE_SERVER places the audio/video call to room@server. A CONNECTED invite event
 * launches the meeting activity. Server message 0 replaces the device-based identity, domain and
 * ports with account settings. The static fields carry room, server and MQTT parameters over to
 * the meeting screens.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.call.SipMessageListener;
import com.pelverel.nvideo.ui.call.SipService;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.tinyWRAP.MediaSessionMgr;

public final class NMeetingJoinActivity extends AbstractStandardActivity implements
                                                                         Handler.Callback,
                                                                         View.OnClickListener,
                                                                         AdapterView.OnItemSelectedListener,
                                                                         ServerManager.CallStateListener,
                                                                         SipMessageListener {
    private static final String LOG_TAG = NMeetingJoinActivity.class.getCanonicalName();

    /**
     * Backing list of the server spinner; static, so initViews clears it before refilling, and
     * server message 0 replaces it with the single configured server. Spinner positions index
     * straight into it.
     */
    private static final List<String> meetingServers = new LinkedList<String>();

    /**
     * Parameters of the last MQTT message 1015, kept statically so NMeetingMultiChannelActivity
     * can apply them once it starts; that activity sets it back to null, and startRegistration
     * clears it before each attempt.
     */
    public static Map<String, Object> mqttParams;

    private String              userName;
    /**
     * Defaults for the device-based login; only server message 0 replaces the password, and
     * onClick resets sipPort whenever no server config has arrived.
     */
    private String              sipPassword = "1234";
    private int                 sipPort = 1883;
    private String              sipDomain;
    /**
     * Host part of the call URI and the meeting_server extra; set by spinner selection, by onClick
     * in manual mode or by server message 0.
     */
    public static String        meetingServer;
    public static int           meetingServerPort = 50160;
    /**
     * Port passed to startSipService; in manual mode it is copied from meetingServerPort.
     */
    private int                 meetingPort;
    private String              displayName;
    public static String        meetingRoom;
    public static String        meetingRoomPin;
    private boolean             secureTransport;

    private View       waitingView;
    private TextView   logHintView;
    private EditText   roomEdit;
    private EditText   pinEdit;
    private Button     joinButton;
    private Spinner    serverInfo;

    /**
     * Handler(Callback) routes every delayed TM_* message below to handleMessage on the thread
     * that created the activity.
     */
    private Handler              handler = new Handler(this);

    private boolean      useAltActivity               = false;
    /**
     * False from startRegistration until REGISTRATION_OK or the first UNREGISTRATION_OK, so the
     * login-failed toast appears at most once per attempt.
     */
    private boolean              serverPeerRegistered;
    /**
     * Once server message 0 has arrived, onClick and onItemSelected stop overwriting user name,
     * domain and ports with the spinner choice.
     */
    private boolean              fromServerConfig;

    protected NgnAVSession avSession;

    /**
     * Message codes for handleMessage; TM_REINVITE_SERVER places the call, and
     * TM_JOIN_BUTTON_ENABLE re-enables joining after a call attempt.
     */
    private static final int TM_REFRESH_SERVER_PEER = 1;
    private static final int TM_REINVITE_SERVER     = 2;
    private static final int TM_HOLD_ACTIVITY       = 3;
    private static final int TM_JOIN_BUTTON_ENABLE  = 4;
    private static final int TM_RESET_VIEWS         = 5;

    private boolean refreshRequired;

    /**
     * True when the launch intent named a room; then server message 0 starts registration at once
     * instead of waiting for the join button.
     */
    private boolean             roomFromIntent = false;
    /**
     * Set when the server assigned a room, so returning to this screen clears the room and PIN
     * fields.
     */
    private boolean             resetOnResume = false;

    @Override
    public int[][] getListeningServerMessages() {
        // Rows for server message 0 and request 400, the two codes onServerMessageReceived
        // handles, appended after the base class's codes.
        int[][] messages = new int[][] {
          {0, 0, 0},
          {400, 0, 0}
        };
        return concatRows(super.getMethodCodes(), messages);
    }

    @Override
    public String[] getListeningSipMessages() {
        return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
        };
    }

    @Override
    public boolean canBackgroundRunning() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Logger.log(LOG_TAG, "handleMessage() " + msg.what);
        switch (msg.what) {
            case TM_REFRESH_SERVER_PEER:
                // Refresh is skipped if the server manager is not ready yet; this runs 50 ms after
                // applyIntentRoom.
                if (ServerManager.getInstance().isReady()) {
                    ServerManager.getInstance().refresh();
                    joinButton.requestFocus();
                }
                return true;

            case TM_REINVITE_SERVER:
                // Posted 500 ms after REGISTRATION_OK, or by startRegistration when SIP is already
                // registered.
                startOutgoingCall();
                return true;

            case TM_HOLD_ACTIVITY:
                waitingView.setVisibility(View.INVISIBLE);
                hideProgress();
                return true;

            case TM_JOIN_BUTTON_ENABLE:
                joinButton.setEnabled(true);
                return true;

            case TM_RESET_VIEWS:
                waitingView.setVisibility(View.INVISIBLE);
                return true;
        }
        return true;
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds.getLayout("os_meeting_join_activity"));

        // The device id is the default identity; AppConfig.userId is what startOutgoingCall later
        // passes to makeCall.
        userName = DeviceUtil.getDeviceId();
        AppConfig.userId = userName;

        waitingView = findViewById(ResourceIds.getId("waitting_view"));
        waitingView.setVisibility(View.INVISIBLE);

        logHintView = (TextView)findViewById(ResourceIds.getId("meeting_local_info"));
        logHintView.setText(userName);

        meetingServers.clear();
        meetingServers.add("sip.meeting.example");
        meetingServers.add("192.168.2.206");
        meetingServers.add("192.168.199.23");
        serverInfo = (Spinner) findViewById(ResourceIds.getId("meeting_server_ip"));
        serverInfo.setOnItemSelectedListener(this);
        // Spinner reports its initial selection through onItemSelected, so meetingServer starts as
        // the first list entry.
        populateServerSpinner();
        roomEdit = (EditText)findViewById(ResourceIds.getId("meeting_room"));
        pinEdit = (EditText)findViewById(ResourceIds.getId("meeting_room_pin"));

        joinButton = (Button)findViewById(ResourceIds.getId("ok_button"));
        joinButton.setOnClickListener(this);
        joinButton.requestFocus();

        // Both listeners are removed again in onDestroy.
        ServerManager.addListener(this);
        SipService.addSipMessageListener(this);

        applyIntentRoom(getIntent());
    }

    private void applyIntentRoom(Intent intent) {
        // A missing room_id extra sets the static meetingRoom to null; the PIN is read only when a
        // room is present.
        meetingRoom = intent.getStringExtra("room_id");
        if (meetingRoom != null) {
            roomFromIntent = true;
            roomEdit.setText(meetingRoom);
            if (roomFromIntent) {
                meetingRoomPin = intent.getStringExtra("room_pin");
                pinEdit.setText(meetingRoomPin);
            }
        }

        // Posted for every launch and every onNewIntent, whether or not the intent carried a room.
        handler.sendEmptyMessageDelayed(TM_REFRESH_SERVER_PEER, 50);
    }

    @Override
    public boolean onMqttMessageReceived(int message, Map<String, Object> params) {
        // Only message 1015 is consumed (returns true); its params are stored for the
        // multi-channel meeting screen.
        switch (message) {
            case 1015:
                mqttParams = params;
                return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.getId("ok_button")) {
            // Manual mode: the selected spinner entry becomes server, SIP domain and display name,
            // with the port taken from meetingServerPort.
            if (!fromServerConfig) {
                userName = DeviceUtil.getDeviceId();
                AppConfig.userId = userName;
                meetingServer = meetingServers.get(serverInfo.getSelectedItemPosition());
                sipDomain = meetingServer;

                meetingPort = meetingServerPort;

                displayName = meetingServer;
                sipPort = 1883;
            }
            // Re-enabled by TM_JOIN_BUTTON_ENABLE, which startOutgoingCall posts 10 s later, or
            // when the SIP login fails.
            joinButton.setEnabled(false);

            // Empty room: ask the server for one via request 400, whose reply in
            // onServerMessageReceived fills the fields and starts registration; otherwise register
            // straight away.
            meetingRoom = roomEdit.getText().toString();
            if (TextUtils.isEmpty(meetingRoom)) {
                // No room entered: ask the server for one, optionally by PIN
                String pinCode = pinEdit.getText().toString();
                if (!TextUtils.isEmpty(pinCode)) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("room_pin", pinCode);
                    ServerManager.sendRequest(400, params);
                } else {
                    ServerManager.sendRequest(400);
                }
            } else {
                startRegistration();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners go first so the teardown below sends no events here; the peer key is built the
        // same way as in startRegistration.
        SipService.removeSipMessageListener(this);
        ServerManager.removeListener(this);
        ServerManager.removeServerPeer(userName+"@"+sipDomain);
        ServerManager.clear();
        SipService.stopSipService(this);

        super.onDestroy();
    }

    private void populateServerSpinner() {
        // The adapter wraps the static list itself, so it is rebuilt whenever that list is
        // replaced.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getApplicationContext(),ResourceIds.getLayout("os_meeting_server_item"),
                meetingServers);

        dataAdapter.setDropDownViewResource(ResourceIds.getLayout("os_meeting_server_dropdown_item"));
        serverInfo.setAdapter(dataAdapter);
    }

    @Override
    public void onServerMessageReceived(int what, ServerMessage message) {
        // Only messages of type 1 are acted on.
        if (message.getType() != 1) {
            return;
        }
        switch (what) {
        case 0:
            // Account config: switches to the server-provided identity; e.g. country_code 44 and
            // tenant suffix "tv" give userName "44_tv". A missing or non-Integer country_code or
            // meeting_server_port throws on the cast or unboxing.
            fromServerConfig = true;
            Map<String, Object> params = message.getParams();
            userName = ((Integer)params.get("country_code")).intValue() + "_" + AppConfig.tenantSuffix;
            sipPassword = (String)params.get("password");
            sipDomain = AccountConfig.getSipDomain();
            secureTransport = AccountConfig.isSecureTransport();
            meetingPort = AccountConfig.getMeetingPort();
            meetingServer = (String)params.get("meeting_server_domain");
            meetingServerPort = (Integer)params.get("meeting_server_port");

            // The spinner now offers only the configured meeting server domain.
            meetingServers.clear();
            meetingServers.add(meetingServer);
            populateServerSpinner();

            displayName = AccountConfig.getDisplayName();
            sipPort = AccountConfig.getSipPort();
            refreshRequired = true;
            if (userName == null && ActivityStack.getCurrent() != null && ActivityStack.getCurrent().getPrefix() != null) {
                userName = ActivityStack.getCurrent().getPrefix() + AccountConfig.getMode();
            }
            if (userName == null) {
                userName = DeviceUtil.getDeviceId();
                AppConfig.userId = userName;
            } else {
                // The hint shows AppConfig.userId, not the newly built userName.
                logHintView.setText(AppConfig.userId);
            }
            // Without a room from the intent, config only prepares state; the join button starts
            // registration later.
            if (!roomFromIntent) {
                return;
            }
            resetOnResume = false;
            break;
        // Server-assigned room: room_id is an Integer, e.g. 1234 becomes "1234". Writing it into
        // the edit fields matters because startOutgoingCall rereads the room and PIN from them.
        case 400:
            resetOnResume = true;
            params = message.getParams();
            meetingRoom = String.valueOf((Integer) params.get("room_id"));
            roomEdit.setText(meetingRoom);
            meetingRoomPin = (String) params.get("room_pin");
            pinEdit.setText(meetingRoomPin);
            break;
        default:
            return;
        }
        startRegistration();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {
        // Always records the server; in manual mode the SIP domain and port follow it.
        meetingServer = (String)parent.getItemAtPosition(pos);
        refreshRequired = false;
        if (!fromServerConfig) {
            sipDomain = meetingServer;
            meetingPort = meetingServerPort;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {
        // Events while not resumed are ignored; once the meeting activity covers this one, it
        // handles them instead.
        if (!resumed) {
            return;
        }
        Logger.log(LOG_TAG, "onSipMessageReceived() " + action);
        if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
            NgnRegistrationEventArgs eventArgs = (NgnRegistrationEventArgs) args;
            if(eventArgs == null){
                return;
            }
            NgnRegistrationEventTypes type = eventArgs.getEventType();

            if (type == NgnRegistrationEventTypes.REGISTRATION_OK) {
                serverPeerRegistered = true;
                // Removing first means repeated REGISTRATION_OK events still place only one call.
                handler.removeMessages(TM_REINVITE_SERVER);
                handler.sendEmptyMessageDelayed(TM_REINVITE_SERVER, 500);
            } else if (type == NgnRegistrationEventTypes.UNREGISTRATION_OK) {
                if (!serverPeerRegistered) {
                    serverPeerRegistered = true;
                    ToastUtils.show(ResourceIds.getString("meeting_server_login_failed"));
                    joinButton.setEnabled(true);
                }

                waitingView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (!NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            return;
        }

        NgnInviteEventArgs eventArgs = (NgnInviteEventArgs) args;
        if(eventArgs == null){
            return;
        }
        NgnInviteEventTypes type = eventArgs.getEventType();
        String phrase = eventArgs.getPhrase();
        Logger.log(LOG_TAG, "action=" + action + ", " + type + ", "  + phrase);
        switch (type) {
        case INPROGRESS:
        case RINGING:
            break;
        // Launches the meeting screen and falls through so the waiting view is hidden for both
        // connect and termination.
        case CONNECTED:
            ToastUtils.show(ResourceIds.getString("meeting_server_login_ok"));
            launchMeetingActivity();
            // falls through
        case TERMINATED:
            handler.sendEmptyMessage(TM_RESET_VIEWS);
            return;
        case SIP_RESPONSE:
            // Only this response phrase is reported, as a PIN error; other SIP responses are
            // ignored.
            if (phrase != null && phrase.indexOf("Forbidden(TP-BridgePin header missing") >= 0) {
                ToastUtils.show(ResourceIds.getString("meeting_server_login_pin_error"));
            }
        }
    }

    private void startRegistration() {
        // Clears layout parameters left from an earlier meeting so the next meeting screen doesn't
        // apply them.
        mqttParams = null;
        serverPeerRegistered = false;
        waitingView.setVisibility(View.VISIBLE);
        refreshRequired = true;
        // Peer key has the form userName@sipDomain, matching the key removed in onDestroy.
        ServerManager.addServerPeer(userName + "@" + sipDomain);
        SipService.addSipMessageListener(this);
        // Already registered means no REGISTRATION_OK will arrive, so the call is scheduled
        // directly; otherwise the registration event schedules it.
        if (SipService.isSipRegistered()) {
            handler.sendEmptyMessageDelayed(TM_REINVITE_SERVER, 500);
        } else {
            SipService.startSipService(this, "86", userName, sipPassword, AppConfig.userId,
                    sipDomain, meetingPort, secureTransport, null);
        }
    }

    private void startOutgoingCall() {
        // The join button comes back 10 s after each call attempt, whatever the outcome.
        handler.sendEmptyMessageDelayed(TM_JOIN_BUTTON_ENABLE, 10000);
        MediaSessionMgr.defaultsSetVideoZeroArtifactsEnabled(true);

        // Room is reread from the field; e.g. room "1001" on server "host" gives "sip:1001@host".
        meetingRoom = roomEdit.getText().toString();
        String remoteUri = "sip:" + meetingRoom + "@" + meetingServer;
        Logger.log(LOG_TAG, "callOut() remoteUri:" + remoteUri);

        avSession = SipService.getInstance().createOutgoingAVSession(NgnMediaType.AudioVideo);
        avSession.setMicrophoneMute(true);
        avSession.setRemotePartyUri(remoteUri);
        meetingRoomPin = pinEdit.getText().toString();
        // The PIN travels as the room_pin header extra only when non-empty.
        HashMap<String, String> ext = new HashMap<String, String>();
        if (!TextUtils.isEmpty(meetingRoomPin)) {
            ext.put("room_pin", meetingRoomPin);
        }
        if (AppConfig.userId == null) {
            AppConfig.userId = userName;
        }
        avSession.makeCall(remoteUri, ext, AppConfig.userId);
        // Takes a reference on the session, whose id launchMeetingActivity passes on as
        // session_id.
        avSession.incRef();
    }

    private void launchMeetingActivity() {
        // Cleared so later server config messages don't start another join on their own.
        roomFromIntent = false;
        Intent intent = new Intent();
        intent.putExtra("call_in", false);
        intent.putExtra("video_call", true);
        intent.putExtra("video_answer", true);
        if (avSession != null) {
            intent.putExtra("session_id", avSession.getId());
        }
        intent.putExtra("relative_qid", userName);
        intent.putExtra("relative_name", userName);
        intent.putExtra("flags", 0);
        intent.putExtra("time_stamp", System.currentTimeMillis());
        intent.putExtra("ui_features_control", 0);
        intent.putExtra("country_code", "86");
        intent.putExtra("relative_type", 0);

        intent.putExtra("meeting_server", meetingServer);
        intent.putExtra("room_id", meetingRoom);
        if (!TextUtils.isEmpty(meetingRoomPin)) {
            intent.putExtra("room_pin", meetingRoomPin);
        }
        // The target activity class comes from ActivityStack by index; useAltActivity selects 15
        // instead of 16.
        intent.setClass(NMeetingJoinActivity.this, ActivityStack.getInstance().getActivityClass(
                useAltActivity ? 15 : 16));
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reused instance: applies the new intent's room and PIN as at creation.
        applyIntentRoom(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a server-assigned room, the fields are emptied when the user comes back.
        if (resetOnResume) {
            meetingRoom = null;
            roomEdit.setText(meetingRoom);
            meetingRoomPin = null;
            pinEdit.setText(meetingRoomPin);
            resetOnResume = false;
        }

        // Runs on every resume, the first included; the next join restarts SIP through
        // startRegistration.
        SipService.stopSipService(this);
    }
}
