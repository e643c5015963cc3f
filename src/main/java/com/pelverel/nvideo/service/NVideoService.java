/*
 * Keeps a terminal logged in to an HTTP server, holds an MQTT connection for text messages, and
 * starts a SIP service for calls, all from an abstract Android Service that subclasses complete.
 * onCreate builds the HTTP client and the MQTT worker thread, then posts MESSAGE_INIT_TERMINAL;
 * that step retries session setup and then schedules MESSAGE_LOGIN, and a successful login
 * response saves register info and asks the MQTT thread to connect with relativeQid. HTTP
 * callbacks and connection changes are posted to mainHandler and handled in dispatchMessage. MQTT
 * connect, disconnect and publish run on mqttThread through mqttCallback. Network broadcasts feed
 * onNetworkChanged, which can send login again. A bound client calls in through the binder and
 * hears back through one VideoServiceCallback, which is dropped as soon as any call on it throws.
 */
package com.pelverel.nvideo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.VideoService;
import com.pelverel.nvideo.VideoServiceCallback;
import com.pelverel.nvideo.api.ServiceUrls;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.service.ServiceChunYuH5Activity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.SystemUtil;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;
import java.util.Map;

public abstract class NVideoService extends Service {

    private static final String TAG = "NVideoService";

    /**
     * HTTP client created in onCreate and released and nulled in onDestroy; every result it
     * reports goes through httpListener.
     */
    private HttpServer httpClient;

    /**
     * The one bound client; set by registerCallback, cleared on unbind or unregister, and set to
     * null whenever a call on it throws, so every notify method null-checks it first.
     */
    private VideoServiceCallback callback;

    /**
     * Background looper thread that runs mqttCallback; started in onCreate and quit in onDestroy.
     */
    private HandlerThread mqttThread;

    /**
     * Created and replaced only inside mqttCallback on mqttThread; other threads read it through
     * isMqttConnected and dispatchMessage, and onDestroy disconnects it directly.
     */
    private MqttConnection mqttConnection;

    private ConnectivityManager connectivityManager;


    /**
     * Created by initSession from getServiceClass when the first MESSAGE_INIT_TERMINAL is handled,
     * and null before that.
     */
    protected TerminalInfo sessionManager;

    /**
     * Makes initSession run on the first init message only; later retries only re-check isEnabled.
     */
    private boolean terminalInitialized = false;

    /**
     * Counts init checks; once it reaches 5 the service stops waiting for the session and
     * schedules login anyway.
     */
    private int initRetryCount;

    private Handler mqttHandler;

    /**
     * Last value from SystemUtil.getConnectedNetwork, where -1 means no network; starting at -1
     * makes the first connected network count as a change. The binder's getProgress returns it.
     */
    private int networkType = -1;

    /**
     * Takes the HTTP_STATE_* values: NONE becomes LOGGING when MESSAGE_LOGIN sends a login,
     * LOGGING becomes LOGIN on a successful response, and a failure or reset returns it to NONE.
     */
    private int httpLoginState = 0;

    private static final int HTTP_STATE_NONE = 0;

    private static final int HTTP_STATE_LOGGING = 1;

    private static final int HTTP_STATE_LOGIN = 2;

    /**
     * MQTT client id; connectMqtt sets it on connect and clears it on disconnect, and mqttCallback
     * keeps an existing connection only when its client id matches this value.
     */
    private String deviceId;

    /**
     * Request code of the pending login sent by MESSAGE_LOGIN; Integer.MIN_VALUE means none.
     * Because a failed send also returns MIN_VALUE and reports code MIN_VALUE with method 0,
     * handleRequestResult still matches it and resets the login state.
     */
    private int loginRequestId = Integer.MIN_VALUE;

    /**
     * Forwards HTTP results to mainHandler with code in arg1 and method in arg2, so they are
     * handled on mainHandler's thread whichever thread reports them; the send methods' catch
     * blocks also call it directly.
     */
    private HttpServer.HttpListener httpListener = new HttpServer.HttpListener() {

        @Override
        public void onError(int code, int method, String text, Exception ex) {
            mainHandler.obtainMessage(MESSAGE_HTTP_REQUEST_FAILED, code, method, new Object[]{text, ex}).sendToTarget();
        }

        @Override
        public void onSuccess(int code, int method, String result, String entity) {
            mainHandler.obtainMessage(MESSAGE_HTTP_RESPONSE, code, method, entity).sendToTarget();
        }
    };

    /**
     * Receives MQTT events; onMessage runs checkLoggedIn and handleTextMessage on the thread that
     * calls the listener, while connection changes are posted to mainHandler.
     */
    private MqttConnection.MessageListener mqttListener = new MqttConnection.MessageListener() {

        @Override
        public void onMessage(String message) {
            AppLog.debug(TAG, "onMQTTMessageReceived() |||" + message + "|||");
            checkLoggedIn();
            handleTextMessage(message);
        }

        @Override
        public void onConnectionChanged(boolean available) {
            // Drops any pending change so only the latest connection state reaches the client.
            mainHandler.removeMessages(MESSAGE_MQTT_CONNECTION_CHANGED);
            mainHandler.obtainMessage(MESSAGE_MQTT_CONNECTION_CHANGED, Boolean.valueOf(available)).sendToTarget();
        }
    };

    /**
     * Built without a looper argument, so it uses the looper of the thread that constructs the
     * service; every message routes to dispatchMessage, which subclasses can override.
     */
    protected Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            NVideoService.this.dispatchMessage(msg);
        }
    };

    /**
     * Builds a text report of a failed HTTP request and uploads it as request method 62;
     * dispatchMessage calls it only in debug builds.
     */
    private void reportErrorLog(int code, int method, String path, Exception ex) {

        // Method 62 is this report's own upload, so a failed upload never reports itself again and
        // again.
        if (62 == method) {
            return;
        }

        // Only HttpServer.HttpException failures are reported; a null exception or any other type
        // returns here.
        if (null == ex || !(ex instanceof HttpServer.HttpException)) {
            return;
        }

        PackageInfo pi = null;

        try {
            // The version name comes from package info; if the lookup fails, no report is sent.
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        String log;
        StringBuilder builder = new StringBuilder();
        /*
         * version name, Android version, device model, code, method, path, message, stack trace
         */

        builder.append("Version: ").append(pi.versionName).append(",\n");
        builder.append("Android: ").append(Build.VERSION.RELEASE);
        builder.append("(").append(Build.MODEL).append(")\n");
        builder.append("code:").append(code).append(",\n");
        builder.append("method:").append(method).append(",\n");
        // The path line holds the URL looked up for the method, while the path argument, which
        // carries the request content or file name, is written under message.
        builder.append("path:").append(ServiceUrls.getUrl(method)).append(",\n");
        builder.append("message:").append(path).append(",\n");
        builder.append(ToolKit.getStackTrace(ex));

        log = builder.toString();
        // Upload fields: caller identity from ActivationConfig and ShareState, network type, the
        // report text and app version.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("phone_number", ActivationConfig.getPhoneNumber());
        params.put("relative_id", ShareState.relativeId);
        params.put("relative_qid", ShareState.relativeQid);
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("connection_type", ToolKit.getNetworkType());
        params.put("error_log", log);
        params.put("app_version_name", AppConfig.getVersionName());
        params.put("method", 62);

        // Service company fields are read from string resources resolved by name through
        // ResourceIds2.
        params.put("service_company_name", getString(ResourceIds2.getStringId("service_company_name")));
        params.put("service_company_sheng", getString(ResourceIds2.getStringId("service_company_sheng")));
        params.put("service_company_diqu", getString(ResourceIds2.getStringId("service_company_diqu")));

        // Goes through the normal HTTP path, so a failure of this upload comes back as method 62
        // and stops at the first check.
        sendHttpMessage(62, params);
    }

    private static final int MESSAGE_HTTP_REQUEST_FAILED = 110;

    private static final int MESSAGE_HTTP_RESPONSE = 109;

    private static final int MESSAGE_INIT_TERMINAL = 2;

    private static final int MESSAGE_SHOW_INFORMATION = 102;

    /**
     * Hook run before each incoming MQTT message is handled; its result is not used here.
     */
    protected abstract boolean checkLoggedIn();

    /**
     * True only when a callback exists and its isReady returns true; if isReady throws, the
     * callback is dropped and false is returned.
     */
    protected boolean isUiVisible() {

        boolean uiVisible = false;
        if (null != callback) {
            try {
                uiVisible = callback.isReady();
            } catch (Exception e) {
                e.printStackTrace();
                callback = null;
            }
        }

        return uiVisible;
    }

    /**
     * Static entry point for other components: packs the target id and message into an intent for
     * the service class registered in NVideoContext, and onStartCommand publishes it over MQTT.
     */
    public static void sendTextMessage(Context context, String id, Map<String, Object> message) {
        Intent intent = new Intent(EXTRA_SEND_TEXT_MESSAGE);
        intent.setClass(context,
                NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_SERVICE));

        intent.putExtra("connect_token", id);
        // Intent extras need a Serializable map, so any map that is not a HashMap is copied into
        // one.
        if (message instanceof HashMap<?, ?>) {
            intent.putExtra("message", (HashMap<?, ?>) message);
        } else {
            intent.putExtra("message", new HashMap<String, Object>(message));
        }
        context.startService(intent);
    }

    private static final int MESSAGE_MQTT_CONNECTION_CHANGED = 115;

    private static final int MESSAGE_NETWORK_CHANGED = 116;

    private static final int MESSAGE_EXIT = 103;

    private static final int MESSAGE_LOGIN = 4;

    private static final int MESSAGE_CONNECT_MQTT = 112;

    private static final int MESSAGE_DISCONNECT_MQTT = 113;

    /**
     * Tells the caller this side is free, then opens dialog type 3 for the call; a null intent
     * means nothing is shown.
     */
    private void launchCallActivity(ServerMessage message) {
        String relativeQid = (String) message.get("relative_qid");
        sendBusyStatus(relativeQid, false);

        Intent intent = NVideoContext.getInstance().createDialogIntent(this, 3,
                String.valueOf(relativeQid), message);

        if (null != intent) {
            intent.putExtra("dialog_data_relative_id", ShareState.relativeId);
            startActivity(intent);
        }
    }

    /**
     * Parses the JSON as a map to read message_id, and again as ServerMessage where a case needs
     * it. The first switch handles known ids and marks some resolved; unresolved text is forwarded
     * to the callback; the second switch runs after that, so for a login on another device the
     * client is told before the service shuts down.
     */
    private void handleTextMessage(String text) {
        HashMap<String, Object> map = ServerMessage.fromJson(text, HashMap.class);
        if (null != map && !map.isEmpty()) {
            Object value = map.get("message_id");
            // A missing or non-Integer message_id becomes -1, which matches no case, so the raw
            // text goes to the callback.
            int code = null != value && value instanceof Integer ? ((Integer) value) : -1;

            boolean resolved = false;

            switch (code) {
                case TEXT_MESSAGE_CALLING: {
                    // incoming call
                    ServerMessage call = ServerMessage.fromJson(text, ServerMessage.class);

                    // Idle means call state 0 or 1: an idle device opens the call screen only when
                    // relative_box matches this box and ignores other targets, and a busy device
                    // replies busy to the caller; the message is resolved either way.
                    if (isIdle()) {
                        String to = (String) call.get("relative_box");
                        if (TextUtils.equals(ShareState.relativeQid, to)) {
                            launchCallActivity(call);
                        }
                    } else {
                        String from = (String) call.get("relative_qid");
                        sendBusyStatus(from, true);
                    }

                    resolved = true;
                }
                    break;
                case TEXT_MESSAGE_SIP: {
                    resolved = true;

                    // While busy, rejectIfBusy replies with message_id 8 and no SIP session is
                    // started; otherwise the SIP service starts with any server settings carried
                    // in the message.
                    if (!rejectIfBusy(map)) {
                        startSipConnection(map);
                    }
                }
                    break;
                case TEXT_MESSAGE_LOGIN_IN_OTHER_DEVICES: {

                    // Equal register dates mean this device's registration is still current, so
                    // the message is consumed quietly; different dates leave it unresolved, and
                    // the second switch shuts the service down.
                    long date = (Long) sessionManager.getTerminalInfo().get("user_last_register_date");
                    long regDate = ((Number) map.get("user_last_register_date")).longValue();
                    AppLog.debug(TAG, "TEXT_MESSAGE_LOGIN_IN_OTHER_DEVICES\n   got register date is:" + regDate
                            + "\n saved register date is:" + date);

                    if (date == regDate) {
                        resolved = true;
                    }
                }
                    break;

                case TEXT_MESSAGE_REQUEST_STATUS: {
                    // Answered with state 0 only when the call state is not 4; in state 4 it stays
                    // unresolved and goes to the callback instead.
                    if (getCallState() != 4) {
                        map = ServerMessage.fromJson(text, HashMap.class);
                        String to = (String) map.get("relative_qid");
                        sendRelativeState(to);
                        resolved = true;
                    }
                }
                    break;
                case TEXT_MESSAGE_CHUNYU_READ: {
                    // chunyu has answered your problem
                    if (AppConfig.isPhoneTerminal()) {
                        String title = getString(ResourceIds2.getStringId("chunyu_problem_answered"));
                        UiHelper.showNotification(ServiceChunYuH5Activity.class, title, title, null);
                    }
                    resolved = true;
                }
                    break;
                case TEXT_MESSAGE_CHUNYU_CLOSE: {
                    // chunyu has closed your problem
                    if (AppConfig.isPhoneTerminal()) {
                        String title = getString(ResourceIds2.getStringId("chunyu_problem_closed"));
                        UiHelper.showNotification(ServiceChunYuH5Activity.class, title, title, null);
                    }
                    resolved = true;
                }
                    break;
                // These three ids go to RelativeBookManager and are not marked resolved, so the
                // raw text also reaches the callback.
                case TEXT_MESSAGE_SEND_COMMAND_TO_ALL:
                case TEXT_MESSAGE_MSN_UPDATE:
                case TEXT_MESSAGE_UPDATE_FRIEND_LIST: {
                    ServerMessage msg = ServerMessage.fromJson(text, ServerMessage.class);
                    RelativeBookManager.getInstance().dispatchRequest(code, msg);
                }
            }

            if (!resolved) {
                notifyTextMessageReceived(text);
            }

            switch (code) {
                case TEXT_MESSAGE_LOGIN_IN_OTHER_DEVICES: {

                    long date = (Long) sessionManager.getTerminalInfo().get("user_last_register_date");
                    long regDate = ((Number) map.get("user_last_register_date")).longValue();
                    AppLog.debug(TAG, "TEXT_MESSAGE_LOGIN_IN_OTHER_DEVICES\n   got register date is:" + regDate
                            + "\n saved register date is:" + date);

                    // Example: checkRegisterDate sends date 0, so unless the saved date is 0 this
                    // branch disconnects MQTT at once, stops the SIP service and stops this
                    // service.
                    if (date != regDate) {
                        connectMqtt(false, null, 0L);
                        NVideoSipConnection.stopSipService(this);
                        stopSelf();
                    }
                }
                    break;
            }
        }
    }

    /**
     * Application context saved by onCreate; null until the service is first created.
     */
    public static Context getAppContext() {
        return appContext;
    }

    private static final int TEXT_MESSAGE_SIP = 7;

    private static final int TEXT_MESSAGE_CALLING = 3;

    /**
     * Reads the current network and posts MESSAGE_NETWORK_CHANGED only when the type differs from
     * networkType: connected posts true after one second, disconnected posts false at once. Any
     * pending change is removed first, so rapid flips collapse into the last one. Example:
     * networkType -1 and new type 1 posts a delayed true; the same type again posts nothing.
     */
    private void onNetworkChanged(boolean send) {
        AppLog.debug(TAG, "onNetworkChanged ------------------------------------");
        int newNetwork = SystemUtil.getConnectedNetwork(appContext);
        AppLog.debug(TAG, "onNetworkChanged(), newNetwork=" + newNetwork + ", network available:"
                + (isNetworkConnected()));
        boolean connected = -1 != newNetwork;
        boolean changed = networkType != newNetwork;
        isNetworkConnected();

        networkType = newNetwork;

        AppLog.debug(TAG, "onNetworkChanged() newNetwork=" + networkType + ", isNetworkConnected=" + connected);

        if (changed) {
            AppLog.debug(TAG, "networkChanged !!!!!!!!!!!!!!!!!!!!!!" + connected);
            mainHandler.removeMessages(MESSAGE_NETWORK_CHANGED);
            if (connected) {
                Message msg = mainHandler.obtainMessage(MESSAGE_NETWORK_CHANGED, Boolean.valueOf(true));
                mainHandler.sendMessageDelayed(msg, 1000L);
            } else {
                mainHandler.obtainMessage(MESSAGE_NETWORK_CHANGED, Boolean.valueOf(false)).sendToTarget();
            }
        }
    }

    /**
     * Static so getAppContext can serve code outside the service.
     */
    protected static Context appContext;

    /**
     * STATE_NONE and STATE_CALL are the callback modes that isIdle treats as idle.
     */
    private static final int STATE_NONE = 0;

    private static final int STATE_CALL = 1;

    /**
     * Intent action built by sendTextMessage and matched in onStartCommand.
     */
    private static final String EXTRA_SEND_TEXT_MESSAGE = "com.pelverel.nvideo.send_text";

    /**
     * Stores the token as the ActivationConfig password, which startSipConnection later uses as
     * the SIP password.
     */
    private void updateServiceToken(String token) {
        ActivationConfig.setPassword(token);
    }

    /**
     * Stores the key as the session's phone number and the value as the ActivationConfig password.
     */
    private void processSessionUpdate(String key, String value) {
        sessionManager.updatePhoneNumber(key);
        ActivationConfig.setPassword(value);
    }

    /**
     * Each stub method only forwards to a service method; the body, not the method name, shows
     * which operation it performs.
     */
    private IBinder binder = new VideoService.VideoServiceStub() {

        // Disconnects MQTT after the given delay in milliseconds.
        @Override
        public void seek(long placePosition) {
            connectMqtt(false, null, placePosition);
        }

        // Sends a login and returns its request code without touching loginRequestId or
        // httpLoginState, so handleHttpResponse treats the reply as an ordinary method 0 response
        // and forwards it to the callback.
        @Override
        public int getStatus() {
            AppLog.debug(TAG, "mBinder.login:");
            return sendLoginRequest();
        }

        // Returns the last network type, -1 when none.
        @Override
        public int getProgress() {
            return networkType;
        }

        @Override
        public String getTitle() {
            return ActivationConfig.getPhoneNumber();
        }

        @Override
        public String getQuality() {
            return sessionManager.getStbSerialNumber();
        }

        @Override
        public String getUrl() {
            return ActivationConfig.getPassword();
        }

        // Sends the method with no parameters and returns the request code, or Integer.MIN_VALUE
        // if sending threw.
        @Override
        public int queryTaskState(int code) {
            AppLog.debug(TAG, "mBinder.sendMessage1:" + code);
            return sendHttpMessage(code);
        }

        @Override
        public int startTask(int message, Map properties) {
            AppLog.debug(TAG, "mBinder.sendMessage2:" + message + "|" + properties);
            return sendHttpMessage(message, properties);
        }

        @Override
        public void putProperty(String key, String value) {
            processSessionUpdate(key, value);
        }

        // Sends the version check, method 21.
        @Override
        public int getVersion() {
            return sendVersionCheckRequest();
        }

        @Override
        public boolean isFullscreen() {
            return sessionManager.isConnected();
        }

        @Override
        public String[] getPlaylist() {
            return ActivationConfig.getSipServerInfo();
        }

        // Uploads a file; a thrown failure is reported as method 169.
        @Override
        public int openTask(long h, String p1) {
            return sendUploadFileMessage(h, p1);
        }

        // Downloads into a directory; a thrown failure is reported as method 170.
        @Override
        public int submitTask(long h, String p1, Map p2) {
            return sendDownloadFileMessage(h, p1, p2);
        }

        // Saves login-style register info and restarts terminal discovery.
        @Override
        public void applyConfig(Map properties) {
            saveRegisterInfo(properties);
        }

        @Override
        public Map getExtras() {
            return sessionManager.getTerminalInfo();
        }

        @Override
        public boolean checkPermission(String feature, String s, String type0, int s0) {
            return sessionManager.checkSupport(feature, s, type0, s0);
        }

        // Clears local login state; with httpLoginState back at NONE, the next MESSAGE_LOGIN sends
        // a fresh login. MQTT and SIP are left as they are.
        @Override
        public void pause() {
            httpLoginState = 0;
            ShareState.reset();
            ActivationConfig.clearActivation();
            sessionManager.reset();
        }

        @Override
        public boolean isPlaying() {
            return isMqttConnected();
        }

        // Always returns 0.
        @Override
        public int addRecord(String artist, String album, String title) {
            return 0;
        }

        // Replaces the single callback, then after two seconds posts a connection-changed message
        // with no state, which makes dispatchMessage read isMqttConnected and tell the new client.
        @Override
        public void registerCallback(VideoServiceCallback cb) {
            callback = cb;
            AppLog.debug(TAG, "registerCallback():" + cb);
            mainHandler.removeMessages(MESSAGE_MQTT_CONNECTION_CHANGED);
            mainHandler.sendEmptyMessageDelayed(MESSAGE_MQTT_CONNECTION_CHANGED, 2000L);
        }

        // Clears the callback whichever callback is passed.
        @Override
        public void unregisterCallback(VideoServiceCallback cb) {
            AppLog.debug(TAG, "unregisterCallback():" + cb);
            callback = null;
            System.gc();
        }

        @Override
        public boolean isPrepared() {
            return isNetworkConnected();
        }

        // Connects MQTT with conn as client id after the given delay.
        @Override
        public void setLongValue(String conn, long placePosition) {
            connectMqtt(true, conn, placePosition);
        }

        // Publishes the map to conn on the MQTT thread.
        @Override
        public void updateInfo(String conn, Map map) {
            sendMqttMessage(conn, map);
        }

        // Stores the token as the SIP password.
        @Override
        public void setSource(String token) {
            updateServiceToken(token);
        }

        @Override
        public boolean isMuted() {
            return sessionManager.needsReboot();
        }

        @Override
        public void skipToNext() {
            sessionManager.reset();
        }

        @Override
        public void skipToPrevious() {
            sessionManager.applyConfig();
        }

        @Override
        public boolean isLive() {
            return sessionManager.isDeviceSupported();
        }

        // Re-checks the network exactly as a connectivity broadcast does.
        @Override
        public void stop() {
            onNetworkChanged(true);
        }

    };

    /**
     * Routes each registered broadcast to onBroadcastReceived.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            NVideoService.this.onBroadcastReceived(context, intent);
        }
    };

    private int sendHttpMessage(int httpMethod) {
        return sendHttpMessage(httpMethod, (Map) null);
    }

    /**
     * Returns the client's request code; if sending throws, it returns Integer.MIN_VALUE and
     * reports the failure through httpListener, so it reaches mainHandler like any other failure.
     */
    private int sendHttpServerMessage(int method, String content) {
        int code;
        try {
            code = httpClient.sendRequest(method, content);
        } catch (Exception e) {
            AppLog.debugWithThrowable(TAG, "sendHttpServerMessage", e);
            code = Integer.MIN_VALUE;
            httpListener.onError(code, method, content, e);
        }

        return code;
    }

    /**
     * Wraps the parameters, which may be null, with the method into a ServerMessage and sends it
     * as JSON.
     */
    private int sendHttpMessage(int method, Map<String, Object> dst) {
        Map<String, Object> params = null;
        params = ServerMessage.createServerMessageWithData(method, dst);
        return sendHttpServerMessage(method, ServerMessage.toJson(params));
    }

    /**
     * Returns the upload request code, or Integer.MIN_VALUE after reporting a thrown failure as
     * method 169.
     */
    private int sendUploadFileMessage(long handle, String fileName) {
        int code;
        try {

            code = httpClient.uploadFile(handle, fileName);

        } catch (Exception e) {
            AppLog.debugWithThrowable(TAG, "sendUploadFileMessage", e);
            code = Integer.MIN_VALUE;
            httpListener.onError(code, 169, fileName, e);
        }

        return code;
    }

    /**
     * Returns the download request code, or Integer.MIN_VALUE after reporting a thrown failure as
     * method 170.
     */
    private int sendDownloadFileMessage(long handle, String destDirectory, Map<String, Object> map) {
        int code;
        try {
            code = httpClient.downloadFile(handle, destDirectory, map);
        } catch (Exception e) {
            AppLog.debugWithThrowable(TAG, "sendDownloadFileMessage", e);
            code = Integer.MIN_VALUE;
            httpListener.onError(code, 170, destDirectory, e);
        }

        return code;
    }

    /**
     * A failed pending login (matching code, method 0) only resets the state to NONE so a later
     * MESSAGE_LOGIN retries, and the callback is not told. Other failures reach the callback with
     * a flag that is true unless the exception is an HttpServer.HttpException.
     */
    private void handleRequestResult(int code, int requestMethod, Exception ex) {

        boolean httpError = null != ex && ex instanceof HttpServer.HttpException;

        if (code == loginRequestId && 0 == requestMethod) {
            httpLoginState = HTTP_STATE_NONE;
        } else {
            notifyHttpRequestResult(code, requestMethod, !httpError);
        }
    }

    /**
     * Sets up static context and config first, then the receiver, HTTP client and connectivity
     * manager.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        appContext = this.getApplicationContext();

        AppLog.debug(TAG, "onCreate()");

        ResourceIds2.init(this);
        AppConfig.init(this);

        registerNetworkReceiver();
        ActivationConfig.init2(this);

        httpClient = new HttpServer(httpListener);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Handled only after onCreate returns, because it is queued on the same looper, so
        // mqttHandler exists by the time login needs it.
        mainHandler.sendEmptyMessage(MESSAGE_INIT_TERMINAL);

        mqttThread = new HandlerThread("mqtt_thread");
        mqttThread.start();
        // mqttCallback handles every message sent to this handler on mqttThread.
        mqttHandler = new Handler(mqttThread.getLooper(), mqttCallback);

    }

    private static final int TEXT_MESSAGE_LOGIN_IN_OTHER_DEVICES = 0;

    private static final int TEXT_MESSAGE_REQUEST_STATUS = 19;

    private static final int TEXT_MESSAGE_UPDATE_FRIEND_LIST = 23;

    private static final int TEXT_MESSAGE_MSN_UPDATE = 24;

    private static final int TEXT_MESSAGE_SEND_COMMAND_TO_ALL = 25;

    /**
     * With no callback the call state is STATE_NONE, so the service counts as idle; any mode other
     * than 0 or 1 counts as busy.
     */
    protected boolean isIdle() {
        int status = getCallState();
        return status == STATE_NONE || STATE_CALL == status;
    }

    /**
     * Must name a TerminalInfo subclass that reflection can create through a no-argument
     * constructor.
     */
    protected abstract Class<?> getServiceClass();

    /**
     * Creates the session object only once; the two getters are called here and their results are
     * not kept.
     */
    protected final void initSession() {
        if (null == sessionManager) {
            try {
                sessionManager = (TerminalInfo) getServiceClass().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sessionManager.getTerminalType();

            sessionManager.getTerminalInfo();
        }
    }

    /**
     * Copies the login response into ShareState and ActivationConfig, resets the session and
     * restarts terminal discovery; null or empty input changes nothing. Each ShareState field
     * takes the key written beside it.
     */
    private void saveRegisterInfo(Map<String, Object> values) {
        if (values == null || values.size() == 0) {
            return;
        }
        AppLog.debug(TAG, "saveRegisterInfo:" + values);
        ShareState.relativeQid = (String) values.get("relative_qid");
        ShareState.serviceCompanyName = (String) values.get("relative_box");
        ShareState.appVersionName = (String) values.get("guardian_qid");
        ShareState.connectionType = String.valueOf(values.get("guardian_service_flag"));
        // String.valueOf turns a missing relative_id into the text "null".
        ShareState.relativeId = String.valueOf(values.get("relative_id"));
        ShareState.phoneNumber = (String) values.get("province_name");
        // A missing province_name is stored as an empty string, never null.
        if (ShareState.phoneNumber == null) {
            ShareState.phoneNumber = "";
        }

        ActivationConfig.setActivationInfo(String.valueOf(values.get("user_last_register_date")),
                String.valueOf(values.get("country_code")), ShareState.relativeId);

        // SIP settings are stored only when all four keys are present; otherwise
        // ShareState.enabled and the stored server keep their previous values.
        if (values.containsKey("sip_always_online")//
                && values.containsKey("sip_server_domain")//
                && values.containsKey("sip_server_port")//
                && values.containsKey("sip_server_protocol")) {
            ShareState.enabled = (Boolean) values.get("sip_always_online");
            ActivationConfig.setSipServer((String) values.get("sip_server_domain"), (String) values.get("sip_server_port"),
                    (String) values.get("sip_server_protocol"));
        }

        sessionManager.reset();

        // Stopping before setContext and start replaces any discovery already running; the
        // discovery probe is sent once it has started.
        TerminalDiscovery.stop();
        TerminalDiscovery.setContext(this);
        TerminalDiscovery.start();
        TerminalDiscovery.sendDiscovery();
    }

    /**
     * Builds the same request as sendVersionCheckRequest but sends it as method 19.
     */
    protected int sendUpgradeCheck() {
        Map<String, Object> properties = new HashMap<String, Object>(this.sessionManager.getTerminalInfo());
        properties.put("check_version_flag", true);
        properties.put("app_version_name", AppConfig.getVersionName());
        properties.put("app_version_code", AppConfig.getBuildNumber());
        properties.put("sign_type", AppConfig.getSignType());

        boolean localNetwork = AppConfig.isServerSecure();
        properties.put("local_area_network", localNetwork);

        if (localNetwork) {
            properties.put("sip_server_name", AppConfig.getSipHost());
        }

        return sendHttpMessage(19, properties);
    }

    /**
     * Handles every mainHandler message and always returns true; subclasses may override it to add
     * cases.
     */
    protected boolean dispatchMessage(Message msg) {
        switch (msg.what) {
            // arg1 is the request code, arg2 the method, and obj the response entity.
            case MESSAGE_HTTP_RESPONSE: {
                handleHttpResponse(msg.arg1, msg.arg2, (String) msg.obj);
            }
                break;
            case MESSAGE_HTTP_REQUEST_FAILED: {
                int code = msg.arg1;
                int requestMethod = msg.arg2;
                Object[] array = (Object[]) msg.obj;
                String text = (String) array[0];
                Exception ex = (Exception) array[1];
                handleRequestResult(code, requestMethod, ex);
                // The error log is uploaded only in debug builds, after the login state has been
                // updated.
                if (AppConfig.isDebug()) {
                    reportErrorLog(code, requestMethod, text, ex);
                }
            }
                break;
            case MESSAGE_NETWORK_CHANGED: {
                Boolean v = (Boolean) msg.obj;
                AppLog.debug(TAG, "MESSAGE_NETWORK_CHANGED, shouldConnect:" + v);
                // A null payload counts as true.
                if (v == null ? true : v.booleanValue()) {
                    // step 1
                    AppLog.debug(TAG, "step 1");
                    boolean connected = isNetworkConnected();
                    if (connected) {
                        // step 2
                        AppLog.debug(TAG, "step 2");

                        // && binds before ||, so login is requested when there is no MQTT
                        // connection and deviceId is set, or whenever relativeQid is null, even
                        // with a live connection.
                        if (mqttConnection == null && !TextUtils.isEmpty(deviceId) || null == ShareState.relativeQid) {
                            AppLog.debug(TAG, "network is connected, and mqtt shoule connect...");

                            // Forcing NONE makes MESSAGE_LOGIN send a new login even if an older
                            // one is still pending.
                            httpLoginState = HTTP_STATE_NONE;
                            mainHandler.removeMessages(MESSAGE_LOGIN);
                            mainHandler.sendEmptyMessage(MESSAGE_LOGIN);

                        }
                        notifyNetworkConnectionChanged(true);
                    } else {
                        // step 3
                        AppLog.debug(TAG, "step 3");
                        // The type check saw a network but ConnectivityManager does not report it
                        // connected yet, so this re-checks every second until it does.
                        msg = mainHandler.obtainMessage(MESSAGE_NETWORK_CHANGED, Boolean.valueOf(true));
                        mainHandler.sendMessageDelayed(msg, 1000L);
                    }
                } else {
                    // step 4
                    AppLog.debug(TAG, "step 4");
                    notifyNetworkConnectionChanged(false);
                }
            }
                break;
            // NONE sends a login and moves to LOGGING; LOGIN reconnects MQTT when relativeQid is
            // known and otherwise logs in again; LOGGING does nothing and waits for the response.
            case MESSAGE_LOGIN: {
                AppLog.debug(TAG, "httpLoginState:" + httpLoginState);
                if (httpLoginState == HTTP_STATE_NONE) {
                    loginRequestId = sendLoginRequest();
                    httpLoginState = HTTP_STATE_LOGGING;
                } else if (httpLoginState == HTTP_STATE_LOGIN) {
                    if (!TextUtils.isEmpty(ShareState.relativeQid)) {

                        connectMqtt(true, ShareState.relativeQid, 0);
                    } else {
                        loginRequestId = sendLoginRequest();
                        httpLoginState = HTTP_STATE_LOGGING;
                    }
                }
                break;
            }
            // Example: if isEnabled stays false, checks 1 to 4 each retry two seconds later, and
            // check 5 schedules login three seconds later; an enabled session schedules login at
            // the first check.
            case MESSAGE_INIT_TERMINAL: {
                AppLog.debug(TAG, "handleMessage:MESSAGE_INIT_TERMINAL");

                if (!terminalInitialized) {
                    terminalInitialized = true;
                    initSession();
                }

                boolean success = sessionManager.isEnabled();
                ++initRetryCount;
                AppLog.debug(TAG, "MESSAGE_INIT_TERMINAL " + success + ", " + initRetryCount);
                if (!success && initRetryCount < 5) {
                    mainHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TERMINAL, 2000L);
                } else {
                    mainHandler.sendEmptyMessageDelayed(MESSAGE_LOGIN, 3000L);
                }
            }
                break;
            case MESSAGE_MQTT_CONNECTION_CHANGED: {
                Boolean state = (Boolean) msg.obj;
                // A null state, as posted by registerCallback, means the live MQTT state is read
                // instead.
                notifyMqttConnectionChanged(state == null ? isMqttConnected() : state.booleanValue());
            }
                break;
            case MESSAGE_SHOW_INFORMATION: {
                notifyStateChanged();
            }
                break;
            // Stops the service and ends the process; handleHttpResponse posts this six seconds
            // after a method 1 response.
            case MESSAGE_EXIT: {
                stopSelf();
                System.exit(0);
            }
                break;
        }

        return true;
    }

    private boolean isMqttConnected() {
        return null != mqttConnection && mqttConnection.isConnected();
    }

    /**
     * Passes the network availability to the client as the setPaused argument.
     */
    private void notifyNetworkConnectionChanged(boolean available) {
        AppLog.debug(TAG, "--------------------------------------------------------------------");
        AppLog.debug(TAG, "---------------  notifyNetworkConnectionChanged:" + available);
        AppLog.debug(TAG, "--------------------------------------------------------------------");

        if (null != callback) {
            try {
                callback.setPaused(available);
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyNetworkConnectionChanged", e);
            }
        }
    }

    /**
     * Passes the MQTT state to the client through setRecording.
     */
    private void notifyMqttConnectionChanged(boolean connected) {
        AppLog.debug(TAG, "--------------------------------------------------------------------");
        AppLog.debug(TAG, "---------------  notifyMQTTConnectionChanged:" + connected);
        AppLog.debug(TAG, "--------------------------------------------------------------------");
        if (null != callback) {

            try {
                callback.setRecording(connected);
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyMQTTConnectionChanged:" + connected, e);
            }
        }
    }

    /**
     * Tells the client through onCallFinished when MESSAGE_SHOW_INFORMATION is handled.
     */
    private void notifyStateChanged() {
        if (null != callback) {
            try {
                callback.onCallFinished();
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyStateChanged", e);
            }
        }
    }

    /**
     * The receiver is unregistered first so no network event arrives during teardown; quitting
     * mqttThread discards pending MQTT messages, so the connection is disconnected directly here.
     */
    @Override
    public void onDestroy() {
        unregisterNetworkReceiver();
        if (null != httpClient) {
            httpClient.release();
            httpClient = null;
        }
        if (null != mqttThread) {
            mqttThread.quit();
            mqttThread = null;
        }
        mqttHandler = null;
        if (null != mqttConnection) {
            mqttConnection.disconnect();
            mqttConnection = null;
        }
        connectivityManager = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so the intent is
        // checked before its action is read.
        if (intent != null && EXTRA_SEND_TEXT_MESSAGE.equals(intent.getAction())) {
            String token = intent.getStringExtra("connect_token");
            HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra("message");
            sendMqttMessage(token, map);
        }

        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    private static final int MESSAGE_SEND_TEXT_MESSAGE = 120;

    private static final int MESSAGE_STOP_MQTT = 121;

    /**
     * An empty target id is dropped here; otherwise the publish runs on mqttThread, where it is
     * dropped if no connection exists.
     */
    private void sendMqttMessage(String id, Map<String, Object> params) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        Object[] objs = new Object[]{id, params};

        mqttHandler.obtainMessage(MESSAGE_SEND_TEXT_MESSAGE, objs).sendToTarget();
    }

    /**
     * Sends message_id 13 with is_busy 1 for a rejection or 0 for an accepted call, naming this
     * side by relativeQid.
     */
    private void sendBusyStatus(final String to, boolean rejected) {
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("message_id", 13);
        map.put("relative_qid", ShareState.relativeQid);
        map.put("is_busy", rejected ? 1 : 0);

        sendMqttMessage(to, map);
    }

    /**
     * When not idle, sends message_id 8 with is_busy 1 back to the requester and returns true; an
     * idle device sends nothing and returns false.
     */
    private boolean rejectIfBusy(HashMap<String, Object> map) {
        boolean reject = false;
        if (!isIdle()) {
            reject = true;
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("message_id", 8);
            data.put("relative_qid", ShareState.relativeQid);
            data.put("is_busy", 1);
            sendMqttMessage((String) map.get("relative_qid"), data);
        }
        return reject;
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        AppLog.debug(TAG, "service onBind");
        return this.binder;
    }

    /**
     * Clears the callback; the base class result decides whether onRebind is called later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug(TAG, "service onUnbind");
        callback = null;
        System.gc();
        return super.onUnbind(intent);
    }

    /**
     * Answers a status request with message_id 20 and state 0 through ServerMessageDispatcher
     * instead of this service's MQTT handler.
     */
    private void sendRelativeState(String to) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("message_id", 20);
        map.put("state", 0);
        map.put("relative_qid", ShareState.relativeQid);
        ServerMessageDispatcher.sendTextMessage(to, map);

    }

    /**
     * Tells the client about a failed request; a throwing callback is dropped.
     */
    private void notifyHttpRequestResult(int code, int method, boolean succeed) {
        if (null != callback) {
            try {
                callback.onFlagChanged(code, method, succeed);
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyHttpRequestSucceed", e);
            }
        }
    }

    /**
     * Hands the raw response to the client; a throwing callback is dropped.
     */
    private void notifyHttpRequestSucceed(int code, int method, String response) {
        if (null != callback) {
            try {
                callback.onMessage(code, method, response);
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyHttpRequestSucceed", e);
            }
        }
    }

    /**
     * Forwards an unresolved MQTT text to the client; a throwing callback is dropped.
     */
    private void notifyTextMessageReceived(String text) {
        if (null != callback) {
            try {
                callback.onTextChanged(text);
            } catch (Exception e) {
                callback = null;
                AppLog.errorWithThrowable(TAG, "notifyTextMessageReceived", e);
            }
        }
    }

    /**
     * Response code 748 on any method shows dialog 12 and stops there. For the pending login,
     * success saves register info, connects MQTT and may start SIP before the callback is told;
     * failure resets state, may check the register date and returns without telling the callback.
     * Method 1 stops discovery and schedules exit, and method 184 shows the server message as a
     * toast.
     */
    protected void handleHttpResponse(int code, int method, String response) {
        ServerMessage data = ServerMessage.fromJson(response, ServerMessage.class);
        if (null != data) {
            if (data.getCode() == 748) {
                NVideoContext.getInstance().showDialog(12, null, data);
                return;
            }
            switch (method) {
                case 0: {
                    // Logins sent through the binder's getStatus carry other codes and skip this
                    // block.
                    if (code == loginRequestId) {
                        loginRequestId = Integer.MIN_VALUE;

                        // Server code 1 means success; any other code is a failed login.
                        boolean loginSuccess = 1 == data.getCode();
                        if (loginSuccess) {
                            // login success
                            httpLoginState = HTTP_STATE_LOGIN;

                            Map<String, Object> map = data.getObjectAsMap();
                            saveRegisterInfo(map);

                            if (!TextUtils.isEmpty(ShareState.relativeQid)) {
                                connectMqtt(true, ShareState.relativeQid, 0L);
                            }

                            // ShareState.enabled was just set by saveRegisterInfo; passing null
                            // makes startSipConnection use the stored server info.
                            if (ShareState.enabled) {
                                startSipConnection(null);
                            }
                        } else {
                            httpLoginState = HTTP_STATE_NONE;
                            Map<String, Object> map = this.sessionManager.getTerminalInfo();
                            // A saved register date leads to checkRegisterDate, which usually
                            // shuts the service down.
                            if (map.get("user_last_register_date") != null)
                                checkRegisterDate();
                            return;
                        }
                    }
                    break;
                }
            }

            switch (method) {
                case 1: {
                    TerminalDiscovery.stop();
                }
                    break;
                case 184: {
                    ToastUtils.show(data.getMessage());
                }
                    break;
            }

            notifyHttpRequestSucceed(code, method, response);
            switch (method) {
                case 1: {
                    // Exit is scheduled after the client is told, and removing any earlier exit
                    // restarts the six-second wait.
                    mainHandler.removeMessages(MESSAGE_EXIT);
                    mainHandler.sendEmptyMessageDelayed(MESSAGE_EXIT, 6000L);
                }
                    break;
            }
        }
    }

    private static final int TEXT_MESSAGE_CHUNYU_CLOSE = 22;

    /**
     * Fakes a login-on-another-device message with date 0 and runs it through handleTextMessage,
     * so unless the saved date is 0 the text goes to the client and the service disconnects and
     * stops.
     */
    private void checkRegisterDate() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("message_id", 0);
        map.put("user_last_register_date", 0);
        handleTextMessage(ServerMessage.toJson(map));
    }



    /**
     * The action is only logged; every registered action triggers the same network check.
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug(TAG, "proecessEvent:" + action);
        onNetworkChanged(false);
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        addNetworkFilterActions(filter);
        registerReceiver(networkReceiver, filter);
    }

    /**
     * Called before registerReceiver; subclasses can add actions to the filter.
     */
    protected void addNetworkFilterActions(IntentFilter filter) {
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(networkReceiver);
    }

    /**
     * Depends on connectivityManager, which onCreate sets and onDestroy clears.
     */
    private boolean isNetworkConnected() {

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Copies the terminal info, adds app version fields, and in LAN mode adds the SIP host and any
     * known serial number before sending method 0. Returns the request code, or Integer.MIN_VALUE
     * if sending threw.
     */
    private int sendLoginRequest() {
        Map<String, Object> properties = new HashMap<String, Object>(this.sessionManager.getTerminalInfo());
        properties.put("app_version_name", AppConfig.getVersionName());
        properties.put("app_version_code", AppConfig.getBuildNumber());
        properties.put("sign_type", AppConfig.getSignType());

        boolean localNetwork = AppConfig.isServerSecure();
        properties.put("local_area_network", localNetwork);

        if (localNetwork) {
            properties.put("sip_server_name", AppConfig.getSipHost());
            String serialNumber = this.sessionManager.getStbSerialNumber();
            if (serialNumber != null)
                properties.put("serial_number", serialNumber);
        }

        return sendHttpMessage(0, properties);
    }

    private static final int TEXT_MESSAGE_CHUNYU_READ = 21;

    /**
     * Same fields as a login plus check_version_flag, sent as method 21, without the serial
     * number.
     */
    private int sendVersionCheckRequest() {
        Map<String, Object> properties = new HashMap<String, Object>(this.sessionManager.getTerminalInfo());
        properties.put("check_version_flag", true);
        properties.put("app_version_name", AppConfig.getVersionName());
        properties.put("app_version_code", AppConfig.getBuildNumber());
        properties.put("sign_type", AppConfig.getSignType());

        boolean localNetwork = AppConfig.isServerSecure();
        properties.put("local_area_network", localNetwork);

        if (localNetwork) {
            properties.put("sip_server_name", AppConfig.getSipHost());
        }

        return sendHttpMessage(21, properties);
    }

    /**
     * Needs a non-empty relativeQid. Settings come from stored server info when always-online is
     * enabled, from local AppConfig in LAN mode, or else from the message map, with a local
     * fallback when a map field is missing or the port is not all digits. With no map outside
     * those two modes nothing starts. Example: protocol "TLS", domain "h", port "5061" gives TLS
     * on, port 5061, SRTP on.
     */
    private boolean startSipConnection(HashMap<String, Object> map) {
        boolean started = false;
        if (!TextUtils.isEmpty(ShareState.relativeQid)) {

            boolean ok = false;
            String host = null;
            int port = 0;
            boolean srtpMandatory = false;
            boolean enableTls = false;

            if (ShareState.enabled) {
                // use config gained from server after login
                String[] sipInfo = ActivationConfig.getSipServerInfo();
                if (null != sipInfo && sipInfo.length >= 3 && !TextUtils.isEmpty(sipInfo[0])
                        && !TextUtils.isEmpty(sipInfo[1]) && !TextUtils.isEmpty(sipInfo[2])) {
                    AppLog.debug(TAG, "keep sip online..");
                    host = sipInfo[0];
                    String portString = sipInfo[1];
                    // Any protocol other than TLS, in any letter case, means no TLS.
                    enableTls = "TLS".equalsIgnoreCase(sipInfo[2]);
                    port = Integer.valueOf(portString);
                    ok = true;
                }
            } else {
                if (AppConfig.isServerSecure()) {
                    // local area network
                    AppLog.debug(TAG, "got sip config from local....");
                    // use local sip config
                    enableTls = AppConfig.isSipEncrypt();
                    host = AppConfig.getSipHost();
                    port = enableTls ? AppConfig.getSipSecurePort() : AppConfig.getSipPort();

                    ok = true;
                } else {

                    if (null != map) {
                        String protocol = (String) map.get("sip_server_protocol");
                        host = (String) map.get("sip_server_domain");
                        String portString = (String) map.get("sip_server_port");
                        if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(host) || TextUtils.isEmpty(portString)
                                || !TextUtils.isDigitsOnly(portString)) {
                            AppLog.debug(TAG, "config from server is empty, use local...");
                            enableTls = AppConfig.isSipEncrypt();
                            host = AppConfig.getSipHost();
                            port = enableTls ? AppConfig.getSipSecurePort() : AppConfig.getSipPort();
                        } else {
                            AppLog.debug(TAG, "got sip config from server.....");
                            enableTls = "TLS".equalsIgnoreCase(protocol);
                            port = Integer.valueOf(portString);
                        }

                        ok = true;
                    }

                }
            }
            // SRTP is required exactly when TLS is on.
            srtpMandatory = enableTls;

            if (ok) {
                String number = ShareState.relativeQid;
                String countryCode = String.valueOf(sessionManager.getTerminalInfo().get("country_code"));
                // The SIP account is built from the saved country code and relativeQid; a missing
                // country code becomes the text "null".
                String relativeId = ToolKit.buildNumberKey(countryCode, number, Integer.valueOf(0));
                String domain = null;

                String password = ActivationConfig.getPassword();
                AppLog.debug(TAG, "will start sip client background.....,\naccount:" + relativeId + "\npassword:"
                        + (TextUtils.isEmpty(password) ? "" : "******") + "\nhost:" + host + "\nport:" + port
                        + "\nencrypt:" + enableTls + "\nsrtpMandatory:" + srtpMandatory);

                // Passes a null domain, with the map for the service to use.
                NVideoSipConnection.startSipService(this, countryCode, relativeId, password, domain, host, port,
                        enableTls, srtpMandatory, map);

                started = true;
            }
        }
        return started;
    }

    /**
     * Returns the client's mode, or 0 when there is no callback or the call throws, in which case
     * the callback is dropped.
     */
    private int getCallState() {
        int status = STATE_NONE;
        if (null != callback) {
            try {
                status = callback.getMode();
            } catch (Exception e) {
                callback = null;
            }
        }
        return status;
    }

    /**
     * Runs on mqttThread and owns every change to mqttConnection; unknown messages return false.
     */
    private Handler.Callback mqttCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            switch (msg.what) {
                case MESSAGE_CONNECT_MQTT: {
                    int retryCount = msg.arg1;

                    AppLog.debug(TAG, "MESSAGE_CONNECT_MQTT:" + retryCount);

                    // connectMqtt always posts 0 and a retry copies the count unchanged, so while
                    // the constructor keeps throwing, a new attempt is posted every two seconds
                    // until another connectMqtt call removes it.
                    if (retryCount < 1) {
                        if (null != mqttConnection) {
                            // An existing connection is kept only if its client id matches the
                            // current deviceId; otherwise it is closed and replaced.
                            if (!mqttConnection.isClientId(deviceId)) {
                                AppLog.debug(TAG, "will reconnect...");
                                mqttConnection.disconnect();
                                mqttConnection = null;
                            }
                        }
                        try {
                            AppLog.debug(TAG, "mqtt conn now is:" + mqttConnection);
                            AppLog.debug(TAG, "mqtt deviceId is:" + deviceId);
                            if (null == mqttConnection) {
                                AppLog.debug(TAG, "make a new mqtt connection.");
                                mqttConnection = new MqttConnection(NVideoService.this, mqttListener, deviceId);
                            }
                        } catch (Exception e) {
                            AppLog.debugWithThrowable(TAG, "new MQTTConnection:" + deviceId, e);
                            msg = mqttHandler.obtainMessage(MESSAGE_CONNECT_MQTT);
                            msg.arg1 = retryCount;
                            mqttHandler.sendMessageDelayed(msg, 2000L);
                        }
                    }

                }
                    break;
                case MESSAGE_DISCONNECT_MQTT: {
                    if (null != mqttConnection) {
                        // The old connection is closed in a separate message while the field
                        // clears at once, so later messages already see no connection.
                        mqttHandler.obtainMessage(MESSAGE_STOP_MQTT, mqttConnection).sendToTarget();
                        mqttConnection = null;
                    }
                }
                    break;
                case MESSAGE_STOP_MQTT: {
                    MqttConnection conn = (MqttConnection) msg.obj;
                    conn.disconnect();
                }
                    break;
                case MESSAGE_SEND_TEXT_MESSAGE: {
                    Object[] objs = (Object[]) msg.obj;
                    String id = (String) objs[0];
                    Map<String, Object> params = (Map<String, Object>) objs[1];
                    // With no connection the message is dropped; the map is serialized only when
                    // it can be published.
                    if (null != mqttConnection) {
                        String json = ServerMessage.toJson(params);
                        mqttConnection.publish(id, json);
                    }
                }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;

        }

    };

    /**
     * Removes pending connect and disconnect requests first, so only the latest one runs, even
     * when a connect with an empty id then returns without posting. Example: connectMqtt(false,
     * null, 0) clears deviceId and posts a disconnect at once.
     */
    private void connectMqtt(boolean connect, String deviceId, long delay) {
        AppLog.debug(TAG, "connectMqtt:" + deviceId);
        mqttHandler.removeMessages(MESSAGE_CONNECT_MQTT);
        mqttHandler.removeMessages(MESSAGE_DISCONNECT_MQTT);
        Message msg;
        if (connect) {
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            this.deviceId = deviceId;
            msg = mqttHandler.obtainMessage(MESSAGE_CONNECT_MQTT);
        } else {
            this.deviceId = null;
            msg = mqttHandler.obtainMessage(MESSAGE_DISCONNECT_MQTT);
        }
        mqttHandler.sendMessageDelayed(msg, delay);
    }

}
