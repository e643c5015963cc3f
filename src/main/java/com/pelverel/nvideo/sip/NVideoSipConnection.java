/*
 * Keeps a SIP account signed in as an Android Service and turns incoming SIP invites into either a
 * call screen or a ringing notification. Start intents carry commands (start, reconnect,
 * notification clicked or canceled), and every sign-in step runs as a message on a main-looper
 * handler. Registration events from the SIP listener drive timeouts, stack restarts and
 * re-sign-ins until MSG_SIP_SIGNED_IN reports the result to the static SipSignStatus list and,
 * when connected, sends a ready message to the queued caller. Incoming-call data from start
 * intents is queued, only the newest entry being kept, and is matched to the caller when an invite
 * arrives. A call shown only as a notification builds a call record, which is saved if the call
 * ends before the call screen opens.
 */
package com.pelverel.nvideo.sip;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.service.NVideoService;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.SystemUtil;
import com.pelverel.nvideo.util.ToolKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationSentEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

public final class NVideoSipConnection extends Service {

	/**
	 * Holds the last sign-in result for one account; signResult is null until a result arrives
	 * through notifyListeners, or after clearSignResult, and then holds the reported connected
	 * state.
	 */
	public static class SipSignStatus  {

		private String account;

		public SipSignStatus(String account) {
			this.account = account;
		}

		/**
		 * Written by notifyListeners on each MSG_EMIT_SIGN_RESULT, so a caller can poll it after
		 * adding this object with addListener.
		 */
		public Boolean signResult = null;

		private void onSignResultReceived(boolean signResult) {
			AppLog.debug(TAG, "sipSignResultReceived:" + account + "|" + signResult);
			this.signResult = signResult;
		}
		/**
		 * Resetting to null lets a caller tell the next sign-in result apart from an older one
		 * still stored here.
		 */
		public void clearSignResult() {
			signResult = null;
		}
	}

	private static final String TAG = "NVideoSipConnection";
	private static final String ACTION_SIP_START = "sip_start";
	private static final String ACTION_SIP_RECONNECT = "sip_reconnect";
	private static final String ACTION_SIP_STOP = "sip_stop";
	private static final String ACTION_NOTIFICATION_CLICKED = "notification_clicked";
	private static final String ACTION_NOTIFICATION_CANCELED = "notification_canceled";
	private static final String EXTRA_RELATIVE_QID = "relative_qid";
	private static final String EXTRA_SESSION_ID = "session_id";
	private static final String EXTRA_COUNTRY_CODE = "country_code";
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_PASSWORD = "password";
	private static final String EXTRA_DISPLAY_NAME = "display_name";
	private static final String EXTRA_SERVER_DOMAIN = "sip_server_domain";
	private static final String EXTRA_SERVER_PORT = "sip_server_port";
	private static final String EXTRA_ENCRYPT = "sip_encrypt";
	private static final String EXTRA_SRTP_MANDATORY = "srtp_mandatory";
	private static final String EXTRA_INCOMMING_DATA = "call_incoming_data";
	private static final String EXTRA_SIP_KEEP_ONLINE = "sip_keep_online";

	/**
	 * Static, so it is shared by every instance of the service; add, remove and notify all lock on
	 * this list.
	 */
	private static final ArrayList<SipSignStatus> listeners = new ArrayList<SipSignStatus>();
	/**
	 * Per service instance, so the native library copy runs once on the first sign-in command
	 * after each creation.
	 */
	private boolean soFilesCopied = false;

	private static final int MSG_SIGN_IN_SIP = 10002;
	private static final int MSG_SIGN_OUT_SIP = 10003;//登出
	private static final int MSG_RESTART_SIP_STACK = 10006;
	private static final int MSG_SIP_SIGNED_IN = 10007;
	private static final int MSG_SIGN_IN_SUCCESS_OVERTIME = 10008;
	private static final int MSG_SIGN_IN_OVERTIME = 10009;
	private static final int MSG_EMIT_SIGN_RESULT = 10010;
	private static final int MSG_SHOW_CALL_IN_ACTIVITY = 10011;
	private static final int MSG_SHOW_CALL_IN_NOTIFICATION = 10012;
	private static final int MSG_UI_FOR_IDLE = 10013;//会话结束，保存通话记录

	private static final int MSG_SHOW_CALL_IN = 10000;//呼入
	private static final int MSG_SEND_READY_MSG = 10001;//发送准备信息

	/**
	 * Incoming-call data maps from start intents, matched by their "sip_account" value;
	 * addPendingCall trims the list to at most one entry.
	 */
	private ArrayList<HashMap<String, Object>> pendingCalls = new ArrayList<HashMap<String, Object>>();
	//来电的UI功能控制数据
	private HashMap<String, Object> uiFeaturesControl = new HashMap<String, Object>();

	/**
	 * Connection settings copied from the last ACTION_SIP_START intent; reconnect reuses them, and
	 * both stop and onDestroy clear them.
	 */
	private String countryCode, account, password, displayName, serverHost;
	private int serverPort;
	private boolean encrypt, srtpMandatory;
	/**
	 * signingIn blocks overlapping connectSip calls until MSG_SIP_SIGNED_IN or the 8 s
	 * MSG_SIGN_IN_OVERTIME clears it; connectedWhenSignIn records whether the stack was already
	 * registered when sign-in began.
	 */
	private boolean signingIn, userPresent, connectedWhenSignIn;
	/**
	 * Set once the call screen is launched, so the notification poll and the click path never
	 * start it twice.
	 */
	private boolean inCallActivityStarted;
	/**
	 * Created only when an invite is shown as a notification; MSG_UI_FOR_IDLE saves it, and
	 * launching the call screen drops it.
	 */
	private CallRecordData currentCallRecord;
	private CallStats currentCallSession;
	private long signInStartTime;
	/**
	 * Session id of the invite being presented, or -1 when none; TERMINATED events are acted on
	 * only for this id.
	 */
	private long incomingSessionId = -1;

	/**
	 * Sets userPresent when the keyguard is dismissed; the call-in retry and the notification poll
	 * read this flag.
	 */
	private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				NVideoSipConnection.this.userPresent = true;
			}
		}
	};

	/**
	 * Runs the sign-in state machine and the call-in UI steps on the main looper, so delayed and
	 * replaced messages act as timers that later events can cancel with removeMessages.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			AppLog.debug(TAG, "----- handleMessage:" + msg.what + ", start -------------");
			switch (msg.what) {
			case MSG_SEND_READY_MSG:
			{
				// addPendingCall keeps a single entry, so the last element is the only queued
				// caller.
				if (!pendingCalls.isEmpty()) {
					String relativeQid = (String) pendingCalls.get(pendingCalls.size()-1).get(EXTRA_RELATIVE_QID);
					sendReadyMessage(relativeQid);
				}
				break;
			}
			case MSG_EMIT_SIGN_RESULT:
				// obj is the Boolean posted by MSG_SIP_SIGNED_IN.
				boolean signSuccess = (Boolean) msg.obj;
				notifyListeners(signSuccess);
				break;
			case MSG_RESTART_SIP_STACK:
			{
				// Stops the stack, then signs in again after 100 ms with the stored credentials;
				// without credentials it reports the current state at once instead of retrying.
				SipManager sipManager = SipManager.getInstance();
				if (sipManager != null) {
					sipManager.stopStack();
				}
				connectedWhenSignIn = false;
				if (hasCredentials()) {
					handler.removeMessages(MSG_SIGN_IN_SIP);
					String[] data = {account, password, displayName};
					Message _msg = handler.obtainMessage(MSG_SIGN_IN_SIP, data);
					handler.sendMessageDelayed(_msg, 100);
				} else {
					handler.removeMessages(MSG_SIP_SIGNED_IN);
					handler.sendEmptyMessage(MSG_SIP_SIGNED_IN);
				}
				break;
			}
			case MSG_SIGN_IN_SIP:
			{
				// Limits retries to 8 s after connectSip stamped signInStartTime; for example, a
				// start at 1000 ms uptime and a retry at 9500 ms gives 8500 > 8000, so the result
				// is reported without signing in again.
				if (SystemClock.uptimeMillis() - signInStartTime > 8 * 1000) {
					handler.sendEmptyMessage(MSG_SIP_SIGNED_IN);
					break;
				}
				String[] data = (String[]) msg.obj;
				boolean signing = SipManager.getInstance().signIn(data[0], data[1], data[2]);
				AppLog.debug(TAG, "sign in result is:" + signing);
				// A true return only means the request went out; the 3 s
				// MSG_SIGN_IN_SUCCESS_OVERTIME fires unless ACTION_REGISTRATION_SENT_EVENT cancels
				// it first.
				if (signing) {
					handler.sendEmptyMessageDelayed(
							MSG_SIGN_IN_SUCCESS_OVERTIME, 3000);
				} else {
					handler.removeMessages(MSG_SIP_SIGNED_IN);
					handler.sendEmptyMessage(MSG_SIP_SIGNED_IN);
				}
				break;
			}
			case MSG_SIGN_OUT_SIP:
			{
				SipManager sipManager = SipManager.getInstance();
				if (sipManager != null) {
					sipManager.signOut();
				}
				break;
			}
			// Only frees connectSip for a new attempt; it emits no result by itself.
			case MSG_SIGN_IN_OVERTIME:
				signingIn = false;
				break;
			// Final step of every sign-in path: it cancels the 8 s guard, clears signingIn, and
			// emits the result, sending the ready message first when connected.
			case MSG_SIP_SIGNED_IN:
			{
				handler.removeMessages(MSG_SIGN_IN_OVERTIME);
				signingIn = false;
				boolean ready = SipManager.isReady();
				AppLog.debug(TAG, "got sign result, sipConnected:" + ready);
				if (ready) {
					handler.sendEmptyMessage(MSG_SEND_READY_MSG);
				}
				handler.obtainMessage(MSG_EMIT_SIGN_RESULT, ready)
						.sendToTarget();
				break;
			}
			// No registration-sent event arrived within 3 s: an already-registered stack is signed
			// out, whose UNREGISTRATION_OK signs in again, while otherwise the stack is restarted.
			case MSG_SIGN_IN_SUCCESS_OVERTIME:
			{
				if (connectedWhenSignIn) {
					handler.sendEmptyMessage(MSG_SIGN_OUT_SIP);
				} else {
					handler.removeMessages(MSG_RESTART_SIP_STACK);
					handler.sendEmptyMessage(MSG_RESTART_SIP_STACK);
				}
				break;
			}
			case MSG_SHOW_CALL_IN:
			{
				// arg1 counts waits for the unlock: 0 reposts once with 1 after 500 ms, and the
				// next pass shows the call whether or not the user is present.
				int retryCount = msg.arg1;
				if (!userPresent && retryCount < 1) {
					Message _msg = handler.obtainMessage(MSG_SHOW_CALL_IN, msg.obj);
					_msg.arg1 = ++retryCount;
					handler.sendMessageDelayed(_msg, 500);
				} else {
					long sessionId = (Long) msg.obj;
					showIncomingCall(sessionId);
				}
				break;
			}
			case MSG_SHOW_CALL_IN_ACTIVITY:
			{
				// Cancels the ringing notification before opening the screen, and drops the call
				// record so MSG_UI_FOR_IDLE later saves nothing for this call.
				if (!inCallActivityStarted) {
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ResourceIds.id.call_in_notification_id);
					Intent intent = (Intent) msg.obj;
					startActivity(intent);
					inCallActivityStarted = true;
					currentCallRecord = null;
					currentCallSession = null;
				}
				break;
			}
			case MSG_SHOW_CALL_IN_NOTIFICATION:
				// Polls every 500 ms while the notification rings: once the user unlocks, the call
				// screen opens with the notification's extras.
				if (userPresent && !inCallActivityStarted) {
					Intent data = (Intent) msg.obj;
					Intent intent = new Intent();
					intent.setClass(NVideoSipConnection.this, NVideoContext.getInstance()
							.getActivityClass(9));
					intent.putExtras(data.getExtras());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					handler.obtainMessage(MSG_SHOW_CALL_IN_ACTIVITY, intent)
							.sendToTarget();
				} else {
					// The poll stops once the screen has started or TERMINATED reset
					// incomingSessionId to -1; Message.obtain copies the message because the
					// handled one is recycled after dispatch and cannot be sent again.
					if (!inCallActivityStarted && incomingSessionId >= 0) {
						Message _msg = Message.obtain(msg);
						handler.sendMessageDelayed(_msg, 500);
					}
				}
				break;
			case MSG_UI_FOR_IDLE:
				// Saves an unanswered notification-path call: it stamps the end time, inserts the
				// record, and links the detail row to the new record id before clearing both
				// objects.
				if (currentCallRecord != null && currentCallSession != null) {
					currentCallSession.setCallEndTime(System.currentTimeMillis());
					long recordId = CallRecordDao.save(currentCallRecord);
					currentCallRecord.setRecordId(recordId);
					currentCallSession.setRecordId(currentCallRecord.getRecordId());
					CallRecordDetailDao.insertDetail(currentCallSession);
					currentCallRecord = null;
					currentCallSession = null;
					NVideoContext.getInstance().onShutdown();
				}
				break;
			default:
				break;
			}
			AppLog.debug(TAG, "----- handleMessage:" + msg.what + ", end -------------");
		}
	};

	/**
	 * Added to SipManager in connectSip; getActions lists the three event actions handled in
	 * onReceive.
	 */
	private SipEventListener sipListener = new SipEventListener() {

		@Override
		public String[] getActions() {
			return new String[] { NgnInviteEventArgs.ACTION_INVITE_EVENT,
					NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
					NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT };
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			AppLog.debug(TAG, "onSipMessageReceived:" + action);
			if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT
					.equals(action)) {
				final NgnRegistrationEventArgs args = intent
						.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args != null) {
					NgnRegistrationEventTypes eventTypes = args.getEventType();
					AppLog.debug(TAG, "NgnRegistrationEventTypes:" + eventTypes);
					AppLog.debug(TAG, "phrase is:" + args.getPhrase());
					switch (eventTypes) {
					// Starts a 3 s watchdog; each further in-progress event pushes it back, and a
					// final registration event cancels it, otherwise the stack restarts.
					case REGISTRATION_INPROGRESS:
					case UNREGISTRATION_INPROGRESS:
					{
						handler.removeMessages(MSG_RESTART_SIP_STACK);
						handler.sendEmptyMessageDelayed(
								MSG_RESTART_SIP_STACK, 3000);
						break;
					}
					case UNREGISTRATION_OK:
					{
						// Unregistration finished, typically after the sign-out from
						// MSG_SIGN_IN_SUCCESS_OVERTIME; signs in again after 100 ms, or reports at
						// once without credentials.
						handler.removeMessages(MSG_RESTART_SIP_STACK);
						connectedWhenSignIn = false;
						if (hasCredentials()) {
							handler.removeMessages(MSG_SIGN_IN_SIP);
							String[] data = {account, password, displayName};
							Message _msg = handler.obtainMessage(MSG_SIGN_IN_SIP, data);
							handler.sendMessageDelayed(_msg, 100);
						} else {
							handler.removeMessages(MSG_SIP_SIGNED_IN);
							handler.sendEmptyMessage(MSG_SIP_SIGNED_IN);
						}
						break;
					}
					case REGISTRATION_OK:
					{
						// Registered: cancels the watchdog and reports success immediately,
						// replacing any delayed report.
						handler.removeMessages(MSG_RESTART_SIP_STACK);
						handler.removeMessages(MSG_SIP_SIGNED_IN);
						handler.sendEmptyMessage(MSG_SIP_SIGNED_IN);
						break;
					}
					default:
						break;
					}
				}
			} else if (NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT
							.equals(action)) {
				AppLog.debug(TAG, "ACTION_REGISTRATION_SENT_EVENT:" + connectedWhenSignIn);
				// The request reached the network, so the 3 s timeout is cancelled; if the stack
				// was already registered, no REGISTRATION_OK may follow, so the result is reported
				// after 200 ms.
				handler.removeMessages(MSG_SIGN_IN_SUCCESS_OVERTIME);
				if (connectedWhenSignIn) {
					handler.removeMessages(MSG_SIP_SIGNED_IN);
					handler.sendEmptyMessageDelayed(MSG_SIP_SIGNED_IN, 200);
				}
			} else if (NgnInviteEventArgs.ACTION_INVITE_EVENT
					.equals(action)) {
				final NgnInviteEventArgs args = intent
						.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
				if (args != null) {
					long sessionId = args.getSessionId();
					NgnInviteEventTypes eventTypes = args.getEventType();
					AppLog.debug(TAG, "eventTypes:" + eventTypes);
					if (eventTypes == NgnInviteEventTypes.INCOMING) {
						NgnMediaType mediaType = args.getMediaType();
						String phrase = args.getPhrase();
						AppLog.debug(TAG, "mediaType:" + mediaType
								+ ", phrase:" + phrase);
						// Only an idle app presents the invite; the hasMessages check ignores a
						// second invite while one is still waiting to be shown.
						if (NVideoContext.getInstance().isIdleState()) {
							if (!handler.hasMessages(MSG_SHOW_CALL_IN)) {
								incomingSessionId = sessionId;
								boolean screenOn = SystemUtil.isScreenOn(NVideoSipConnection.this);
								boolean lockScreen = SystemUtil.isKeyguardLocked(NVideoSipConnection.this);
								// Screen off or locked: a wake lock is taken, the user is assumed
								// absent, and the call is shown after 500 ms so an unlock can
								// still pick the call screen.
								if (!screenOn || lockScreen) {
									userPresent = false;
									inCallActivityStarted = false;
									SystemUtil.acquireWakeLock(NVideoSipConnection.this);
									Message _msg = handler.obtainMessage(MSG_SHOW_CALL_IN, sessionId);
									_msg.arg1 = 0;
									handler.sendMessageDelayed(_msg, 500);
								} else {
									userPresent = true;
									inCallActivityStarted = false;
									handler.obtainMessage(MSG_SHOW_CALL_IN, sessionId)
											.sendToTarget();
								}
							}
						} else {
							AppLog.debug(
									TAG,
									"=======================================\n"
									+ "|||||   got another in call ....."
									+ "  ||||\n"
									+ "=======================================");
							// Busy with another call: the new invite is hung up unless
							// isSameCallerActive matches it to the current caller.
							boolean sameCaller = isSameCallerActive(sessionId);
							if (!sameCaller) {
								NgnAVSession session = NgnAVSession
										.getSession(sessionId);
								if (session != null) {
									session.hangUpCall();
								}
							}
						}
					} else if (eventTypes == NgnInviteEventTypes.TERMINATED) {
						// Only the invite being presented is cleaned up here: its record is saved
						// if no call screen took over, then the notification is cancelled and the
						// locks are released.
						if (incomingSessionId == sessionId) {
							incomingSessionId = -1;
							if (!inCallActivityStarted) {
								handler.sendEmptyMessage(MSG_UI_FOR_IDLE);
							}
							NVideoContext.getInstance().onCallChanged(false);
							((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ResourceIds.id.call_in_notification_id);
							SystemUtil.releaseLocks();
						}
					}
				}
			}
		}
	};

	/**
	 * Packs all connection settings into an ACTION_SIP_START intent aimed at this service;
	 * onStartCommand reads the same extras back.
	 */
	private static Intent buildSipIntent(Context context, String countryCode, String account, String password, 
			String displayName, String serverDomain, int serverPort, boolean encrypt, boolean srtpMandatory) {
		Intent intent = new Intent(ACTION_SIP_START);
		intent.setClass(context, NVideoSipConnection.class);
		intent.putExtra(EXTRA_COUNTRY_CODE, countryCode);
		intent.putExtra(EXTRA_ACCOUNT, account);
		intent.putExtra(EXTRA_PASSWORD, password);
		intent.putExtra(EXTRA_DISPLAY_NAME, displayName);
		intent.putExtra(EXTRA_SERVER_DOMAIN, serverDomain);
		intent.putExtra(EXTRA_SERVER_PORT, serverPort);
		intent.putExtra(EXTRA_ENCRYPT, encrypt);
		intent.putExtra(EXTRA_SRTP_MANDATORY, srtpMandatory);
		return intent;
	}
	
	/**
	 * Builds the notification text and fills infoArray with country code, number, type, flags and
	 * name for the call record; for example, customer_flag true takes customer_number with flags
	 * 8, and no data takes country and number from the remote URI with type -1.
	 */
	private static String buildIncomingText(Context context, HashMap<String, Object> incomingData,
			NgnAVSession session, String myCountryCode, Object[] infoArray) {
		String displayNumber, number, peerCountryCode;
		int type, duration;
		if (incomingData != null) {
			Boolean customerFlag = (Boolean) incomingData.get("customer_flag");
			if (customerFlag != null && customerFlag) {
				number = (String) incomingData.get("customer_number");
				duration = 8;
			} else {
				number = (String) incomingData.get("relative_qid");
				duration = 0;
			}
			// relative_type must be present, because a missing key fails when unboxed to int.
			type = (Integer) incomingData.get("relative_type");
			peerCountryCode = String.valueOf(incomingData.get("country_code"));
		} else {
			String[] info = ToolKit.getCountryAndNumber(session.getRemotePartyUri());
			peerCountryCode = info[0];
			number = info[1];
			type = -1;
			duration = 0;
		}
		infoArray[0] = peerCountryCode;
		infoArray[1] = number;
		infoArray[2] = type;
		infoArray[3] = duration;
		
		HashMap<String, Object> relative = RelativeBookTable.getRelativeByQid(number, peerCountryCode);
		// A stored contact name wins; when it is empty, infoArray[4] falls back to the trimmed
		// number below.
		if (relative != null && !relative.isEmpty()) {
			displayNumber = (String) relative.get("relative_name");
			infoArray[4] = displayNumber;
		} else {
			displayNumber = null;
		}
		if (TextUtils.isEmpty(displayNumber)) {
			String trimmedNumber = ToolKit.trimLastCharacter(number, duration, type);
			// Same country shows the trimmed number, while a foreign caller gets a number
			// formatted with both country codes.
			if (TextUtils.equals(myCountryCode, peerCountryCode)) {
				displayNumber = trimmedNumber;
			} else {
				displayNumber = ToolKit.formatDisplayNumber(myCountryCode, peerCountryCode, number, duration, type, false);
			}
			infoArray[4] = trimmedNumber;
		}
		return context.getString(ResourceIds.string.call_incomming_notification,
				displayNumber);
	}

	/**
	 * Searches newest first, removes the first entry whose sip_account equals from and returns it,
	 * or returns null when nothing matches.
	 */
	private HashMap<String, Object> takePendingCall(String from) {
		HashMap<String, Object> pendingCall = null;
		for (int index = pendingCalls.size() - 1; index >= 0; --index) {
			HashMap<String, Object> waiting = pendingCalls.get(index);
			if (TextUtils.equals((String) waiting.get("sip_account"), from)) {
				pendingCall = waiting;
				pendingCalls.remove(index);
				break;
			}
		}
		return pendingCall;
	}

	/**
	 * Stopping the service runs onDestroy, which stops the SIP stack rather than only signing out.
	 */
	public static void stopSipService(Context context) {
		Intent intent = new Intent(context, NVideoSipConnection.class);
		context.stopService(intent);
	}
	
	/**
	 * Sends a bare action with no extras, so the service acts on the settings it already holds.
	 */
	private static void sendServiceAction(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClass(context, NVideoSipConnection.class);
		context.startService(intent);
	}

	/**
	 * Also passes ShareState values, which the service adopts only while its own
	 * ShareState.relativeQid is empty.
	 */
	public static void startSipService(Context context, String countryCode, String account, String password,
			String displayName, String serverDomain, int serverPort, boolean encrypt, boolean srtpMandatory,
			HashMap<String, Object> incomingData) {
		Intent intent = buildSipIntent(context, countryCode, account, password, displayName,
				serverDomain, serverPort, encrypt, srtpMandatory);
		intent.putExtra(EXTRA_RELATIVE_QID, ShareState.relativeQid);
		intent.putExtra(EXTRA_SIP_KEEP_ONLINE, ShareState.enabled);
		if (incomingData != null) {
			intent.putExtra(EXTRA_INCOMMING_DATA, incomingData);
		}
		context.startService(intent);
	}

	/**
	 * Null is ignored and duplicates are kept, so an object added twice is notified twice.
	 */
	public static void addListener(SipSignStatus listener) {
		synchronized (listeners) {
			if (listener != null) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Removes one occurrence; an object added twice stays registered once.
	 */
	public static void removeListener(SipSignStatus listener) {
		synchronized (listeners) {
			if (listener != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Copies until read returns -1 and closes neither stream; with a ZipInputStream that is the
	 * end of the current entry.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[100 * 1024];
        int readCount = -1;
        while ((readCount = in.read(buffer)) != -1) {
            out.write(buffer, 0, readCount);
        }
    }

	/**
	 * When the app's native library folder already holds .so files, a null library path is set;
	 * otherwise lib/armeabi-v7a/ entries are extracted from the APK into files/libs and that
	 * folder is set.
	 */
	public static void copySoFiles(boolean replace) {
		Context context = NVideoContext.getContext();
		// A host run (Robolectric) has no native library folder: nativeLibraryDir is null there.
		String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
		File nativeDir = nativeLibraryDir == null ? null : new File(nativeLibraryDir);
		if (nativeDir != null && nativeDir.exists()) {
			String[] nattiveFilesList = nativeDir.list(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".so");
				}
			});
			if (nattiveFilesList != null && nattiveFilesList.length > 0) {
				NVideoContext.getInstance().setLibraryPath(null);
				return;
			}
		}
		// mkdirs result is not checked; a missing folder surfaces as an IOException when the first
		// file is opened.
		File libDir = new File(context.getFilesDir(), "libs");
		libDir.mkdirs();
		ZipInputStream intput = null;
		try {
			// 从安装包中解压 armeabi-v7a 的 so 文件到私有目录
			intput = new ZipInputStream(new FileInputStream(context.getPackageResourcePath()));
			ZipEntry entry = null;
			while ((entry = intput.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					try {
						String name = entry.getName();
						if (name.startsWith("lib/armeabi-v7a/")) {
							String filename = name.substring("lib/armeabi-v7a/".length());
							File file = new File(libDir, filename);
							// With replace false an existing file is kept as is, so only missing
							// libraries are extracted.
							if (replace || !file.exists()) {
								if (file.exists()) {
									file.delete();
								}
								OutputStream out = null;
								try {
									out = new FileOutputStream(file);
									copyStream(intput, out);
								} finally {
									if (out != null) {
										out.close();
									}
								}
							}
						}
					} finally {
						// Runs even when an entry is skipped, so getNextEntry always starts on a
						// clean entry boundary.
						intput.closeEntry();
					}
				}
			}
			// Reached only when the whole archive was read; on an IOException the library path is
			// left unchanged.
			NVideoContext.getInstance().setLibraryPath(libDir.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (intput != null) {
				try {
					intput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops entries for the same account, appends the new one, then trims the front; for example,
	 * [A] plus B gives [A, B], then one removal leaves [B], so only the newest call stays queued.
	 */
	private void addPendingCall(HashMap<String, Object> pendingCall) {
		if (pendingCall != null && !pendingCall.isEmpty()) {
			String sipAccount = (String) pendingCall.get("sip_account");
			//清除掉重复账号
			for (int index = pendingCalls.size() - 1; index >= 0; --index) {
				HashMap<String, Object> waiting = pendingCalls.get(index);
				if (TextUtils.equals((String) waiting.get("sip_account"), sipAccount)) {
					pendingCalls.remove(index);
				}
			}
			pendingCalls.add(pendingCall);
			//只保留最后一个入呼数据
			int count = pendingCalls.size();
			if (count > 1) {
				for (int index = 0; index < count - 1; ++index) {
					pendingCalls.remove(0);
				}
			}
		}
	}

	/**
	 * Sign-in retries need both account and password, while connectSip itself checks only account,
	 * host and port.
	 */
	private boolean hasCredentials() {
		return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showIncomingCall(long sessionId) {
		AppLog.debug(TAG, "showCallIn:" + sessionId);
		NVideoContext nvContext = NVideoContext.getInstance();
		nvContext.onCallChanged(true);
		NgnAVSession session = NgnAVSession.getSession(sessionId);
		if (session != null) {
			HashMap<String, Object> incomingData = takePendingCall(NgnUriUtils
					.getDisplayName(session.getRemotePartyUri()));
			Intent intent = new Intent();
			if (!uiFeaturesControl.isEmpty() && incomingData != null
					&& ((String)uiFeaturesControl.get(EXTRA_RELATIVE_QID))
						.equalsIgnoreCase(((String)incomingData.get(EXTRA_RELATIVE_QID)))) {
				incomingData.put("ui_features_control"
						,uiFeaturesControl.get("ui_features_control"));
			} else if (incomingData != null
					&& !incomingData.containsKey("ui_features_control")) {
				incomingData.put("ui_features_control", 0);
			}
			if (incomingData != null) {
				intent.putExtra(EXTRA_INCOMMING_DATA, incomingData);
			}
			intent.putExtra(EXTRA_SESSION_ID, sessionId);
			intent.putExtra(EXTRA_RELATIVE_QID, ShareState.relativeQid);
			intent.putExtra(EXTRA_COUNTRY_CODE, ToolKit.getCountryCode());
			// An unlocked user gets the call screen directly; otherwise a notification rings and a
			// 500 ms poll waits for the unlock.
			if (userPresent) {
				intent.setClass(this, nvContext
						.getActivityClass(9));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				handler.obtainMessage(MSG_SHOW_CALL_IN_ACTIVITY, intent).sendToTarget();
			} else {
				// Tapping the notification returns here as ACTION_NOTIFICATION_CLICKED with these
				// same extras.
				intent.setAction(ACTION_NOTIFICATION_CLICKED);
				intent.setClass(this, NVideoSipConnection.class);
				Object[] infoArray = new Object[5];
				String displayName = buildIncomingText(this,
						incomingData, session, countryCode, infoArray);
				// A record is started only when none is open; an existing one is kept and only a
				// warning is logged.
				if (currentCallRecord == null && currentCallSession == null) {
					currentCallRecord = new CallRecordData();
					currentCallSession = new CallStats();
					long time = System.currentTimeMillis();
					currentCallRecord.setCountryCode((String)infoArray[0]);
					currentCallRecord.setQid((String) infoArray[1]);
		    		currentCallRecord.setType((Integer)infoArray[2]);
		    		currentCallRecord.setFlags((Integer)infoArray[3]);
		    		currentCallRecord.setName((String) infoArray[4]);
					currentCallRecord.setTimestamp(time);
					currentCallSession.setCallStartTime(time);
					currentCallSession.setDirection(0);
				} else {
					AppLog.warn(TAG, "可能有错误，赶紧调试。");
				}
				Notification.Builder builder = new Notification.Builder(this);
				builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
				builder.setContentTitle(getString(ResourceIds.string.call_incomming_notification_title));
				builder.setContentText(displayName);
				builder.setSmallIcon(ResourceIds2.getDrawableId("icon"));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder.setVisibility(Notification.VISIBILITY_PUBLIC);
					builder.setCategory(Notification.CATEGORY_CALL);
				}
				// Both PendingIntents use request code 0 but differ in action, so Android keeps
				// them as separate intents.
				builder.setContentIntent(PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				Intent cancelIntent = new Intent(ACTION_NOTIFICATION_CANCELED);
				cancelIntent.setClass(this, NVideoSipConnection.class);
				cancelIntent.putExtra(EXTRA_SESSION_ID, sessionId);
				builder.setDeleteIntent(
						PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT));
				builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + ResourceIds2.getRawId("in_call_music")));
				Notification notification = builder.getNotification();
				// FLAG_INSISTENT repeats the ringtone until the notification is cancelled.
				notification.flags |= Notification.FLAG_INSISTENT;
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
						.notify(ResourceIds.id.call_in_notification_id, notification);
				Message msg = handler.obtainMessage(MSG_SHOW_CALL_IN_NOTIFICATION, intent);
				handler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Runs connectSip(true): the stack is stopped and signed in again with the stored settings.
	 */
	public static void reconnectSipService(Context context) {
		sendServiceAction(context, ACTION_SIP_RECONNECT);
	}

	private void doSipAction(String action) {
		AppLog.debug(TAG, "doSipAction:" + action);
		// Stop clears the settings, detaches the listener, signs out and stops the service;
		// unknown actions do nothing.
		if (ACTION_SIP_START.equals(action)) {
			connectSip(false);
		} else if (ACTION_SIP_RECONNECT.equals(action)) {
			connectSip(true);
		} else if (ACTION_SIP_STOP.equals(action)) {
			this.countryCode = null;
			this.account = null;
			this.password = null;
			this.displayName = null;
			this.serverHost = null;
			this.serverPort = 0;
			SipManager sipManager = SipManager.getInstance();
			if (sipManager != null) {
				sipManager.removeListener(sipListener);
				sipManager.signOut();
			}
			stopSelf();
		}
	}
	
	/**
	 * The parameter picks the peer, while the map carries this side's own ShareState.relativeQid
	 * and is_busy 0.
	 */
	private void sendReadyMessage(String relativeQid) {
		AppLog.debug(TAG, "sendReadyMessage:" + relativeQid);
		HashMap<String, Object> message = new HashMap<String, Object>();
		message.put("message_id", 8);
		message.put(EXTRA_RELATIVE_QID, ShareState.relativeQid);
		message.put("is_busy", 0);
		NVideoService.sendTextMessage(this, relativeQid, message);
	}

	private static void notifyListeners(boolean success) {
		// Holding the lock keeps add and remove from another thread from changing the list during
		// the loop.
		synchronized (listeners) {
			for (SipSignStatus listener : listeners) {
				listener.onSignResultReceived(success);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private static boolean isSameCallerActive(long sessionId) {
		// False when either session is missing, true when both lookups return the same object,
		// otherwise it compares remote display names.
		boolean result;
		NgnAVSession firstActive = NgnAVSession.getFirstActiveCallAndNot(sessionId);
		NgnAVSession newCall = NgnAVSession.getSession(sessionId);
		if (firstActive == null || newCall == null) {
			result = false;
		} else if (firstActive == newCall) {
			result = true;
		} else {
			String now = firstActive.getRemotePartyDisplayName();
			String _new = newCall.getRemotePartyDisplayName();
			AppLog.debug(TAG, "now:" + now + ", new:" + _new);
			result = TextUtils.equals(now, _new);
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(userPresentReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Clears the call and connection state and stops the stack; a fresh start intent must
		// supply the settings again.
		unregisterReceiver(userPresentReceiver);
		currentCallRecord = null;
		currentCallSession = null;
		incomingSessionId = -1;
		this.countryCode = null;
		this.account = null;
		this.password = null;
		this.displayName = null;
		this.serverHost = null;
		this.serverPort = 0;
		SipManager sipManager = SipManager.getInstance();
		if (sipManager != null) {
			sipManager.removeListener(sipListener);
			sipManager.stopStack();
		}
		super.onDestroy();
	}
	
	private void connectSip(boolean restart) {
		// Requires account, host and a nonzero port; it stamps the start time, arms the 8 s guard
		// and registers the listener before either restarting the stack or signing in at once.
		AppLog.debug(TAG, "sipConnectAction:" + signingIn);
		if (!signingIn) {
			signingIn = true;
			final String account = this.account;
			final String password = this.password;
			AppLog.debug(TAG, "account:" + account
					+ ", password:" + (TextUtils.isEmpty(password) ? "" : "******")
					+ ", serverHost:" + this.serverHost
					+ ", serverPort:" + this.serverPort
					+ ", encrypt:" + this.encrypt
					+ ", srtpMandatory:" + this.srtpMandatory
					+ ", reconnect:" + restart);
			if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(this.serverHost)
					&& 0 != this.serverPort) {
				signInStartTime = SystemClock.uptimeMillis();
				handler.removeMessages(MSG_SIGN_IN_OVERTIME);
				handler.sendEmptyMessageDelayed(MSG_SIGN_IN_OVERTIME, 8000);
				SipManager sipManager = SipManager.getInstance();
				if (sipManager != null) {
					sipManager.init(this.serverHost, this.serverPort, this.encrypt,
							this.srtpMandatory);
					sipManager.addListener(sipListener);
					if (restart) {
						AppLog.debug(TAG, "will sign out first...");
						connectedWhenSignIn = false;
						handler.sendEmptyMessage(MSG_RESTART_SIP_STACK);
					} else {
						AppLog.debug(TAG, "will sign in...");
						// If the stack is already registered, the sent event alone ends sign-in
						// after 200 ms; otherwise REGISTRATION_OK is awaited.
						connectedWhenSignIn = sipManager.isRegistered();
						AppLog.debug(TAG, "mSipConnectedWhenSignIn:" + connectedWhenSignIn);
						String[] data = {account, password, this.displayName};
						Message msg = handler.obtainMessage(MSG_SIGN_IN_SIP, data);
						msg.sendToTarget();
					}
				}
			} else {
				// Incomplete settings release the guard without emitting any sign result.
				signingIn = false;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.debug(TAG, "onStartCommand:" + intent);
		if (intent != null) {
			final String action = intent.getAction();
			AppLog.debug(TAG, "got action is:" + action);
			// The notification tap opens the call screen with the extras the notification intent
			// carried.
			if (ACTION_NOTIFICATION_CLICKED.equals(action)) {
				Intent activityIntent = new Intent();
				activityIntent.setClass(this, NVideoContext.getInstance()
						.getActivityClass(9));
				activityIntent.putExtras(intent.getExtras());
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				handler.obtainMessage(MSG_SHOW_CALL_IN_ACTIVITY, activityIntent).sendToTarget();
			} else if (ACTION_NOTIFICATION_CANCELED.equals(action)) {
				// A dismissed notification rejects the call: it hangs up, saves the record,
				// releases locks, marks the app idle and stops the service.
				long sessionId = intent.getLongExtra(EXTRA_SESSION_ID, -1);
				NgnAVSession session = NgnAVSession.getSession(sessionId);
				if (session != null) {
					session.hangUpCall();
				}
				handler.sendEmptyMessage(MSG_UI_FOR_IDLE);
				SystemUtil.releaseLocks();
				NVideoContext.getInstance().onCallChanged(false);
				stopSelf();
			} else {
				// Runs once per instance before any sign-in command; existing libraries are
				// overwritten when the saved version code differs from the build number.
				if (!soFilesCopied) {
					AppLog.debug(TAG, "will copy so files....");
					AppState state = AppState.load();
					copySoFiles(state.versionCode != AppConfig.getBuildNumber());
					soFilesCopied = true;
				}
				if (ACTION_SIP_START.equals(action)) {
					// ShareState is adopted from the intent only while empty, so a value already
					// set in this process wins.
					if (TextUtils.isEmpty(ShareState.relativeQid)) {
						ShareState.relativeQid = intent.getStringExtra(EXTRA_RELATIVE_QID);
						ShareState.enabled = intent.getBooleanExtra(EXTRA_SIP_KEEP_ONLINE, false);
					}
					String countryCode = intent.getStringExtra(EXTRA_COUNTRY_CODE);
					String account = intent.getStringExtra(EXTRA_ACCOUNT);
					String password = intent.getStringExtra(EXTRA_PASSWORD);
					String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
					String serverHost = intent.getStringExtra(EXTRA_SERVER_DOMAIN);
					int serverPort = intent.getIntExtra(EXTRA_SERVER_PORT, 0);
					boolean encrypt = intent.getBooleanExtra(EXTRA_ENCRYPT, false);
					
					// uiFeaturesControl is reset on every start with call data and holds the whole
					// map only when it has a ui_features_control key.
					if (intent.hasExtra(EXTRA_INCOMMING_DATA)) {
						HashMap<String, Object> pendingCall =
								(HashMap<String, Object>) intent.getSerializableExtra(EXTRA_INCOMMING_DATA);
						uiFeaturesControl.clear();
						if (pendingCall.containsKey("ui_features_control")) {
							uiFeaturesControl.putAll(pendingCall);
							AppLog.debug(TAG, "mUiFeaturesControlOfSipCall="
									+ uiFeaturesControl);
						}
						addPendingCall(pendingCall);
					}
					this.countryCode = countryCode;
					this.account = account;
					this.password = password;
					this.displayName = displayName;
					this.serverHost = serverHost;
					this.serverPort = serverPort;
					this.encrypt = encrypt;
					// srtpMandatory is taken from encrypt, so it is true exactly when encryption
					// is on.
					this.srtpMandatory = this.encrypt;
				}
				doSipAction(action);
			}
		} else {
			// The default return is sticky, so a service killed by the system may be restarted
			// with a null intent, which is stopped here.
			stopSelf(startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
