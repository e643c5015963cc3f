/*
 * Runs the app's SIP client as an Android started service: it builds and configures the SIP
 * engine, registers an account, and passes SIP events on to listeners. startSipService packs
 * account and server settings into an Intent. onStartCommand resolves them and calls
 * sipConnectAction, which stores them and posts MESSAGE_SIP_INIT to mHandler. The handler waits
 * for ServerManager, configures the engine, and then registers, arming a watchdog that tears the
 * stack down and re-initializes it if no REGISTRATION_OK arrives. The service listens to its own
 * fan-out of SIP events, and static helpers reach the live instance through mInstance.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.SipRegistry;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.FileStore;
import com.pelverel.nvideo.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.events.NgnStackEventArgs;
import org.fenvavia.ngn.events.NgnStackEventTypes;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipEventListener;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.RecorderCallback;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Only one instance is reachable at a time: mInstance is set in onCreate and cleared in onDestroy,
 * and the static helpers return a default or do nothing while it is null.
 */
public final class SipService extends Service implements ServerManager.CallStateListener, SipMessageListener, INgnSipEventListener {

    private static final String TAG = SipService.class.getCanonicalName();
    private static SipService mInstance;
    /**
     * Milliseconds within which sipConnectAction drops a request whose settings equal the current
     * ones, measured from the last state change.
     */
    private static final int MIN_START_INTERVAL = 1000;

    /**
     * Connection lifecycle kept in mState. It moves only through changeState, which also stamps
     * mStateStartTime. REGISTED is set on REGISTRATION_OK, and NONE is set on a STOP_OK stack
     * event or in onDestroy.
     */
    enum SipState {
        SIP_STATE_NONE,
        SIP_STATE_INITING,
        SIP_STATE_REGISTERING,
        SIP_STATE_REGISTED,
        SIP_STATE_SPOPPING,
    }

    private SipState mState = SipState.SIP_STATE_NONE;
    /**
     * Handler message codes. STACK_STOP tears the stack down and posts INIT again after
     * TIMESS_RELOGIN seconds, so the handler forms a restart loop.
     */
    private static final int MESSAGE_SIP_INIT = 1;
    private static final int MESSAGE_SIP_REGISTER = 2;
    private static final int MESSAGE_SIP_CALL_INCOMING = 4;
    /**
     * Milliseconds between configuring a newly created engine and sending the first register
     * request.
     */
    private static final int DELAY_START_STACK = 100;
    private static final int MESSAGE_SIP_STACK_STOP = 5;
    private static final int MAX_SIP_MESSAGE_TIME = (30 * 60) * 1000;
    /**
     * Static flag set through enableCallinActivity. While it is false, incoming-call messages are
     * retried once a second until 2000 ms have passed since it was disabled.
     */
    private static boolean isCallinActivityEnabled = true;
    private static long mCallinActivityTime;

    private INgnSipService mSipService;
    private static final String LIBS = "libs";
    /**
     * APK entry prefix that copySoFiles extracts. The prefix is stripped, so "lib/armeabi/libx.so"
     * is written as "libx.so" under the files "libs" directory.
     */
    private static final String LIB_PATH = "lib/armeabi/";
    /**
     * Process-wide guard that is set before the copy is attempted. The extraction therefore runs
     * at most once per process, even if it fails or a later call passes forceReCopy.
     */
    private static boolean hasCopyedLibFiles = false;
    private static final boolean IS_TEST_P2P = false;
    private static final boolean IS_TEST_NO_AUTH = false;
    private static final String TEST_P2P_HOST = "203.0.113.10";
    private static final int TEST_P2P_HOST_PORT = 50060;
    private static final String TEST_P2P_PASSWORD = "YOUR_TEST_PASSWORD";
    private static final int TEST_NO_AUTH_HOST_PORT = 50060;
    /**
     * Time of the last changeState. sipConnectAction also resets it so that forced restarts are at
     * least 5 s apart.
     */
    private long mStateStartTime;

    /**
     * Current connection settings. sipConnectAction compares incoming requests against these
     * fields to spot repeats.
     */
    private String mSipAccount;
    private String mSipPassword;
    private String mSipServerHost;
    private int mSipServerPort;
    private boolean mSipEncrypt;
    /**
     * Created once in initSip. While it is non-null, later INIT messages skip configuration and
     * register at once. onDestroy releases it.
     */
    private NgnEngine mEngine;
    private long mLastSipMessageTime = 0;
    /**
     * Taken from the "remote_relative_qid" extra and only ever replaced by a non-empty value.
     * While it is set, successful registration and incoming invites are reported to it through
     * ServerManager.notifyRemote.
     */
    private String mRemoteQid;
    /**
     * Used twice: as the number of seconds the STACK_STOP step waits before re-init, and as the
     * largest STOP_OK count that still triggers an automatic re-init.
     */
    private static final int TIMESS_RELOGIN = 5;
    /**
     * Counts STOP_OK stack events. It is reset to 0 in initSip only when a new engine is created.
     */
    private int mSipRegisterCounter = 0;
    /**
     * Registration watchdog in milliseconds. configEngine gives the engine's own registration
     * timeout twice this value, 10000 ms.
     */
    private static final int TIMEOUT_SIP_REGISTER = 5000;
    /**
     * Static map from each listener to the actions it asked for. It is concurrent, so
     * onSipEventArrived can iterate it while listeners are added or removed. ConcurrentHashMap
     * rejects null keys and values, which is why the add path filters nulls.
     */
    private static ConcurrentHashMap<SipMessageListener, String[]> mListeners = new ConcurrentHashMap<>();

    /**
     * Built with the default constructor while the service is constructed, so every state-machine
     * step runs serially on that thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log(TAG, "handleMessage()" + msg.what);
            // onDestroy nulls mHandler, and messages still queued at that point are then ignored.
            if (mHandler == null) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_SIP_INIT:
                    // Drops any further queued INIT so that repeated requests collapse into one
                    // pass.
                    mHandler.removeMessages(MESSAGE_SIP_INIT);

                    changeState(SipState.SIP_STATE_INITING);
                    DeviceUtil.refreshNetworkInfo(SipService.this);
                    // Polls every 100 ms until ServerManager reports ready, calling
                    // ServerManager.start(true) on each pass.
                    if (ServerManager.isReady()) {
                        initSip();
                    } else {
                        ServerManager.start(true);

                        mHandler.sendEmptyMessageDelayed(MESSAGE_SIP_INIT, 100);
                    }
                    break;
                case MESSAGE_SIP_REGISTER:
                    changeState(SipState.SIP_STATE_REGISTERING);

                    registerToServer(mSipAccount, mSipPassword);
                    break;
                case MESSAGE_SIP_STACK_STOP:
                    changeState(SipState.SIP_STATE_SPOPPING);

                    // stopSipStack also nulls mSipService, so the next register step fetches the
                    // SIP service from the engine again.
                    mHandler.removeMessages(MESSAGE_SIP_STACK_STOP);
                    stopSipStack();

                    mHandler.sendEmptyMessageDelayed(MESSAGE_SIP_INIT, 1000 * TIMESS_RELOGIN);

                    break;
                case MESSAGE_SIP_CALL_INCOMING:
                    mHandler.removeMessages(MESSAGE_SIP_CALL_INCOMING);

                    // While the call-in activity is disabled, retry for a short while before forcing it on
                    if (!isCallinActivityEnabled && System.currentTimeMillis() - mCallinActivityTime <= 2000) {
                        // The retry carries the same session id. For example, if the activity is
                        // disabled at t=0 and a call arrives at 500 ms, it is retried at 1500 ms,
                        // and at 2500 ms the 2000 ms window has passed, so the call is handled.
                        Message retryMessage = mHandler.obtainMessage(MESSAGE_SIP_CALL_INCOMING, msg.obj);
                        mHandler.sendMessageDelayed(retryMessage, 1000);
                        return;
                    }
                    isCallinActivityEnabled = true;
                    processIncomingCall((Long) msg.obj);
                    break;
            }
        }
    };

    /**
     * The four event actions delivered to onSipEventArrived once registerToServer installs this
     * service as the stack listener.
     */
    @Override
    public String[] getListeningEvents() {
        return new String[]{NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
                NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT,
                NgnStackEventArgs.ACTION_STACK_EVENT

        };
    }

    /**
     * The same four actions. They are used when the service adds itself to mListeners, so every
     * event it receives is also passed on to its own onSipMessageReceived.
     */
    @Override
    public String[] getListeningSipMessages() {
        return new String[]{NgnInviteEventArgs.ACTION_INVITE_EVENT,
                NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
                NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT,
                NgnStackEventArgs.ACTION_STACK_EVENT
        };
    }

    /**
     * Ignores null listeners and listeners that ask for no actions. The action array is read once
     * here, so later changes to what a listener returns are not seen.
     */
    public static void addSipMessageListener(SipMessageListener listener) {
        if (listener == null || mListeners.contains(listener)) {
            return;
        }
        String[] messages = listener.getListeningSipMessages();
        if (messages == null || messages.length == 0) {
            return;
        }
        mListeners.put(listener, messages);
    }

    public static void removeSipMessageListener(SipMessageListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.remove(listener);
    }

    /**
     * Marks call-in as enabled and stops if the session no longer exists. Otherwise it opens the
     * call screen with the session id. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
     * started from a Service context.
     */
    private void processIncomingCall(long callSessionId) {

        Logger.log(TAG, "processIncomingCall:" + callSessionId);

        ActivityStack stack = ActivityStack.getInstance();
        stack.setCallinEnabled(true);
        NgnAVSession session = NgnAVSession.getSession(callSessionId);
        if (session == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, stack.getActivityClass(9));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("session_id", callSessionId);
        intent.putExtra("relative_qid", AppConfig.relativeQid);
        startActivity(intent);

        ServerManager.notifyRemote(mRemoteQid, 37);
    }

    /**
     * Does nothing until registration has set mSipService, and does nothing again after
     * stopSipStack clears it.
     */
    public static void setRecorderCallback(RecorderCallback cb) {
        if (mInstance == null || mInstance.mSipService == null) {
            return;
        }
        NgnSipStack stack = mInstance.mSipService.getSipStack();
        if (stack == null) {
            return;
        }

        stack.setRecorderCallback(cb);
    }

    private void changeState(SipState state) {

        Logger.log(TAG, "changeState() " + mState + " to " + state);

        mStateStartTime = System.currentTimeMillis();

        mState = state;
    }

    public static SipService getInstance() {
        return mInstance;
    }

    /**
     * Returns the enum constant's name, and NONE when no service instance exists.
     */
    public static String getSipStatus() {
        return (mInstance == null) ? "" + SipState.SIP_STATE_NONE : "" + mInstance.mState;
    }

    /**
     * True only when the SIP service reports registered and the stack is also STARTED. A
     * registration that is still flagged on a stopped stack counts as not registered.
     */
    public static boolean isSipRegistered() {
        if (mInstance == null) {
            return false;
        }

        if (mInstance.mSipService == null) {
            return false;
        }

        return mInstance.mSipService.isRegistered() && mInstance.mSipService.getSipStack().getState() == NgnSipStack.STACK_STATE.STARTED;
    }

    public NgnSubscriptionSession createSubscriptionSession(String eventPackage, NgnSubscriptionSession.EventPackageType pType) {
        return NgnSubscriptionSession.createOutgoingSession(mSipService.getSipStack(), eventPackage, pType);
    }

    public NgnAVSession createOutgoingAVSession(NgnMediaType mediaType) {
        return createOutgoingAVSession(mediaType, true);
    }

    /**
     * Returns null before registerToServer has run or after stopSipStack. The one-argument
     * overload passes cmdMode true.
     */
    public NgnAVSession createOutgoingAVSession(NgnMediaType mediaType, boolean cmdMode) {

        Logger.log(TAG, "mSipService=" + mSipService);

        if (mSipService == null) {
            return null;
        }

        return NgnAVSession.createOutgoingSession(mSipService.getSipStack(), mediaType, cmdMode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    /**
     * Binding is not supported (null is returned), so the service is used only through
     * startService and stopService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing when sipAccount is null. If sipServerDomain is null, the domain, port and
     * encrypt flag all come from AccountConfig and the port and flag passed in are ignored.
     */
    public static void startSipService(Context context, String countryCode, String sipAccount, String sipPassword, String sipDisplayName, String sipServerDomain, int sipServerPort, boolean sipEncrypt, String remoteRelativeQid) {

        if (sipAccount == null) {
            return;
        }

        Intent intent = new Intent(context, SipService.class);
        intent.putExtra("country_code", countryCode);
        intent.putExtra("account", sipAccount);
        intent.putExtra("password", sipPassword);
        intent.putExtra("display_name", sipDisplayName);
        intent.putExtra("relative_qid", AppConfig.relativeQid);
        if (sipServerDomain == null) {

            sipServerDomain = AccountConfig.getServerDomain();
            sipEncrypt = AccountConfig.isEncrypt();
            sipServerPort = AccountConfig.getServerPort();
        }
        intent.putExtra("sip_server_domain", sipServerDomain);
        intent.putExtra("sip_server_port", sipServerPort);
        intent.putExtra("sip_encrypt", sipEncrypt);
        if (remoteRelativeQid != null) {
            intent.putExtra("remote_relative_qid", remoteRelativeQid);
        }
        context.startService(intent);
    }

    public static void stopSipService(Context context) {
        Logger.log(TAG, "stopSipService()");
        context.stopService(new Intent(context, SipService.class));
    }

    /**
     * Unregisters only when registered, then stops the stack and drops the reference so the status
     * helpers report not registered.
     */
    private void stopSipStack() {
        if (mSipService == null) {
            return;
        }

        if (mSipService.isRegistered()) {
            mSipService.unRegister();
        }
        mSipService.stopStack();
        mSipService = null;
    }

    @Override
    public void onDestroy() {

        // mHandler is nulled before the stack is stopped. Events fired during shutdown, such as
        // STOP_OK, are then dropped by onSipMessageReceived instead of scheduling a re-init.
        Logger.log(TAG, "onDestroy()");

        mInstance = null;
        mHandler = null;
        mSipAccount = null;
        mSipPassword = null;
        mSipServerHost = null;
        mSipServerPort = 0;

        ServerManager.removeListener(this);
        changeState(SipState.SIP_STATE_NONE);
        mListeners.clear();
        stopSipStack();

        if (mEngine != null) {
            mEngine.release();
            mEngine = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, such as after a system restart of the service, skips connecting but still
        // adds the ServerManager listener.
        if (intent != null) {

            copySoFiles(false);

            String countryCode = null;
            String account = null;
            String password = null;
            String serverDomain = null;
            int serverPort = 0;
            boolean sipEncrypt = false;

            // AppConfig.relativeQid is filled from the extra only when it is empty, so an existing
            // value wins.
            if (TextUtils.isEmpty(AppConfig.relativeQid) && intent.hasExtra("relative_qid")) {
                AppConfig.relativeQid = intent.getStringExtra("relative_qid");
            }

            countryCode = intent.getStringExtra("country_code");
            if (countryCode == null && SipRegistry.getInstance() != null) {
                countryCode = SipRegistry.getInstance().getCountryCode();
            }

            if (intent.hasExtra("account")) {
                account = intent.getStringExtra("account");

                // The account is normalized with the country code. For example, code "44" and
                // account "abc" give "44_abc", and "44_abc" stays unchanged.
                account = getSipAccount(countryCode, account, null);
            }

            if (intent.hasExtra("password")) {
                password = intent.getStringExtra("password");
            }

            if (intent.hasExtra("sip_server_domain")) {
                serverDomain = intent.getStringExtra("sip_server_domain");
            }

            if (intent.hasExtra("sip_server_port")) {
                serverPort = intent.getIntExtra("sip_server_port", 0);
            }

            if (intent.hasExtra("sip_encrypt")) {
                sipEncrypt = intent.getBooleanExtra("sip_encrypt", false);
            }

            if (intent.hasExtra("remote_relative_qid")) {
                String remoteRelativeQid = intent.getStringExtra("remote_relative_qid");
                // An empty extra leaves any earlier mRemoteQid in place.
                if (!TextUtils.isEmpty(remoteRelativeQid)) {
                    mRemoteQid = remoteRelativeQid;
                }
            }

            Logger.log(TAG, "onStartCommand() " + mRemoteQid);

            sipConnectAction(account, password, serverDomain, serverPort, sipEncrypt);
        }

        ServerManager.addListener(this);

        return super.onStartCommand(intent, flags, startId);
    }

    private void sipConnectAction(String account, String password, String serverDomain, int serverPort, boolean sipEncrypt) {
        Logger.log(TAG, "sipConnectAction() " + account + ", " + serverDomain + ", " + serverPort + ", " + mState);

        // A missing account, a missing domain or port 0 ends the request with no state change.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(serverDomain) || (serverPort == 0)) {
            return;
        }

        long now = System.currentTimeMillis();

        // Ignore repeated requests with the same configuration arriving right after a state change
        if (account.equals(mSipAccount) &&
                serverDomain.equals(mSipServerHost) &&
                serverPort == mSipServerPort &&
                sipEncrypt == mSipEncrypt && mStateStartTime > 0 && now - mStateStartTime < MIN_START_INTERVAL) {
            Logger.log(TAG, "mStateStartTime");
            return;
        }

        // The settings are stored before the state switch, so a restart forced below, or one
        // already under way, uses the newest values.
        mSipAccount = account;
        mSipPassword = password;
        mSipServerHost = serverDomain;
        mSipServerPort = serverPort;
        mSipEncrypt = sipEncrypt;

        // While busy, the request can only force a restart, and only when the current state is
        // older than 5 s. For example, with REGISTERING entered at t=0, a request at 3 s is
        // ignored and one at 6 s posts STACK_STOP and restarts the 5 s count.
        switch (mState) {
            case SIP_STATE_SPOPPING:
            case SIP_STATE_INITING:
            case SIP_STATE_REGISTERING:
                if (mStateStartTime > 0 && now - mStateStartTime > 1000 * 5) {
                    mStateStartTime = now;

                    mHandler.removeMessages(MESSAGE_SIP_STACK_STOP);
                    mHandler.sendEmptyMessage(MESSAGE_SIP_STACK_STOP);
                }
                return;

            case SIP_STATE_REGISTED:
                // When registered, a restart is forced only if the stack is no longer STARTED.
                if (mSipService.getSipStack().getState() != NgnSipStack.STACK_STATE.STARTED) {
                    mHandler.removeMessages(MESSAGE_SIP_STACK_STOP);
                    mHandler.sendEmptyMessage(MESSAGE_SIP_STACK_STOP);
                }
                return;
        }
        // Only SIP_STATE_NONE reaches this point and starts a fresh init pass.
        changeState(SipState.SIP_STATE_INITING);
        Logger.log(TAG, "account:" + mSipAccount + ", serverHost:" + mSipServerHost + ", serverPort:" + mSipServerPort + ", encrypt:" + mSipEncrypt);

        addSipMessageListener(this);

        mHandler.removeMessages(MESSAGE_SIP_INIT);
        mHandler.sendEmptyMessage(MESSAGE_SIP_INIT);
    }

    /**
     * Resolves the account in order: the given value, then AppConfig.relativeQid, then the
     * registry "phone_number" plus the terminal info. It returns null if the result is still
     * empty. Inside a known meeting it returns the value unprefixed; otherwise it adds the
     * "countryCode_" prefix unless already present.
     */
    private String getSipAccount(String countryCode, String relativeQid, Integer meetingId) {
        if (TextUtils.isEmpty(relativeQid)) {
            relativeQid = AppConfig.relativeQid;
            Logger.log(TAG, "AppRunningInfo.ACCOUNT_RELATIVE_QID=" + relativeQid);
        }

        if (TextUtils.isEmpty(relativeQid)) {
            relativeQid = (String) SipRegistry.getInstance().getInfo().get("phone_number") + AccountConfig.getTerminalInfo();
            Logger.log(TAG, "getTerminalInfo=" + relativeQid);
        }
        Logger.log(TAG, "relativeQid=" + relativeQid);

        if (TextUtils.isEmpty(relativeQid)) {
            return null;
        }

        if (meetingId != null && RecordInfo.isInMeeting(meetingId)) {
            return relativeQid;
        }

        if (!relativeQid.startsWith(countryCode + "_")) {
            return countryCode + "_" + relativeQid;
        }
        return relativeQid;
    }

    /**
     * With an engine already present it goes straight to register. Otherwise it creates and
     * configures the engine and registers after DELAY_START_STACK. If that throws, mEngine is left
     * null, so a later INIT rebuilds it.
     */
    private void initSip() {
        if (mEngine != null) {
            mHandler.sendEmptyMessage(MESSAGE_SIP_REGISTER);
            return;
        }

        mSipRegisterCounter = 0;

        try {
            mEngine = NgnEngine.getInstance();
            configEngine(mSipServerHost, mSipServerPort, mSipEncrypt);

            mEngine.isStarted();

            mHandler.sendEmptyMessageDelayed(MESSAGE_SIP_REGISTER, DELAY_START_STACK);
        } catch (Exception e) {
            e.printStackTrace();
            mEngine = null;
        }
    }

    private void registerToServer(String username, String password) {

        // Restart the stack if registration does not succeed in time
        mHandler.removeMessages(MESSAGE_SIP_STACK_STOP);
        mHandler.sendEmptyMessageDelayed(MESSAGE_SIP_STACK_STOP, TIMEOUT_SIP_REGISTER);

        Logger.log(TAG, "registerToServer:" + username + "|" + mSipServerHost);

        DeviceUtil.refreshNetworkInfo(this);

        // The identity is written as display name "user@host", public URI "sip:user@host" and
        // private id "user", all committed before register reads them.
        String sipDisplayName = String.format("%s@%s", username, mSipServerHost);
        String sipDisplayUri = String.format("sip:%s@%s", username, mSipServerHost);

        INgnConfigurationService configurationService = mEngine.getConfigurationService();

        configurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, sipDisplayName);
        configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, sipDisplayUri);

        configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, username);
        configurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, password);

        configurationService.commit();

        mSipService = mEngine.getSipService();
        // With the listener set, stack events flow into onSipEventArrived, which passes them on to
        // mListeners.
        mSipService.setListener(this);
        mSipService.register(ActivityStack.getContext());
    }

    /**
     * Writes network, transport, security, NAT and QoS settings in one commit, then sets the media
     * defaults. encrypt selects TLS with mandatory SRTP; otherwise UDP with no SRTP is used.
     */
    private void configEngine(String sipServerHost, int sipServerPort, boolean encrypt) {
        Logger.log(TAG, "sip sdk init...");

        // From initSip the arguments are these same fields, so this takes the "same config" branch
        // and only logs.
        if (TextUtils.equals(sipServerHost, mSipServerHost)
                && sipServerPort == mSipServerPort
                && mSipEncrypt == encrypt) {
            Logger.log(TAG, "got same config, ignore...");
        } else {
            mSipServerHost = sipServerHost;
            mSipServerPort = sipServerPort;
            mSipEncrypt = encrypt;
        }

        String transportProtocol;
        tmedia_srtp_mode_t mode;
        if (encrypt) {
            transportProtocol = "TLS";
            mode = tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory;
        } else {
            transportProtocol = "UDP";
            mode = tmedia_srtp_mode_t.tmedia_srtp_mode_none;
        }

        Resources resources = getResources();

        resources.getBoolean(ResourceIds.getBoolId("nat_enable"));

        INgnConfigurationService configurationService = mEngine.getConfigurationService();
        String localIp = DeviceUtil.getLocalIp();
        Logger.log(TAG, "Local IP=" + localIp);

        configurationService.putString(NgnConfigurationEntry.NETWORK_LOCAL_IP, localIp);
        configurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, sipServerHost);
        configurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, sipServerPort);
        configurationService.putString(NgnConfigurationEntry.NETWORK_REALM, sipServerHost);
        configurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, transportProtocol);

        // Exactly one of the 3G and WiFi flags is enabled, depending on ServerManager.
        boolean use3g = ServerManager.getInstance().use3g();

        configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, use3g);

        configurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, !use3g);

        configurationService.putString(NgnConfigurationEntry.SECURITY_SRTP_MODE, mode.toString());

        configurationService.putBoolean(NgnConfigurationEntry.NATT_USE_ICE, false);

        configurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN_FOR_SIP, false);
        // ICE and STUN for SIP stay off. A STUN server is only written, on the standard port 3478,
        // when the resource string is non-empty.
        String stunServer = resources.getString(ResourceIds.getStringId("nat_stun_server"));
        if (!TextUtils.isEmpty(stunServer)) {
            configurationService.putString(NgnConfigurationEntry.NATT_STUN_SERVER, stunServer);
            configurationService.putInt(NgnConfigurationEntry.NATT_STUN_PORT, 3478);
        }

        configurationService.putBoolean(NgnConfigurationEntry.RCS_USE_PRESENCE, true);
        configurationService.putBoolean(NgnConfigurationEntry.QOS_USE_ZERO_VIDEO_ARTIFACTS, true);
        configurationService.putInt(NgnConfigurationEntry.QOS_SIP_CALLS_TIMEOUT, 10000);
        configurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, TIMEOUT_SIP_REGISTER*2);

        configurationService.commit();
        // SRTP mode and recorder directories are process-wide media defaults that apply to
        // sessions created after this call.
        MediaSessionMgr.defaultsSetSRtpMode(mode);

        MediaSessionMgr.defaultsSetRecorderVideoDirectory(FileStore.getVideoDir().getAbsolutePath());
        MediaSessionMgr.defaultsSetRecorderSnapshotDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    /**
     * Extracts the bundled native libraries from the APK into the app's files directory
     * when the system has not installed them into the native library directory.
     */
    public static void copySoFiles(boolean forceReCopy) {
        if (hasCopyedLibFiles) {
            return;
        }

        hasCopyedLibFiles = true;

        Context ctx = ActivityStack.getContext();

        File libDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
        // If the installed native library directory already holds any .so file, the library path
        // is set to null and nothing is extracted.
        if (libDir.exists()) {
            String[] soFiles = libDir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".so");
                }
            });

            if (soFiles != null && soFiles.length > 0) {
                ActivityStack.getInstance().setLibraryPath(null);
                return;
            }
        }

        ZipInputStream zipIn = null;
        try {
            File libs = new File(ctx.getFilesDir(), LIBS);
            libs.mkdirs();
            // Reads the APK file itself as a zip archive.
            zipIn = new ZipInputStream(new FileInputStream(ctx.getPackageResourcePath()));
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                try {
                    if (entry.isDirectory()) {
                    } else {
                        String name = entry.getName();
                        if (name.startsWith(LIB_PATH)) {
                            File output = new File(libs, name.substring(LIB_PATH.length()));
                            // Existing files are kept unless forceReCopy is true, in which case
                            // they are deleted and rewritten.
                            if (!forceReCopy && output.exists()) {
                                continue;
                            }
                            if (output.exists()) {
                                output.delete();
                            }
                            OutputStream out = new FileOutputStream(output);
                            try {
                                copyStream(zipIn, out);
                            } finally {
                                out.close();
                            }
                        }
                    }
                } finally {
                    // closeEntry runs in finally, so the skip path via continue still moves to the
                    // next entry cleanly.
                    zipIn.closeEntry();
                }
            }

            // Reached only when the whole archive was read without an IOException. On an error the
            // library path is left unchanged.
            ActivityStack.getInstance().setLibraryPath(libs.getAbsolutePath());

        } catch (IOException e) {
            // ignore
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Copies in 100 KB chunks until read returns -1. On a ZipInputStream that is the end of the
     * current entry. Neither stream is closed here.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[100 * 1024];
        int size = 0;
        while ((size = in.read(buf)) != -1) {
            out.write(buf, 0, size);
        }
    }

    public String getSipServerHost() {
        return mSipServerHost;
    }

    public int getSipServerPort() {
        return mSipServerPort;
    }

    /**
     * Only disabling stamps the time. Enabling clears the flag without touching the retry window.
     */
    public static void enableCallinActivity(boolean enabled) {
        SipService.isCallinActivityEnabled = enabled;

        if (!enabled) {
            mCallinActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Passes each event to every listener whose action array contains it, including this service.
     * A listener that lists an action twice receives the event twice. The method always returns
     * true.
     */
    @Override
    public boolean onSipEventArrived(String action, NgnEventArgs args) {
        Logger.log(TAG, "action=" + action);

        if (mListeners != null) {
            if (mListeners.size() == 0) {
                return true;
            }
            for (Map.Entry<SipMessageListener, String[]> entry : mListeners.entrySet()) {
                String actions[] = entry.getValue();
                for (int i = 0; i < actions.length; i++) {
                    if (actions[i].equals(action)) {
                        entry.getKey().onSipMessageReceived(action, args);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onSipMessageReceived(String action, NgnEventArgs args) {

        Logger.log(TAG, "onSipMessageReceived:" + action);

        // Events arriving after onDestroy are dropped.
        if (mHandler == null) {
            return;
        }

        mLastSipMessageTime = System.currentTimeMillis();
        if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
            NgnRegistrationEventArgs eventArgs = (NgnRegistrationEventArgs) args;
            if (eventArgs != null) {
                NgnRegistrationEventTypes eventType = eventArgs.getEventType();
                Logger.log(TAG, "NgnRegistrationEventTypes:" + eventArgs.getSessionId() + ", " + eventType + ", " + eventArgs.getPhrase() + ", " + mRemoteQid);
                switch (eventType) {
                    // Registration success cancels pending INIT, REGISTER and the STACK_STOP
                    // watchdog. Other registration event types fall through with no effect.
                    case REGISTRATION_OK:
                        changeState(SipState.SIP_STATE_REGISTED);

                        mHandler.removeMessages(MESSAGE_SIP_INIT);
                        mHandler.removeMessages(MESSAGE_SIP_REGISTER);

                        mHandler.removeMessages(MESSAGE_SIP_STACK_STOP);

                        notifyRemoteRegisterOK();
                        return;
                }
            }
        } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
            NgnInviteEventArgs eventArgs = (NgnInviteEventArgs) args;
            Logger.log(TAG, "getSessionId()=" + eventArgs.getSessionId());
            if (eventArgs == null) {
                return;
            }
            // Only INCOMING invites are handled.
            if (eventArgs.getEventType() != NgnInviteEventTypes.INCOMING) {
                return;
            }

            NgnMediaType mediaType = eventArgs.getMediaType();
            String phrase = eventArgs.getPhrase();
            Logger.log(TAG, "mediaType:" + mediaType + ", phrase:" + phrase + ", " + mRemoteQid);

            if (!TextUtils.isEmpty(mRemoteQid)) {

                ServerManager.notifyRemote(mRemoteQid, 35, true);
            }
            long callSessionId = eventArgs.getSessionId();

            boolean callInEnabled = ActivityStack.getInstance().isCallinEnabled();
            // A call is posted only when call-in is enabled and no incoming-call message is
            // already queued. Otherwise this invite opens no call screen.
            if (callInEnabled && !mHandler.hasMessages(MESSAGE_SIP_CALL_INCOMING)) {
                mHandler.obtainMessage(MESSAGE_SIP_CALL_INCOMING, callSessionId).sendToTarget();
                return;
            }
        } else if (NgnStackEventArgs.ACTION_STACK_EVENT.equals(action)) {
            NgnStackEventArgs eventArgs = (NgnStackEventArgs) args;
            Logger.log(TAG, "phrase=" + eventArgs.getPhrase());

            if (eventArgs.getEventType() == NgnStackEventTypes.START_OK) {
                return;
            }

            // Each STOP_OK cancels any queued INIT, including the 5 s one posted by the STACK_STOP
            // step, and re-inits after 100 ms while the count is at most TIMESS_RELOGIN. The sixth
            // STOP_OK therefore leaves the stack down.
            if (eventArgs.getEventType() == NgnStackEventTypes.STOP_OK) {
                changeState(SipState.SIP_STATE_NONE);

                mSipRegisterCounter++;

                mHandler.removeMessages(SipService.MESSAGE_SIP_INIT);

                if (mSipRegisterCounter <= TIMESS_RELOGIN) {
                    mHandler.sendEmptyMessageDelayed(SipService.MESSAGE_SIP_INIT, 100);
                }

                return;
            }
        }
    }

    /**
     * Does nothing when no remote id has been supplied.
     */
    private void notifyRemoteRegisterOK() {

        if (TextUtils.isEmpty(mRemoteQid)) {
            return;
        }

        ServerManager.notifyRemote(mRemoteQid, 33, true);
    }

    @Override
    public boolean onMqttMessageReceived(int flags, Map<String, Object> data) {
        Logger.log(TAG, "messageId=" + flags + ", " + data);

        // On flag 7 it re-sends the registration notice, but only while fully registered with a
        // started stack. Every flag returns true.
        if (flags == 7) {
            if (mState == SipState.SIP_STATE_REGISTED && mSipService != null && mSipService.isRegistered() && mSipService.getSipStack().getState() == NgnSipStack.STACK_STATE.STARTED) {
                notifyRemoteRegisterOK();
            }
            return true;
        }

        return true;
    }
}
