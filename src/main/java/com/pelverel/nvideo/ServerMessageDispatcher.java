/*
 * Keeps one dispatcher per process that starts and binds a background video service, registers a
 * callback stub with it, and turns what the service reports into work on a single Handler. HTTP
 * successes are parsed into ServerMessage objects and queued in pendingMessages, which the handler
 * drains one per MESSAGE_PENDING_HANDLER turn. Each message goes through processServerMessage,
 * which handles some method codes itself and passes the rest to handleMethodMessage and then to
 * the registered MethodListeners, matched by their method-code tables. Raw text messages are
 * handled by message_id or passed to MessageCallbacks. Static helpers forward requests to the
 * service and return Integer.MIN_VALUE when it is not bound.
 */
package com.pelverel.nvideo;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.sip.SipEventListener;
import com.pelverel.nvideo.sip.SipManager;
import com.pelverel.nvideo.ui.ActivateActivityAbstract;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * Dispatches the messages of the video service to the registered listeners.
 */
@SuppressLint("HandlerLeak")
public class ServerMessageDispatcher implements HomeKeyEventReceiver.HomeKeyListener {

	/**
	 * The handler's message kinds; these values are compared only within this handler, so they
	 * just have to differ from one another.
	 */
	private static final int MESSAGE_PREPARE_SERVICE = 100;
	private static final int MESSAGE_RUN_RAW_CODE = 101;
	private static final int MESSAGE_UPDATE_RELATIVE = 102;
	private static final int MESSAGE_SYNC_CONTACT = 103;

	private static final int MESSAGE_RECONNECT_SIP_SERVICE = 104;
	private static final int MESSAGE_DISCONNECT_SIP_SERVICE = 105;
	private static final int MESSAGE_APP_STATUS_REFRESH = 106;
	private static final int MESSAGE_HTTP_FAILURE = 107;
	private static final int MESSAGE_CONNECTION_CHANGED = 108;
	private static final int MESSAGE_PRIORITY_HANDLER = 9;
	private static final int MESSAGE_PENDING_HANDLER = 8;
	private static final int MESSAGE_CLEAR_CALL_MODE = 10;
	private static final int MESSAGE_RELATIVE_BOOK = 11;
	/**
	 * A concurrent queue, because handleHttpSuccess offers to it on whatever thread the service
	 * callback arrives on, while the handler thread polls it.
	 */
	private ConcurrentLinkedQueue<ServerMessage> pendingMessages;

	/**
	 * The field is filled during class initialization, and the constructor also sets it to itself
	 * early so calls made while it is still being built see a non-null instance; destroy() sets it
	 * back to null and nothing here creates a new one.
	 */
	private static ServerMessageDispatcher instance = new ServerMessageDispatcher();
	private int relativeOfEnlarge;
	/**
	 * True from onServiceConnected until disconnection or unbinding; isServiceReady requires this
	 * flag and a non-null proxy.
	 */
	private boolean serviceBound = false;
	private boolean initialized = false;

	/**
	 * Binder proxy to the service; null before the first connection and after disconnection or
	 * unbinding.
	 */
	private VideoService nVideoService;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * dispatcher, so the thread that first initializes this class needs a Looper; all cases below
	 * run on that thread.
	 */
	private Handler handler = new Handler() {
		// Runs each posted step; work that comes in from service callbacks is routed through here
		// so that parsing, database writes and UI calls happen on one thread.
		@Override
		public void handleMessage(Message msg) {
			AppLog.debug(TAG, "handleMessage() " + msg.what);
			switch (msg.what) {
			// Retry of a message no listener claimed, sent 3 s later by handleMethodMessage; isNew
			// is false here so an unclaimed retry is not scheduled again, giving at most one
			// retry.
			case MESSAGE_PRIORITY_HANDLER:
				processServerMessage((ServerMessage) msg.obj, false);
				break;
			// Posted 2 s after the service disconnects; it restarts and rebinds only if no
			// connection has come back in the meantime.
			case MESSAGE_PREPARE_SERVICE: {
				if (!isServiceReady()) {
					Context context = NVideoContext.getContext();
					startNVideoService(context);
					bindNVideoService(context);
				}
				break;
			}
			case MESSAGE_RUN_RAW_CODE: {
				String msgStr = (String) msg.obj;
				handleRawMessage(msgStr);
				// Raw messages can change contact data, so the connection status refresh is
				// rescheduled after each one.
				scheduleStatusRefresh();
				break;
			}
			case MESSAGE_UPDATE_RELATIVE: {
				// Array built in handleRawMessage: index 0 is the relative id, index 1 the
				// avatar's last-modified time.
				long[] v = (long[]) msg.obj;
				handleCallRecord(v[0], v[1]);
				break;
			}
			// Handles one queued message per turn; processServerMessage ends by posting the next
			// turn, so a long queue lets other handler messages run in between.
			case MESSAGE_PENDING_HANDLER: {
				if (pendingMessages.size() != 0) {
					processServerMessage(pendingMessages.poll(), true);
				}
				break;
			}
			case MESSAGE_SYNC_CONTACT: {
				// Object order matches the array built for message_id 14 in handleRawMessage: id,
				// name, letters, initials, first letter.
				Object[] v = (Object[]) msg.obj;
				long relativeId = (Long) v[0];
				String descName = (String) v[1];
				String orgLetters = (String) v[2];
				String descLetters = (String) v[3];
				String initialLetter = (String) v[4];
				handleContactUpdate(relativeId, descName, orgLetters,
						descLetters, initialLetter);
				break;
			}
			case MESSAGE_RECONNECT_SIP_SERVICE: {
				Context context = NVideoContext.getContext();
				NVideoSipConnection.reconnectSipService(context);
				break;
			}
			case MESSAGE_APP_STATUS_REFRESH: {
				scheduleStatusRefresh();
				break;
			}
			case MESSAGE_DISCONNECT_SIP_SERVICE: {
				Context context = NVideoContext.getContext();
				NVideoSipConnection.stopSipService(context);
				break;
			}
			case MESSAGE_RELATIVE_BOOK: {
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				// Shows dialog 11 with the raw map; handleRawMessage removes any earlier pending
				// dialog message first, so only the newest map is shown.
				NVideoContext.getInstance().showDialog(11, null, data);
				break;
			}
			case MESSAGE_CLEAR_CALL_MODE: {
				clearSystemCallMode();
				break;
			}
			case MESSAGE_HTTP_FAILURE: {
				// arg1 is the request code, arg2 the method, and obj the boxed Boolean set by
				// postHttpFailure.
				int requestCode = msg.arg1;
				int method = msg.arg2;
				boolean isSystem = (Boolean) msg.obj;
				dispatchHttpFailure(requestCode, method, isSystem);
				break;
			}
			case MESSAGE_CONNECTION_CHANGED: {
				// Collects three status flags (login, service isPlaying, SIP ready) for the
				// floating window; once all three are true, idle AV sessions that are not active
				// are hung up.
				boolean netwroking = isLoggedIn();
				boolean mqttOnline = isMqttConnected();
				boolean sipOnline = SipManager.isReady();
				FloatingMessageWindow.notifyConnectionChanged(netwroking,
						mqttOnline, sipOnline, true);
				if (netwroking && mqttOnline && sipOnline) {
					hangUpInactiveSessions();
				}
				break;
			}
			}
		}
	};

	/**
	 * Set to the result of showDialog so the mobile-data dialog is not shown again; cleared by
	 * resetDialogFlag and notifyNetworkChanged.
	 */
	private boolean mobileDataDialogShown = false;

	/**
	 * Receives the raw message map and its message_id for ids that handleRawMessage did not mark
	 * as processed.
	 */
	public interface MessageCallback {
		void dispatch(int method, Map<String, Object> message);
	}

	/**
	 * Registration order is dispatch order; addMessageCallback keeps it free of duplicates by
	 * equals.
	 */
	private final ArrayList<MessageCallback> messageCallbacks = new ArrayList<MessageCallback>();

	/**
	 * Dispatch also calls the isActive, isInForeground and stop methods this interface inherits:
	 * inactive listeners are stopped and dropped, and listeners neither in the foreground nor
	 * persistent are skipped.
	 */
	public interface MethodListener extends StatusSource {
		void onServerMessage(int method, ServerMessage obj);

		/**
		 * Each row is read as {method code, toast flag when code is 1, toast flag when code is 0};
		 * index 0 is read for every row, and indices 1 and 2 are read when the row is the first
		 * match for a message.
		 */
		int[][] getMethodCodes();

		/**
		 * Persistent listeners get messages even when not in the foreground and are kept by
		 * clearListeners.
		 */
		boolean isPersistent();

		void onRequestFailed(int requestCode, int method, boolean isSystem);

		/** The user was logged out; a screen that needs a login closes. */
		default void finishIfLoggedOut() {
		}
	}

	/**
	 * Maps each listener to the table returned once by getMethodCodes at addListener time; a
	 * concurrent map lets dispatch remove entries through the iterator while other threads add or
	 * remove listeners.
	 */
	private final ConcurrentHashMap<MethodListener, int[][]> listeners = new ConcurrentHashMap<MethodListener, int[][]>();
	private static final String TAG = "ServerMessageDispatcher";

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Wraps the binder, sets up TerminalManager with it before asking for server info, then
		// marks the service bound and registers the callback; a failed registration is only
		// logged, leaving the service bound without callbacks.
		@Override
		public void onServiceConnected(ComponentName name, IBinder boundService) {
			AppLog.debug(TAG, "onServiceConnected");
			ServerMessageDispatcher.this.nVideoService = VideoService.VideoServiceStub
					.asInterface(boundService);
			TerminalManager.initialize(nVideoService);
			Map<String, Object> serverInfo = TerminalManager.getInstance()
					.getServerInfo();
			if (serverInfo != null) {
				// String.valueOf turns a missing "hardware" entry into the text "null" rather than
				// throwing.
				String hardwareInfo = String.valueOf(serverInfo.get("hardware"));
				AppLog.debug(TAG, "got hardware info is:" + hardwareInfo);
				NVideoContext.getInstance().setHardwareInfo(hardwareInfo);
			}

			serviceBound = true;
			
			try {
				nVideoService.registerCallback(serviceCallback);
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG,
						"mNVideoService.registerCallback", e);
			}
		}

		// Clears the proxy and schedules MESSAGE_PREPARE_SERVICE after 2 s, which restarts and
		// rebinds the service unless it has connected again by then.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppLog.debug(TAG, "onServiceDisconnected()");
			serviceBound = false;
			nVideoService = null;
			handler.sendEmptyMessageDelayed(MESSAGE_PREPARE_SERVICE, 2000L);
		}
	};

	// invoked by VideoService instance asynchronously
	private VideoServiceCallback serviceCallback = new VideoServiceCallback.VideoServiceCallbackStub() {

		// The service polls UI state through the next three methods: this one reports
		// StandardDialogActivity.isDialogShown, getMode the context's state, and getState its
		// activity count.
		@Override
		public boolean isReady() throws RemoteException {
			return StandardDialogActivity.isDialogShown;
		}

		@Override
		public int getMode() throws RemoteException {
			return NVideoContext.getInstance().getState();
		}

		@Override
		public int getState() throws RemoteException {
			return NVideoContext.getInstance().getActivityCount();
		}

		// Only posts the JSON string; parsing and handling happen later in handleRawMessage on the
		// handler thread.
		@Override
		public void onTextChanged(String jsonString) throws RemoteException {
			AppLog.debug(TAG, "onTextMessageReceived:" + jsonString);
			handler.obtainMessage(MESSAGE_RUN_RAW_CODE, jsonString)
					.sendToTarget();
		}

		// Unlike the other callbacks, this one parses and queues the response on the calling
		// thread; processPendingMessages then moves processing onto the handler.
		@Override
		public void onMessage(int requestCode, int method, String responseString)
				throws RemoteException {
			AppLog.debug(TAG, "onHttpRequestSucceed (^_^) (^_^) (^_^) (^_^)");
			AppLog.debug(TAG, "requestCode:" + requestCode);
			AppLog.debug(TAG, "method:" + method);
			AppLog.debug(TAG, "responseString:" + responseString);
			handleHttpSuccess(requestCode, method, responseString);
		}

		// Listener failure callbacks run on the handler thread through MESSAGE_HTTP_FAILURE.
		@Override
		public void onFlagChanged(int requestCode, int method, boolean isSystem)
				throws RemoteException {
			AppLog.debug(TAG, "onHttpRequestFailed (&_&) (&_&) (&_&) (&_&)");
			AppLog.debug(TAG, "requestCode:" + requestCode);
			AppLog.debug(TAG, "isSystem:" + isSystem);
			postHttpFailure(requestCode, method, isSystem);
		}

		@Override
		public void release() throws RemoteException {
			AppLog.debug(TAG, "onNetworkCheck()");
			handler.sendEmptyMessage(MESSAGE_APP_STATUS_REFRESH);
		}

		@Override
		public void setRecording(boolean recording) throws RemoteException {
			AppLog.debug(TAG, "onMQTTConnectionChanged:" + recording);
			scheduleStatusRefresh();
			if (!recording && !NVideoContext.getInstance().isIdleState()) {
			}
		}

		// When the app is idle and the flag is false, a SIP service stop is posted to the handler.
		@Override
		public void setPaused(boolean paused) throws RemoteException {
			AppLog.debug(TAG, "onNetworkConnectionChanged:" + paused);
			scheduleStatusRefresh();
			if (NVideoContext.getInstance().isIdleState() && !paused) {
				handler.sendEmptyMessage(MESSAGE_DISCONNECT_SIP_SERVICE);
			}
		}

		// Checks whether the mobile-data dialog should be shown.
		@Override
		public void onCallFinished() throws RemoteException {
			AppLog.debug(TAG, "mNVideoServiceCallback.popupMobileDataEnableDialog");
			maybeShowMobileDataDialog();
		}
	};

	/**
	 * Watches the "CallRecordDetail" key and calls the context's onShutdown whenever it changes;
	 * isActive returns true, so it stays registered until release removes it.
	 */
	private DBHelper.DbObserver callRecordListener = new DBHelper.DbObserver() {
		@Override
		public void stop() {

		}

		@Override
		public boolean isActive() {
			return true;
		}

		@Override
		public String[] getWatchedKeys() {
			return new String[] { "CallRecordDetail" };
		}

		@Override
		public boolean isInForeground() {
			return false;
		}

		@Override
		public void onChanged(String table) {
			if ("CallRecordDetail".equals(table)) {
				NVideoContext.getInstance().onShutdown();
			}
		}
	};

	/**
	 * Order matters: the queue exists before anything can post to it, and instance is set before
	 * clearSystemCallMode, which returns early while instance is null.
	 */
	private ServerMessageDispatcher() {
		AppLog.debug(TAG, "ServerMessageDispatcher()");

		pendingMessages = new ConcurrentLinkedQueue<ServerMessage>();

		instance = this;
		Context context = NVideoContext.getContext();
		startNVideoService(context);
		bindNVideoService(context);
		clearSystemCallMode();
		registerHomeKeyReceiver();
		DBHelper.getInstance().registerObserver(callRecordListener);

		// Native libraries are copied with overwrite when the stored version code differs from the
		// build number; for example, stored 41 and build 42 give true, and equal values keep
		// existing files.
		boolean overwrite = AppState.load().versionCode != AppConfig
				.getBuildNumber();
		NVideoSipConnection.copySoFiles(overwrite);

		SipManager.getInstance().addListener(sipRegistrationReceiver);

		initialized = true;
	}

	/**
	 * Returns the service's answer for the method, or Integer.MIN_VALUE when there is no instance,
	 * the service is not ready, or the remote call throws; isValidCode tests for that value.
	 */
	public static int sendMessage(int method) {
		ServerMessageDispatcher target = instance;
		if (target != null && target.isServiceReady()) {
			try {
				return target.nVideoService.queryTaskState(method);
			} catch (Exception ex) {
				AppLog.errorWithThrowable(TAG, "sendMessage:" + method, ex);
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Starts a request for the method with the given map and returns the service's request code,
	 * or Integer.MIN_VALUE under the same conditions as above.
	 */
	public static int sendMessage(int method, Map<String, Object> request) {
		ServerMessageDispatcher target = instance;
		if (target != null && target.isServiceReady()) {
			try {
				int rspCode = target.nVideoService
						.startTask(method, request);
				return rspCode;
			} catch (Exception ex) {
				AppLog.errorWithThrowable(TAG, "sendMessage:" + method + "|"
						+ request, ex);
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Asks the service to upload the file for the relative; the returned request code or
	 * Integer.MIN_VALUE follows the same rules as sendMessage.
	 */
	public static int uploadFile(long relativeId, String filePath) {
		ServerMessageDispatcher target = instance;
		if (target != null && target.isServiceReady()) {
			try {
				int requestCode = target.nVideoService.openTask(relativeId,
						filePath);
				return requestCode;
			} catch (Exception ex) {
				AppLog.errorWithThrowable(TAG, "uploadFile:" + relativeId + "|"
						+ filePath, ex);
			}
		}

		return Integer.MIN_VALUE;
	}

	/**
	 * Adds request_code and method to the parsed response so that processing and listeners can
	 * tell which request it answers, queues it, asks the handler to drain the queue, and pushes
	 * back the status refresh.
	 */
	private void handleHttpSuccess(int requestCode, int method,
			String responseString) {
		ServerMessage message = ServerMessage.fromJson(responseString,
				ServerMessage.class);
		message.put("request_code", requestCode);
		message.put("method", method);
		pendingMessages.offer(message);
		processPendingMessages();
		scheduleStatusRefresh();
	}

	/**
	 * Applies the same listener filtering as dispatchToListeners, but shows no toast and calls
	 * onRequestFailed once per matching row. A listener with two rows for one method gets two
	 * calls. An exception from any listener ends the loop, so later listeners are skipped.
	 */
	private void dispatchHttpFailure(int requestCode, int method,
			boolean isSystem) {
		try {
			Iterator<Map.Entry<ServerMessageDispatcher.MethodListener, int[][]>> iterator = listeners
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<ServerMessageDispatcher.MethodListener, int[][]> entry = iterator.next();
				ServerMessageDispatcher.MethodListener methodListener = entry.getKey();

				if (!methodListener.isActive()) {
					methodListener.stop();
					iterator.remove();
					continue;
				}

				if (!methodListener.isInForeground() && !methodListener.isPersistent()) {
					continue;
				}

				int[][] methodCodes = entry.getValue();
				if (null == methodCodes || methodCodes.length == 0) {
					continue;
				}

				for (int i = 0; i < methodCodes.length; ++i) {
					if (method == methodCodes[i][0]) {
						AppLog.debug(TAG, "method is:" + method
								+ ", msg dispatch to:"
								+ methodListener.getClass().getCanonicalName());
						methodListener.onRequestFailed(requestCode, method,
								isSystem);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the new avatar time, then notifies "CallRecord" observers if that relative has a call
	 * record, matched by relative_qid and country code.
	 */
	private void handleCallRecord(long relativeId, long lastModifiedTime) {
		RelativeBookTable.updateAvatarTime(relativeId,
				lastModifiedTime);
		HashMap<String, Object> relatedRelative = RelativeBookTable
				.getRelativeInfo(relativeId);
		if (relatedRelative != null && !relatedRelative.isEmpty()
				&& CallRecordDao.exists(
						(String) relatedRelative.get("relative_qid"),
						String.valueOf(relatedRelative
								.get("country_code")))) {
			DBHelper.getInstance().notifyChanged("CallRecord");
		}
	}

	/**
	 * Renames the relative in the relative book and then in the call records that share its qid
	 * and country code, so both tables show the same name.
	 */
	private void handleContactUpdate(long relativeId, String descName,
			String orgLetters, String descLetters, String initialLetter) {
		RelativeBookTable.updateRelativeName(relativeId,
				descName, orgLetters, descLetters, initialLetter);
		HashMap<String, Object> relatedRelative = RelativeBookTable
				.getRelativeInfo(relativeId);
		if (relatedRelative != null && !relatedRelative.isEmpty()) {
			CallRecordDao.updateName(
					(String) relatedRelative.get("relative_qid"),
					descName, String.valueOf(relatedRelative
							.get("country_code")));
		}
	}

	/**
	 * Uses an explicit intent for the service class supplied by NVideoContext; starting it as well
	 * as binding keeps it running after unbinding.
	 */
	public static void startNVideoService(final Context context) {
		AppLog.debug(TAG, "startNVideoService..."
				+ NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_SERVICE));
		Intent intent = new Intent();
		intent.setClass(context,
				NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_SERVICE));
		context.startService(intent);
	}

	/**
	 * A null message does nothing. Methods 12, 13, 140, 56, 102–104, 21, 136, 153, 172, 173, 176,
	 * 181 and 184 are handled here and do not reach MethodListeners; every other method goes to
	 * handleMethodMessage. At the end the next queued message, if any, is scheduled.
	 */
	private void processServerMessage(ServerMessage message, boolean isNew) {
		if (message != null) {
			int method = message.getMethod();
			AppLog.debug(TAG, "processServerMessage, method is:" + method
					+ ", isNew:" + isNew);

			switch (method) {
			case 12:
			case 13:
			case 140:
				ToastUtils.showToast(message.getMessage());
				// falls through
			case 56:
				// Fall-through trace: method 12 shows a toast and then always reaches
				// dispatchRequest; 13 with a data list shows a toast and reaches dispatchRequest,
				// but without a list it deletes the relative named in the object map; 56 does the
				// same without a toast.
				if (method != 12 && message.getDataAsMapList() == null) {
					Map<String, Object> map = message.getObjectAsMap();
					if (map != null && !map.isEmpty()) {
						RelativeBookTable.deleteRelative(
								(String) map.get("relative_qid"),
								String.valueOf(map.get("country_code")));
					}
					break;
				}
				// falls through when the message carries a list, and always for an add (12)
			case 102:
			case 103:
			case 104:
				RelativeBookManager.getInstance().dispatchRequest(method,
						message);
				break;
			case 21: {
				// Code 0 with a non-empty object map counts as update data here, while most other
				// cases check for code 1.
				if (message.getCode() == 0) {
					Map<String, Object> map = message.getObjectAsMap();
					if (map != null && !map.isEmpty()) {
						UiHelper.checkUpdate(message);
					}
				}
				break;
			}
			case 136: {
				Map<String, Object> map = message.getObjectAsMap();
				// The object map is sent back as method 137 with this device's local IP address
				// added; the map is written to before any null check.
				map.put("local_ip_address", ToolKit.getLocalIpAddress());
				try {
					nVideoService.startTask(137, map);
				} catch (Exception ex) {
					AppLog.errorWithThrowable(TAG,
							"processServerMessage:METHOD_QUERY_FOR_IP_ADDRESS_REQUEST",
							ex);
				}
				break;
			}
			case 153: {
				List<Map<String, Object>> menuList = message
						.getDataAsMapList();
				// Phone terminals first remove community-service entries matching the menu list
				// from the relative book; all terminals then cache the list in a file.
				if (AppConfig.isPhoneTerminal()) {
					RelativeBookTable.deleteCommunityServiceBook(menuList);
				}
				FileUtils.saveMenu("menu-common-service.data", menuList);
				break;
			}
			case 172: {
				// Each missing-call entry becomes a call record plus one detail row with start and
				// end both at call_time and direction 0; a call-record sync (method 173) is then
				// requested once. call_time may be any Number, but flags and relative_type have to
				// be Integer.
				if (1 == message.getCode()) {
					Map<String, Object> map = message.getObjectAsMap();
					List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map
							.get("list_of_missing_call");
					if (list != null && !list.isEmpty()) {
						for (HashMap<String, Object> hm : list) {
							long calltime = ((Number) hm.get("call_time"))
									.longValue();

							CallRecordData data = new CallRecordData();
							data.setTimestamp(calltime);
							data.setName((String) hm.get("relative_name"));
							data.setQid((String) hm.get("relative_qid"));
							data.setFlags(((Integer) hm.get("flags"))
									.intValue());
							data.setType(((Integer) hm.get("relative_type"))
									.intValue());
							data.setCountryCode(String.valueOf(hm
									.get("country_code")));
							long storedId = CallRecordDao.save(data);

							CallStats detail = new CallStats();
							detail.setCallStartTime(calltime);
							detail.setCallEndTime(calltime);
							detail.setDirection(0);
							detail.setRecordId(storedId);
							CallRecordDetailDao.insertDetail(detail);
						}

						requestCallRecordSync();
					}
				}
				break;
			}
			// Method 173 is consumed here, so no listener receives it.
			case 173: {
				break;
			}
			case 176: {
				SystemMessageTable.insertSystemMessages(message
						.getDataAsMapList());
				break;
			}
			case 181: {
				if (1 == message.getCode()) {
					Map<String, Object> map = message.getObjectAsMap();
					String vcode = (String) map.get("vcode");
					AppState.saveVcode(vcode);
				}
				break;
			}
			case 184: {
				ToastUtils.showToast(message.getMessage());
				break;
			}
			default: {
				// A method-0 reply with code 1 saves its object map as registration info before
				// listeners see it.
				if (method == 0 && 1 == message.getCode()) {
					saveRegisterInfo(message.getObjectAsMap());
				}
				handleMethodMessage(message, isNew);
				break;
			}
			}

			processPendingMessages();
		}
	}

	/**
	 * Passes the key and map to the service; when there is no instance or the service is not
	 * ready, nothing is sent and nothing is reported.
	 */
	public static void sendTextMessage(String key, Map<String, Object> value) {
		AppLog.debug(TAG, "sendTextMessage:" + key + "|" + value);
		ServerMessageDispatcher target = instance;
		if (target != null && target.isServiceReady()) {
			try {
				target.nVideoService.updateInfo(key, value);
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG, "sendTextMessage", e);
			}
		}
	}

	/**
	 * Sends method 12 with the list under "list_of_add_relative"; the request code is dropped, so
	 * callers learn the result only through the method-12 reply.
	 */
	public static void addRelatives(List<Map<String, Object>> relatives) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list_of_add_relative", relatives);

		sendMessage(12, map);
	}

	/**
	 * Returns true if any listener matched. At most one toast is decided per message, from the
	 * first matching row found: code 1 with row {m, 1, 0} toasts, code 0 with the same row does
	 * not. A listener is called once for each of its rows that match.
	 */
	private boolean dispatchToListeners(int method, ServerMessage message) {
		Iterator<Map.Entry<ServerMessageDispatcher.MethodListener, int[][]>> iterator;
		Map.Entry<ServerMessageDispatcher.MethodListener, int[][]> entry;
		MethodListener methodListener;
		int[][] methodCodes;
		boolean usedMsg = false;
		boolean tipsShown = true;

		try {
			iterator = listeners.entrySet().iterator();
			while (iterator.hasNext()) {
				entry = iterator.next();
				methodListener = entry.getKey();

				if (!methodListener.isActive()) {
					methodListener.stop();
					iterator.remove();
					continue;
				}

				if (!methodListener.isInForeground()
						&& !methodListener.isPersistent()) {
					continue;
				}

				methodCodes = entry.getValue();
				if (null == methodCodes || methodCodes.length == 0) {
					continue;
				}

				for (int i = 0; i < methodCodes.length; ++i) {
					if (method == methodCodes[i][0]) {
						if (tipsShown) {
							tipsShown = false;
							if ((1 == message.getCode() && 1 == methodCodes[i][1])
									|| (message.getCode() == 0 && 1 == methodCodes[i][2])) {
								ToastUtils.showToast(message.getMessage());
							}
						}

						AppLog.debug(TAG, "method is:" + method
								+ ", msg dispatch to:"
								+ methodListener.getClass().getCanonicalName());
						methodListener.onServerMessage(method, message);
						if (!usedMsg) {
							usedMsg = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return usedMsg;
	}

	/**
	 * Null after destroy().
	 */
	public static ServerMessageDispatcher getInstance() {
		return instance;
	}

	private void postHttpFailure(int requestCode, int method, boolean isSystem) {
		handler.obtainMessage(MESSAGE_HTTP_FAILURE, requestCode, method,
				isSystem).sendToTarget();
		scheduleStatusRefresh();
	}

	/**
	 * Calls each callback in registration order on the handler thread.
	 */
	private void notifyCallbacks(int method, Map<String, Object> map) {
		for (MessageCallback callback : messageCallbacks) {
			callback.dispatch(method, map);
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; the proxy arrives later in
	 * onServiceConnected, so isServiceReady stays false until then.
	 */
	private void bindNVideoService(final Context context) {
		AppLog.debug(TAG, "bindNVideoService...");

		Intent intent = new Intent("com.pelverel.nvideo.service.NVideoService");
		intent.setClass(
				context,
				NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_SERVICE));
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Runs side effects for some methods, then offers the message to listeners. If none claims a
	 * new message, it is reposted after 3 s and goes through processServerMessage again, so side
	 * effects such as the toast for 24 or 95 happen again on that retry.
	 */
	private void handleMethodMessage(ServerMessage message, boolean isNew) {
		final int method = message.getMethod();

		switch (method) {
		case 14: {
			clearSystemCallMode();
			break;
		}
		// A non-empty list replaces the cached service menu; an empty or missing list clears the
		// menu cache.
		case 22: {
			if (message.getDataAsMapList() != null
					&& !message.getDataAsMapList().isEmpty()) {
				FileUtils.saveMenu("menu-service.data",
						message.getDataAsMapList());
				break;
			}
			FileUtils.clearMenuCache();
			break;
		}
		case 24:
		case 95: {
			ToastUtils.showToast(message.getMessage());
			break;
		}
		case 142: {
			// Opens the multi-video screen only on a TV terminal while idle, with the whole
			// message as the "video_data" extra; FLAG_ACTIVITY_NEW_TASK is required when starting
			// an activity from a non-Activity context.
			if (NVideoContext.getInstance().isIdleState()
					&& AppConfig.isTvTerminal()) {
				final Context context = NVideoContext.getContext();
				final Bundle bundle = new Bundle();
				bundle.putSerializable("video_data", message);

				Intent intent = new Intent();
				intent.putExtra("mRelativeOfEnlarge",
						relativeOfEnlarge);
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(
						context,
						NVideoContext.getInstance().getActivityClass(SystemConstants.CLASS_OF_MULTI_VIDEO_ACTIVITY));

				context.startActivity(intent);
			}
			break;
		}
		case 148: {
			// After startup it clears all caches and, unless the activation screen is already
			// visible, opens it with the country code and name from the message.
			if (UiHelper.isStartupDone()) {
				UiHelper.clearAllCaches();
				if (!ActivateActivityAbstract.activityVisible) {
					Map<String, Object> note = message.getObjectAsMap();
					Context context = NVideoContext.getContext();
					Intent intent = new Intent(context, NVideoContext
							.getInstance().getActivityClass(SystemConstants.CLASS_OF_ACTIVATE_ACTIVITY));
					intent.putExtra("country_code", String.valueOf(note
							.get("country_code")));
					intent.putExtra("country_name",
							(String) note.get("country_name"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
			break;
		}
		case 155: {
			ShareState.serverResult = message.getResult();
			break;
		}
		}

		boolean processed = dispatchToListeners(method, message);

		if (!processed) {
			if (isNew) {
				AppLog.debug(TAG,
						"message was not processed, method is:" + method);
				Message delayedMessage = handler.obtainMessage(
						MESSAGE_PRIORITY_HANDLER, message);
				handler.sendMessageDelayed(delayedMessage, 3000L);
			}
		}
	}

	/**
	 * message_id has to deserialize as an Integer. Ids 10, 14 and 0 are posted to the handler and
	 * marked processed; 17 and 23–25 are handled but still passed to the MessageCallbacks, and
	 * other ids go only to the callbacks.
	 */
	private void handleRawMessage(String msg) {
		boolean processed = false;
		HashMap<String, Object> map = ServerMessage.fromJson(msg, HashMap.class);
		if (map != null && !map.isEmpty()) {
			int code = (Integer) map.get("message_id");
			switch (code) {
			case 10: {
				long relativeId = ((Number) map.get("relative_id")).longValue();
				// relative_id accepts any Number, but the avatar time is cast to Long, so it has
				// to deserialize as a Long.
				long lastModifiedTime = (Long) map
						.get("avatar_last_modified_time");
				long[] v = new long[] { relativeId, lastModifiedTime };
				handler.obtainMessage(MESSAGE_UPDATE_RELATIVE, v).sendToTarget();
				processed = true;
				break;
			}
			case 14: {
				long relativeId = ((Number) map.get("relative_id")).longValue();
				String descName = (String) map.get("relative_name");
				String orgLetters = (String) map.get("letters");
				String descLetters = (String) map.get("initials");
				String initialLetter = (String) map.get("first_letter");

				Object[] v = new Object[] { relativeId, descName, orgLetters,
						descLetters, initialLetter };
				handler.obtainMessage(MESSAGE_SYNC_CONTACT, v).sendToTarget();
				processed = true;
				break;
			}
			case 0: {
				// Drops a dialog request that has not run yet, so a burst of these messages shows
				// only the latest map.
				handler.removeMessages(MESSAGE_RELATIVE_BOOK);
				handler.obtainMessage(MESSAGE_RELATIVE_BOOK, map)
						.sendToTarget();
				processed = true;
				break;
			}
			case 17: {
				ShareState.setIdList(new int[] {});
				break;
			}
			case 23:
			case 24:
			case 25: {
				RelativeBookManager.getInstance().dispatchRequest(code,
						ServerMessage.fromJson(msg, ServerMessage.class));
				break;
			}
			}

			if (!processed) {
				notifyCallbacks(code, map);
			}
		}
	}

	/**
	 * Sent as a one-entry add request (method 12) holding only the qid and the new name.
	 */
	public static void updateRelativeName(String relativeQid, String newName) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("relative_qid", relativeQid);
		map.put("name", newName);
		addRelative(map);
	}

	public static void addRelative(Map<String, Object> relative) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(relative);
		addRelatives(list);
	}

	/**
	 * Integer.MIN_VALUE is the value every request helper here returns when nothing was sent.
	 */
	public static boolean isValidCode(int requestCode) {
		return Integer.MIN_VALUE != requestCode;
	}

	/**
	 * Releases listeners, receivers and the binding, then clears the singleton; later static calls
	 * see null and return Integer.MIN_VALUE or do nothing.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.release();
			instance = null;
		}
	}

	/**
	 * The callback is unregistered before unbinding so the service stops calling into this object;
	 * the fields are cleared even when nothing was bound.
	 */
	private void unbindNVideoService(final Context context) {
		AppLog.debug(TAG, "unbindNVideoService...");

		if (serviceBound && nVideoService != null) {
			try {
				nVideoService.unregisterCallback(serviceCallback);
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG,
						"mNVideoService.unregisterCallback", e);
			}
			context.unbindService(serviceConnection);
		}
		nVideoService = null;
		serviceBound = false;
	}

	/**
	 * Only REGISTRATION_OK and UNREGISTRATION_OK events reschedule the status refresh; other
	 * registration events and a missing payload are ignored.
	 */
	private final SipEventListener sipRegistrationReceiver = new SipEventListener() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
						.equals(action)) {
					NgnRegistrationEventArgs args = intent
							.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						return;
					}
					NgnRegistrationEventTypes eventType = args.getEventType();
					AppLog.debug(TAG, "NgnRegistrationEventTypes:" + eventType);

					switch (eventType) {
					case REGISTRATION_OK:
					case UNREGISTRATION_OK: {
						scheduleStatusRefresh();
						break;
					}
					}
				}
			}
		}

		@Override
		public String[] getActions() {
			return new String[] { NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT, };
		}
	};

	/**
	 * Undoes what the constructor registered: the SIP listener, the service binding, the database
	 * observer, all method listeners and the home-key receiver.
	 */
	private void release() {
		final SipManager sipService = SipManager.getInstance();
		if (sipService != null) {
			sipService.removeListener(sipRegistrationReceiver);
		}

		unbindNVideoService(NVideoContext.getContext());
		DBHelper.getInstance().unregisterObserver(callRecordListener);
		listeners.clear();
		unregisterHomeKeyReceiver();
	}

	/**
	 * The hasMessages check keeps at most one drain message waiting, so repeated calls do not
	 * process the queue out of order or twice per turn.
	 */
	private void processPendingMessages() {
		if (!handler.hasMessages(MESSAGE_PENDING_HANDLER)
				&& pendingMessages.size() > 0) {
			handler.sendEmptyMessage(MESSAGE_PENDING_HANDLER);
		}
	}

	/**
	 * Debounces the status check: every call removes the pending one and waits 3 s again, so calls
	 * at 0 s and 2 s give a single check at 5 s.
	 */
	private void scheduleStatusRefresh() {
		handler.removeMessages(MESSAGE_CONNECTION_CHANGED);
		handler.sendEmptyMessageDelayed(MESSAGE_CONNECTION_CHANGED, 3000L);
	}

	/**
	 * Copies the sessions into a list first because releaseSession changes the session collection
	 * during the loop; only sessions that are not active, and only while idle, are hung up and
	 * released.
	 */
	private void hangUpInactiveSessions() {
		if (NVideoContext.getInstance().isIdleState()
				&& NgnAVSession.getSize() > 0) {
			ArrayList<NgnAVSession> inactives = new ArrayList<NgnAVSession>(
					NgnAVSession.getSessions().values());
			for (NgnAVSession s : inactives) {
				if (!s.isActive()) {
					s.forceHangUpCall();
					NgnAVSession.releaseSession(s);
				}
			}
			inactives.clear();
		}
	}

	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast HomeKeyEventReceiver listens for; the
	 * dispatcher adds itself so onHomeKey is called.
	 */
	private void registerHomeKeyReceiver() {
		HomeKeyEventReceiver homeKeyReceiver = HomeKeyEventReceiver.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		NVideoContext.getContext().registerReceiver(homeKeyReceiver, filter);
		homeKeyReceiver.addListener(this);
	}

	private void unregisterHomeKeyReceiver() {
		HomeKeyEventReceiver homeKeyReceiver = HomeKeyEventReceiver.getInstance();
		NVideoContext.getContext().unregisterReceiver(homeKeyReceiver);
		homeKeyReceiver.removeListener(this);
	}

	/**
	 * Returns -1 when the remote call fails, including when there is no proxy, and -1 counts as
	 * non-zero in maybeShowMobileDataDialog.
	 */
	private int queryNetworkType() {
		int rspCode = -1;
		try {
			rspCode = nVideoService.getProgress();
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "mNVideoService.getNetworkType()", e);
		}
		return rspCode;
	}

	/**
	 * For terminal type 0, shows dialog 1 once when the network type is non-zero, the setting is
	 * enabled and mobile data is off; it returns false in every case.
	 */
	private boolean maybeShowMobileDataDialog() {
		if (AppConfig.getTerminalType() == 0) {
			if (0 != queryNetworkType()) {
				if (!mobileDataDialogShown) {
					if (NVideoContext.getSettings().isEnabled()
							&& !ToolKit.isMobileDataEnabled()) {
						mobileDataDialogShown = NVideoContext.getInstance()
								.showDialog(1, null, null);
					}
				}
			}
		}

		return false;
	}

	/**
	 * Forwards the sequence to the service; any exception, including one from a null proxy, is
	 * logged and not thrown.
	 */
	public void disconnectMqtt(long sequence) {
		try {
			nVideoService.seek(sequence);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "disconnectMQTT", e);
		}
	}

	/**
	 * Adding a listener that is already registered does nothing. An existing listener with the
	 * same simple class name is stopped and replaced, even if it comes from another package. A
	 * null code table is stored as an empty one, so dispatch skips that listener.
	 */
	public void addListener(final MethodListener listener) {
		if (listener != null) {
			AppLog.debug(TAG, "addListener() size1=" + listeners.size());
			Map.Entry<ServerMessageDispatcher.MethodListener, int[][]> entry;
			Iterator<Map.Entry<ServerMessageDispatcher.MethodListener, int[][]>> iterator = listeners
					.entrySet().iterator();
			String clsName = listener.getClass().getSimpleName();
			while (iterator.hasNext()) {
				entry = iterator.next();
				ServerMessageDispatcher.MethodListener methodListener = entry
						.getKey();
				if (methodListener == listener) {
					return;
				}

				// a newer listener of the same class replaces the old one
				if (clsName.equals(methodListener.getClass().getSimpleName())) {
					methodListener.stop();
					iterator.remove();
				}
			}

			AppLog.debug(TAG, "addListener() size2=" + listeners.size());
			int[][] methodCodes = listener.getMethodCodes();
			if (methodCodes == null) {
				methodCodes = new int[0][3];
			}
			listeners.put(listener, methodCodes);
		}
	}

	public void addMessageCallback(MessageCallback callback) {
		if (callback != null && !messageCallbacks.contains(callback)) {
			messageCallbacks.add(callback);
		}
	}

	/**
	 * Passes the data to the service's setSource; failures are only logged.
	 */
	public void savePassword(final String data) {
		try {
			nVideoService.setSource(data);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG,
					"mNVideoService.savePassword();", e);
		}
	}

	/**
	 * Stores a long value under the key in the service; failures are only logged.
	 */
	public void connectMqtt(final String key, final long value) {
		try {
			nVideoService.setLongValue(key, value);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "connectMQTT:" + key, e);
		}
	}

	/**
	 * Stores a string property in the service; failures are only logged.
	 */
	public void savePhoneNumberAndPassword(final String key, final String value) {
		try {
			nVideoService.putProperty(key, value);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG,
					"mNVideoService.savePhoneNumberAndPassword(" + key + ");", e);
		}
	}

	/**
	 * Empty or null config is ignored. The config goes to the service first; the shared fields are
	 * then updated only when no relative qid is stored yet or it equals the incoming one. Missing
	 * update times become 0, and a null province_name becomes "".
	 */
	public void saveRegisterInfo(final Map<String, Object> config) {
		if (config == null || config.size() == 0) {
			return;
		}

		try {
			nVideoService.applyConfig(config);
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG,
					"mNVideoService.saveRegisterInfo(data)", e);
		}

		String relativeQid = (String) config.get("relative_qid");
		if (TextUtils.isEmpty(ShareState.relativeQid)
				|| ShareState.relativeQid.equals(relativeQid)) {
			ShareState.relativeQid = (String) config.get("relative_qid");
			ShareState.serviceCompanyName = (String) config
					.get("relative_box");
			ShareState.appVersionName = (String) config.get("guardian_qid");
			ShareState.connectionType = String.valueOf(config
					.get("guardian_service_flag"));
			ShareState.relativeId = String.valueOf(config.get("relative_id"));
			ShareState.errorLog = String
					.valueOf(config.get("relative_name"));
			String str = (String) config.get("province_name");
			ShareState.phoneNumber = str == null ? "" : str;

			str = (String) config.get("server_update_info");
			Number num = (Number) config.get("server_update_start_time");
			long startTime = num == null ? 0L : num.longValue();
			num = (Number) config.get("server_update_end_time");
			long endTime = num == null ? 0L : num.longValue();
			num = (Number) config.get("server_update_release_time");
			long releaseTime = num == null ? 0L : num.longValue();
			AppState.saveServerUpdateInfo(str, startTime, endTime, releaseTime);

			if (config.containsKey("sip_always_online")) {
				// When present, sip_always_online has to be a Boolean.
				ShareState.enabled = (Boolean) config.get("sip_always_online");
			}
		}
	}

	/**
	 * Only terminal type 0 does anything: it turns on mobile data when asked and the setting
	 * allows it, tells the service to stop, and clears the dialog flag so the dialog can appear
	 * again. It returns whether mobile data was turned on.
	 */
	public boolean notifyNetworkChanged(boolean enableMobileData) {
		boolean result = false;
		if (AppConfig.getTerminalType() == 0) {
			if (enableMobileData) {
				if (NVideoContext.getSettings().isEnabled()) {
					result = ToolKit.setMobileDataEnabled(true);
				}
			}
			try {
				nVideoService.stop();
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG,
						"mNVideoService.notifyNetworkChanged()", e);
			}
			mobileDataDialogShown = false;
		}

		return result;
	}

	/**
	 * Unlike the removals done during dispatch or in clearListeners, this does not call stop on
	 * the listener.
	 */
	public void removeListener(MethodListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	public void removeMessageCallback(MessageCallback callback) {
		if (callback != null) {
			messageCallbacks.remove(callback);
		}
	}

	/**
	 * Called from HomeKeyEventReceiver: it allows the mobile-data dialog again and hides the
	 * floating window, and on TV terminals it also drops non-persistent listeners and all message
	 * callbacks.
	 */
	@Override
	public void onHomeKey() {
		resetDialogFlag();

		FloatingMessageWindow.hide();

		if (AppConfig.isTvTerminal()) {
			clearListeners();
		}
	}

	/**
	 * Returns the service's request code for the update check, or Integer.MIN_VALUE when the
	 * service is not ready or the call fails; the reply is handled as method 21.
	 */
	public int checkUpdate() {
		int requestCode = Integer.MIN_VALUE;

		if (isServiceReady()) {
			try {
				requestCode = nVideoService.getVersion();
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG, "checkUpdate", e);
			}
		}

		return requestCode;
	}

	/**
	 * The reply arrives as method 172, whose handler stores the missing calls and then calls
	 * requestCallRecordSync.
	 */
	public int getMissingCalls() {
		return sendMessage(172);
	}

	public int requestCallRecordSync() {
		return sendMessage(173);
	}

	/**
	 * Returns the service's request code, or Integer.MIN_VALUE when the service is not ready or
	 * the call fails.
	 */
	public int login() {
		int requestCode = Integer.MIN_VALUE;
		if (isServiceReady()) {
			try {
				requestCode = nVideoService.getStatus();
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG, "login:", e);
			}
		}

		return requestCode;
	}

	/**
	 * Sends the version name and build number as method 25.
	 */
	public int reportAppVersion() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("app_version_name", AppConfig.getVersionName());
		map.put("app_version_code", AppConfig.getBuildNumber());
		return ServerMessageDispatcher.sendMessage(25, map);
	}

	/**
	 * Shared state is reset even when no service is bound; the service is told to pause only when
	 * it is.
	 */
	public void resetRunningInfo() {
		ShareState.reset();

		if (serviceBound && nVideoService != null) {
			try {
				nVideoService.pause();
			} catch (Exception e) {
				AppLog.errorWithThrowable(TAG,
						"mNVideoService.resetRunningInfo()", e);
			}
		}
	}

	/**
	 * False when there is no proxy or the remote call fails.
	 */
	public boolean isMqttConnected() {
		boolean connected = false;
		try {
			if (nVideoService != null && nVideoService.isPlaying()) {
				connected = true;
			}
		} catch (Exception ex) {
			AppLog.errorWithThrowable(TAG, "isMQTTConnected", ex);
		}
		return connected;
	}

	/**
	 * Ends the process with System.exit(0) after dropping listeners and releasing the dispatcher.
	 */
	public void exit() {
		clearListeners();
		destroy();
		System.exit(0);
	}

	/**
	 * Null when the remote call fails.
	 */
	public String[] getSipServerInfo() {
		String[] sipServerInfo = null;
		try {
			sipServerInfo = nVideoService.getPlaylist();
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "mNVideoService.getSipServerInfo()",
					e);
		}
		return sipServerInfo;
	}

	public String getPhoneNumber() {
		String phoneNumber = null;
		try {
			phoneNumber = nVideoService.getTitle();
		} catch (Exception e) {
			AppLog.errorWithThrowable(TAG, "mNVideoService.getPhoneNumber()", e);
		}
		return phoneNumber;
	}

	/**
	 * False when there is no proxy or the remote call throws.
	 */
	public boolean isLoggedIn() {
		boolean result = false;
		try {
			result = nVideoService != null && nVideoService.isPrepared();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public void resetDialogFlag() {
		mobileDataDialogShown = false;
	}

	/**
	 * Persistent listeners stay registered; all message callbacks are removed.
	 */
	public void clearListeners() {
		AppLog.debug(TAG, "clearListeners() size1=" + listeners.size());
		MethodListener methodListener;
		Map.Entry<ServerMessageDispatcher.MethodListener, int[][]> entry;
		Iterator<Map.Entry<ServerMessageDispatcher.MethodListener, int[][]>> iterator = listeners
				.entrySet().iterator();
		while (iterator.hasNext()) {
			entry = iterator.next();
			methodListener = entry.getKey();

			if (!methodListener.isPersistent()) {
				methodListener.stop();
				iterator.remove();
			}
		}

		AppLog.debug(TAG, "clearListeners() size2=" + listeners.size());

		messageCallbacks.clear();
	}

	/**
	 * Does nothing when there is no instance or the context state is 4. On terminal type 0, if the
	 * audio mode is MODE_IN_CALL, it switches back to MODE_NORMAL and reports the talk as ended.
	 */
	public void clearSystemCallMode() {
		if (instance == null
				|| 4 == NVideoContext.getInstance().getState()) {
			return;
		}

		if (AppConfig.getTerminalType() == 0) {
			AudioManager am = (AudioManager) NVideoContext.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			AppLog.debug(TAG, "clearSystemCallMode() getMode()="
					+ am.getMode());
			if (AudioManager.MODE_IN_CALL == am.getMode()) {
				am.setMode(AudioManager.MODE_NORMAL);
				NVideoContext.getInstance().onTalkChanged(false);
			}
		}
	}

	/**
	 * Both are needed because the flag and the proxy are changed at different points in connect,
	 * disconnect and unbind.
	 */
	public boolean isServiceReady() {
		return serviceBound && nVideoService != null;
	}
}
