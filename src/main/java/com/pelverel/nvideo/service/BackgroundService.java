/*
 * Keeps the app's server connection alive, processes server messages, and passes them on to
 * registered ServiceListener objects. onCreate runs startService(), which queues
 * MESSAGE_INIT_TERMINAL. That message retries terminal setup, then MESSAGE_CONFIG_AND_CONNECT
 * calls connectToServer(), which hands mConnectListener to ServerOfNVideo. The listener updates
 * the static mServiceState and queues raw message strings. mHandler takes them off the queue one
 * at a time and runs each through processServerMessage, which answers the server, starts
 * activities or forwards the message to listeners. Screen events switch wake and Wi-Fi locks and
 * foreground status, and onDestroy asks the system to start the service again.
 */
package com.pelverel.nvideo.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.ListenerForUi;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.TerminalAbstract;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.config.ConfigOfVideo;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.db.DBHelper;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.db.TableCallRecord;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.db.TableRegisterInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.FileManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.receiver.SystemEventReceiver;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.call.AddToRelativeBook;
import com.pelverel.nvideo.ui.call.CallInActivityAbstract;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.call.NVideoAnyChatSDK;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The running instance is kept in the static mBackgroundService, and static helpers reach it
 * through getService(); the annotation covers the anonymous Handler, which holds a reference to
 * this service.
 */
@SuppressLint("HandlerLeak")
public class BackgroundService extends Service implements SystemEventReceiver.HomeKeyListener,
        SystemEventReceiver.ScreenEventListener {

	private static final String TAG = "BackgroundService";
    
    /**
     * Values of mServiceState. IDLE means no instance has been requested. startService(Context)
     * moves it to DISCONNECTED before asking the system, and onStateChanged switches between
     * CONNECTED and DISCONNECTED.
     */
    public static final int SERVICE_STATE_CONNECTED = 3;
    public static final int SERVICE_STATE_DISCONNECTED = 4;
    private static final int SERVICE_STATE_IDLE = 0;

    /**
     * connectToServer resets mConnectTryCounter to 0 once it exceeds this value and then
     * increments it, so the counter cycles through 1 to 6. reconnectTime scales one of its random
     * terms by this counter.
     */
    private static final int CONNECT_TRY_MAX_TIMES = 5;
    /**
     * MESSAGE_INIT_TERMINAL re-checks isInitedOK until the fifth check, then moves on to
     * connecting whether or not setup succeeded. mInitTerminalCounter is never reset, so later
     * init messages check once and go straight on.
     */
    private static final int INIT_TERMINAL_TIMES = 5;
    
    private static final int TIME_DELAY_FIVE_SECOND = 5 * 1000;
    private static final int TIME_DELAY_TWO_SECOND = 2 * 1000;
    private static final int TIME_DELAY_INIT_TERMINAL = 20 * 1000;
    private static final int TIME_DELAY_FIVE_MINUTE = 5 * 60 * 1000;
    /**
     * Delay for screen events, so that only the last of a quick on/off pair takes effect, and also
     * for the mobile data info after a connect.
     */
    private static final int TIME_DELAY_SCREEN = 300;
 
    /**
     * An unclaimed server message is processed a second time after this many milliseconds.
     */
    private static final int SERVER_MESSAGE_DELAY_PROCESS_TIME = 3000;

	/**
	 * The what codes of mHandler. Each value is distinct, so removeMessages or hasMessages on one
	 * code touches only that kind of work.
	 */
	private static final int MESSAGE_CHECK_NETWORK_ON_TIMER = 7;
	private static final int MESSAGE_INIT_TERMINAL = 2;
	private static final int MESSAGE_SHOW_MOBILE_DATA_INFO = 14;
	private static final int MESSAGE_CONNECTION_ERROR = 1;
	private static final int MESSAGE_LOGIN = 5;
	private static final int MESSAGE_CONNECT = 4;
	private static final int MESSAGE_CONNECT_DIRECTLY = 6;
	private static final int MESSAGE_CLEAR_SYSTEM_CALL_MODE = 10;

    private static final int MESSAGE_ON_SCREEN_ON = 13;
    private static final int MESSAGE_ON_SCREEN_OFF = 12;
	
	private static final int MESSAGE_LOGOUT_SYSTEM = 11;
	
	private static final int MESSAGE_CONFIG_AND_CONNECT = 3;
	
	private static final int MESSAGE_HAS_SERVER_MESSAGE = 8;
	
	private static final int MESSAGE_DELAY_PROCESSING = 9;
	
	private long mLastMessageToken;//最后一次处理的消息时间戳
	// 服务器连接状态
    private static int mServiceState = SERVICE_STATE_IDLE;

    /**
     * Each listener maps to the table from its getListeningMessages(). onMessageReceived reads
     * each row as {message code, toast when state is 1, toast when state is 0}. The concurrent map
     * lets entries be removed through the iterator while listeners are being walked.
     */
    private static ConcurrentHashMap<ServiceListener, int[][]> mServiceListeners = new ConcurrentHashMap<ServiceListener, int[][]>();
    /**
     * Set in startService(), and cleared in onDestroy and logOut. While it is null, the static
     * clearSystemCallMode does nothing, and getService() requests a new start but returns null in
     * that call, because the service is only created later.
     */
    private static BackgroundService mBackgroundService;
	/**
	 * A listener is called only while isForeground() or canBackgroundRunning() is true. Once
	 * isAlive() returns false, the next walk over mServiceListeners releases it and removes it.
	 */
	public interface ServiceListener extends ListenerForUi {
		/**
		 * 监听程序计虚拟添加的消息变化
		 */
		int[][] getListeningMessages();
		/**
		 * 监听服务状态变化
		 * @param state 服务状态标识
		 */
		void onServiceStateChanged(int state);
		/**
		 * 监听服务器端下发的消息
		 * @param msg 消息编号
		 * @param bean 服务器端下发的消息对象
		 */
		void onMessageReceived(int msg, ServerMessage bean);
		/**
		 * 是否可以在程序后台仍然接收服务器端下发的消息
		 */
		boolean canBackgroundRunning();
	}
    
    /**
     * Stays false until the first onScreenOn; until then createRunningLock takes no locks.
     */
    private boolean hasScreenInited = false;
    /**
     * Gates onNetworkChanged. It is set by onBootCompleted or by the first MESSAGE_INIT_TERMINAL.
     */
    private boolean isBootCompleted = false;
    /**
     * Makes NVideoApp.initTerminal() run once at most. MESSAGE_CONNECT and login also require it.
     */
    private boolean hasTerminalInited = false;
    private int mConnectTryCounter;
    private int mInitTerminalCounter;
    /**
     * Stored while handling message 145 and sent with the activity started for message 142.
     */
    private int mRelativeOfEnlarge;
    
    //服务器消息队列
	private ConcurrentLinkedQueue<String> serverMessageQueue = new ConcurrentLinkedQueue<String>();
	
	//服务器信息透传处理
	private Handler mHandler = new Handler(){
		// The Handler is created without a Looper, so it uses the thread that constructs the
		// service. Every case below therefore runs one at a time on that thread, which is what
		// keeps the plain fields here consistent.
		public void handleMessage(android.os.Message msg) {
			Log.d(TAG, "handleMessage() " + msg.what);
			switch (msg.what) {
			case MESSAGE_CHECK_NETWORK_ON_TIMER://联网检查处理
				checkNetworkOnTimer();
				break;
			case MESSAGE_LOGOUT_SYSTEM:
				logOut();
				break;
			// Takes one raw string per message from the queue that mConnectListener fills. It then
			// posts itself again through notifyServerMessage, unless a delayed retry is pending;
			// in that case the queue waits until the retry finishes and calls notifyServerMessage
			// itself.
			case MESSAGE_HAS_SERVER_MESSAGE:
				if (serverMessageQueue.size() != 0){
					String mString = serverMessageQueue.poll();
					processServerMessage(mString, true);
				}
				if (!mHandler.hasMessages(MESSAGE_DELAY_PROCESSING)) {
					notifyServerMessage();
				}
				break;
			// firstFlag false stops an unclaimed message from being scheduled again, so each
			// message gets two attempts at most.
			case MESSAGE_DELAY_PROCESSING:
				processServerMessage((String)msg.obj, false);
				break;
			case MESSAGE_CLEAR_SYSTEM_CALL_MODE:
				clearSystemCallMode();
				break;
            case MESSAGE_SHOW_MOBILE_DATA_INFO:
                NVideoApp.getInstance().showMobileDataInfo();
                break;
			// msg.obj holds the message id to log in with, for example 21 from
			// getInfoOfVersionByReconnect.
			case MESSAGE_LOGIN:
				PowerStrategy.getInstance().start();
				login((Integer)msg.obj);
				break;
			case MESSAGE_CONNECT_DIRECTLY:
				//初始化完成后服务器连接，直接连接服务器，创建连接通道
				connectToServer();
				break;
			// Unlike MESSAGE_CONNECT_DIRECTLY, this reconnect is skipped until the terminal has
			// been set up.
			case MESSAGE_CONNECT://服务器重连
	            if (hasTerminalInited) {
	                connectToServer();
	            }
				break;
            // Example: if isInitedOK stays false, the counter reaches 1 to 4 with a new attempt 2
            // s after each. On the fifth check the counter is 5, which is not below 5, so
            // MESSAGE_CONFIG_AND_CONNECT is sent about 8 s after the first check.
            case MESSAGE_INIT_TERMINAL:
            {
                isBootCompleted = true;
                if (!hasTerminalInited) {
                    hasTerminalInited = true;
                    NVideoApp.initTerminal();
                }
                boolean result = NVideoApp.getTerminal().isInitedOK();
                mInitTerminalCounter++;
                Log.d(TAG, "MESSAGE_INIT_TERMINAL " + result + ", " + mInitTerminalCounter);
                if (!result && mInitTerminalCounter < INIT_TERMINAL_TIMES) {
                    //终端初始化
                    mHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TERMINAL, TIME_DELAY_TWO_SECOND);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_CONFIG_AND_CONNECT);
                }
            }	
            break;
            // Screen on drops the locks and leaves foreground. Screen off takes the locks and goes
            // foreground again.
            case MESSAGE_ON_SCREEN_ON:
                releaseRunningLock();
                stopForeground(true);
                break;
            case MESSAGE_ON_SCREEN_OFF:
                createRunningLock();
                runForeground();
                break;
            // Starts the periodic network check. From here on, checkNetworkOnTimer schedules its
            // own next run.
            case MESSAGE_CONFIG_AND_CONNECT:
                createRunningLock();	//连接时创建锁
                connectToServer();
                //检查网络，每间隔一定时间操作一次
                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_NETWORK_ON_TIMER,
                        PowerStrategy.getInstance().getCheckNetworkTimeInterval());
                break;
			default:
				break;
			}
		}
	};
	
	/**
	 * All setup is in startService(), which onCreate delegates to.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        startService();
	}

    /**
     * Does nothing before the first screen-on event, and releases the locks while the screen is
     * on. Otherwise it takes a partial wake lock once. It takes a high-performance Wi-Fi lock only
     * when the connected network is ConnectivityManager.TYPE_WIFI (value 1) on API 12 or later,
     * where that lock mode exists. On any other network it drops an existing Wi-Fi lock.
     */
    private void createRunningLock() {
        Log.d(TAG, "createRunningLock() " + hasScreenInited);
        if (!hasScreenInited) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (null != pm && pm.isScreenOn()){
            releaseRunningLock();
            return ;
        }
        if (null == mWakeLock && null != pm) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NVideoApp.getName()+"-WAKE");
            // Each lock is acquired once and set to null after release, so the reference count
            // never goes above one.
            mWakeLock.setReferenceCounted(true);
            mWakeLock.acquire();
        }
        if (1 == getConnectedNetwork() && Build.VERSION.SDK_INT >= 12 && null == mWifiLock) {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, NVideoApp.getName()+"-WIFI");
                mWifiLock.setReferenceCounted(true);
                mWifiLock.acquire();
            }
        } else {
            if (null != mWifiLock) {
                mWifiLock.release();
                mWifiLock = null;
            }
        }
    }

    /**
     * Locks that are already null are skipped, so screen-on, the night check and onDestroy can all
     * call this in any order.
     */
    private void releaseRunningLock() {
        Log.d(TAG, "releaseRunningLock()");
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
        if (null != mWifiLock) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    /**
     * For terminal type 0 with the screen on, the service leaves foreground instead. Otherwise it
     * posts an empty notification under BACKGROUND_SERVICE_ID. API 16 and later use build(), and
     * earlier versions use getNotification().
     */
    @SuppressWarnings("deprecation")
    private void runForeground() {
        if (ConfigOfApplication.getTerminalType() == 0) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            Log.d(TAG, "runForeground() isScreenOn=" + pm.isScreenOn());
            if (pm.isScreenOn()) {
                stopForeground(true);
                return;
            }
        }
        Notification n;
        if (Build.VERSION.SDK_INT >= 16) {
            n = new Notification.Builder(this).build();
            n.flags = Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            n = new Notification.Builder(this).getNotification();
        }
        startForeground(SystemConstants.BACKGROUND_SERVICE_ID, n);
    }

    /**
     * 逻辑入口
     */
    private void processServerMessage(String mString, boolean firstFlag){
		// Drops messages whose time stamp is older than the last one seen, then acts on the method
		// code. Example: after stamp 1000, a message stamped 900 is dropped and the token becomes
		// 900, so a later message stamped 950 is accepted. A missing or empty stamp skips this
		// check.
		ServerMessage mBean = ServerOfNVideo.decodeToMessage(mString, ServerMessage.class);
		if (mBean == null) return;
		String stampStr = mBean.getTimeStamp();
		if (stampStr != null && stampStr.length() != 0) {
			long stamp = Long.parseLong(stampStr);
			if (mLastMessageToken > stamp) {
				Log.d(TAG, "mLastMessageToken=" + mLastMessageToken + " ? " + stamp);
				mLastMessageToken = stamp;
				return;
			}
			mLastMessageToken = stamp;
		}
		Map<String, Object> mData = mBean.getData();
		int msg = mBean.getMethod();
		// Every decoded message that is not dropped is reported to ServerOfNVideo before the
		// switch.
		ServerOfNVideo.onMessageReceived(msg);
		switch (msg) {
		// Only when the app is idle, the state is 1 and data is present; even then, only TV
		// terminals check for an update.
		case 19:
			if (NVideoApp.getInstance().isIdleState() && 1 == mBean.getState()){
				Map<String, Object> data = mBean.getData();
				if (null == data) return;
				
				if (ConfigOfApplication.isTv()) {
	                UiKit.checkUpdate(mBean);
				}
			}
			break;
			// Sends the data back under the same code, adding the stamp and an idle flag of "1" or
			// "0".
			case -1:
				mData.put("time_stamp", mBean.getTimeStamp());
				mData.put("app_is_idle", String.valueOf(NVideoApp.getInstance().isIdleState() ? 1 : 0));
				ServerOfNVideo.sendMessage(-1, mData);
				break;
			// Any pending logout or login is cancelled and logOut is scheduled 5 s later, so a
			// repeated message starts the 5 s over again.
			case 1:
				ToastKit.showToast(mBean.getDesc());
				mHandler.removeMessages(MESSAGE_LOGOUT_SYSTEM);
				mHandler.removeMessages(MESSAGE_LOGIN);
				mHandler.sendEmptyMessageDelayed(MESSAGE_LOGOUT_SYSTEM, TIME_DELAY_FIVE_SECOND);
				break;
			// The activity is started when no CallOutActivityAbstract instance exists or a
			// CallInActivityAbstract instance does. In any other case only the SDK connection
			// below runs. When busy, sendOnBusy replies and the method returns before the SDK
			// calls.
			case 3:
				if (null == CallOutActivityAbstract.getInstance() || null != CallInActivityAbstract.getInstance()) {
					if (sendOnBusy(mData)) return;
					Intent incoming = new Intent();
					Bundle incomingBundle = new Bundle();
					incomingBundle.putSerializable("call_incoming_data", mBean);
					incoming.putExtras(incomingBundle);
					incoming.setClass(this,
							NVideoApp.getInstance()
								.getClassByIndex(SystemConstants.CLASS_OF_CALL_INCOMMING_ACTIVITY));
					incoming.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(incoming);
				}
				NVideoAnyChatSDK.getInstance().initPram();
				NVideoAnyChatSDK.getInstance().connectAnychatServer(mData);
				break;
			// If not busy, the data goes back as message 16 to the sender with state "1".
			case 5:
				if (sendOnBusy(mData)) return;
				mData.put("state", String.valueOf(1));
				ServerOfNVideo.sendMessage(16, mBean.getRelativeIdForSend(), mData);
				break;
			// With state 1 and data present, the account is saved and message 150 is requested;
			// its reply is handled by the next case.
			case 8://登陆监听
				FloatingMessageWindow.hide();//登录消息或注册消息到来，取消悬浮窗显示
				if (1 == mBean.getState() && null != mData){
					saveRegisterInfo(mData);
					if (AppRunningInfo.getToTabHost()){
						getInfoOfMainMenu();
					}
					// 获取未接来电
					ServerOfNVideo.sendMessage(150);
				}
				break;
			// Each entry becomes one CallRecord plus one CallRecordDetail. The detail has start
			// and end time equal to call_time and state 0, and it is linked by the row id returned
			// from the insert.
			case 150:
				if (1 == mBean.getState()) {
					List<HashMap<String, Object>> missedCallList = (List) mData.get("list_of_missed_calls");
					if (missedCallList != null && !missedCallList.isEmpty()) {
						for (HashMap<String, Object> item : missedCallList) {
							long callTime = Long.parseLong(String.valueOf(item.get("call_time")));
							CallRecord callRecord = new CallRecord();
							callRecord.setCreateTime(callTime);
							callRecord.setRelativeName(String.valueOf(item.get("relative_name")));
							callRecord.setRelativeQid(String.valueOf(item.get("relative_qid")));
							callRecord.setFlags(Integer.parseInt(String.valueOf(item.get("flags"))));
							long recordId = TableCallRecord.insertCallRecord(callRecord);
							CallRecordDetail miss = new CallRecordDetail();
							miss.setStartCallTime(callTime);
							miss.setEndCallTime(callTime);
							miss.setState(0);
							miss.setCallRecordId(recordId);
							TableCallRecordDetail.insertCallRecordDetail(miss);
						}
					}
				}
				break;
			// Phone terminals also add the list to the relative book. Every terminal saves it to
			// the menu file.
			case 153:
				List<HashMap<String, Object>> commonList = (List<HashMap<String,Object>>) mBean.getData().get("community_service");
				if (ConfigOfApplication.isTerminalPhone())
				    TableRelativeBook.addRelativeBookOfCommunityService(commonList);
				FileManager.saveMenu("menu-common-service.data", commonList);
				break;
			// sendId is the first register field with the terminal type appended, for example
			// "abc" and type 2 give "abc2". It stays empty when no register info exists. Cached
			// data is cleared before message 106 reports the device identifiers.
			case 105://注册确认
				if (1 == mBean.getState()) {
					String sendId = "";
					String[] infos = TableRegisterInfo.getRegisterInfo();
					if (null != infos && infos.length > 0) {
						sendId = infos[0] + ConfigOfApplication.getTerminalType();
					}

					UiKit.releaseAllDataToActivate(this);//清除注册前之前的缓存数据

					//获取当前终端的mac信息
			        Map<String, Object> info = NVideoApp.getTerminal().getTerminalInfo();
		            Map<String, Object> map = new HashMap<String, Object>();
		            map.put("relative_qid", sendId);
		            map.put("mac_wifi", info.get("mac_wifi"));
		            map.put("device_id", info.get("device_id"));
		            map.put("mac_ethernet", info.get("mac_ethernet"));
		            ServerOfNVideo.sendMessage(106, map);
				}
				break;
            // Without relative_book, a non-empty data map deletes the entry named by relative_qid
            // and stops there. A message with the book falls through to the shared case.
            case 12:
            case 13:
            case 56:
            {
				List<HashMap<String, Object>> relativeBook = (List<HashMap<String, Object>>) mBean.getData().get("relative_book");
				if (null == relativeBook) {
					if (mBean.getData().size() > 0) {
						TableRelativeBook.deleteRelative((String) mBean.getData().get("relative_qid"));
					}
					break;
				}
            }
            // 带有通讯录数据时继续交给RelativeBookManager处理
            case 102:
            case 103:
            case 104:
				RelativeBookManager.getInstance().processRelativeData(mBean);
				break;
			// Busy terminals only send the busy reply. Otherwise the SDK connects first, then 121
			// opens the video activity and 17 shows dialog 11.
			case 17:
			case 121:
				if (sendOnBusy(mData)) return;
				NVideoAnyChatSDK.getInstance().initPram();
				NVideoAnyChatSDK.getInstance().connectAnychatServer(mData);
				if (121 == msg) {
					NVideoApp.getInstance().startVideoActivity(mBean);
				} else {
					NVideoApp.getInstance().popupActivityDialog(11, null, mBean);
				}
				break;
			// Dialogs 2, 3 and 4 each receive one id from the data as a string.
			case 91:
			    NVideoApp.getInstance().popupActivityDialog(2, String.valueOf(mData.get("evaluate_id")), mBean);
			    break;
			case 94:
			    NVideoApp.getInstance().popupActivityDialog(3, String.valueOf(mData.get("relative_qid")), mBean);
			    break;
			case 109:
			    NVideoApp.getInstance().popupActivityDialog(4, String.valueOf(mData.get("relative_qid")), mBean);
			    break;
			// The reply is built fresh, so only the listed keys go back, not the whole received
			// map.
			case 99:
			{
				HashMap<String, Object> reply = new HashMap<String, Object>();
				reply.put("time_stamp", mBean.getTimeStamp());
				reply.put("relative_id", (String) mData.get("relative_id"));
				reply.put("app_is_idle", String.valueOf(NVideoApp.getInstance().isIdleState() ? 1 : 0));
				ServerOfNVideo.sendMessage(99, reply);
				break;
			}
			case 108:
			{
				HashMap<String, Object> reply = new HashMap<String, Object>();
				reply.put("time_stamp", mBean.getTimeStamp());
				reply.put("relative_id", (String) mData.get("relative_id"));
				reply.put("app_is_idle", String.valueOf(NVideoApp.getInstance().isIdleState() ? 1 : 0));
				reply.put("list_of_add_relative", mData.get("list_of_add_relative"));
				ServerOfNVideo.sendMessage(108, reply);
				break;
			}
			// Only a state of 1 shows dialog 7.
			case 127:
				if (1 == mBean.getState()) {
					NVideoApp.getInstance().popupActivityDialog(7, null, null);
				}
				break;
			// Replies as 137 with the received data plus the local IP address.
			case 136:
				mData.put("local_ip_address", TerminalAbstract.getHostIp());
				ServerOfNVideo.sendMessage(137, mData);
				break;
			case 141:
				if (sendOnBusy(mData)) return;
				{
					Bundle videoBundle = new Bundle();
					videoBundle.putSerializable("video_data", mBean);
					Intent video = new Intent();
					video.putExtras(videoBundle);
					video.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					video.setClass(this,
							NVideoApp.getInstance()
								.getClassByIndex(SystemConstants.CLASS_OF_MULTI_VIDEO_ACTIVITY));
					startActivity(video);
				}
				break;
			// State 0 only shows the description, with no busy check. Otherwise, if
			// relative_id_of_enlarge equals relative_id, it is replaced by this account's id; for
			// example relative_id 7 and enlarge 7 store ACCOUNT_RELATIVE_ID. Then 146 is sent with
			// state "1".
			case 145:
				if (0 == mBean.getState()) {
					ToastKit.showToast(mBean.getDesc());
					break;
				}
				if (sendOnBusy(mData)) return;
				{
					int relativeId = Integer.parseInt(String.valueOf(mData.get("relative_id")));
					mRelativeOfEnlarge = Integer.parseInt(String.valueOf(mData.get("relative_id_of_enlarge")));
					if (mRelativeOfEnlarge == relativeId) {
						mRelativeOfEnlarge = Integer.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
					}
					mData.put("state", String.valueOf(1));
					ServerOfNVideo.sendMessage(146, mBean.getRelativeIdForSend(), mData);
				}
				break;
			// After the branch for its code, the message goes to listeners. If none claims it on
			// the first attempt, it is posted again after 3 s and the method returns. The breaks
			// inside the branches for 21 and 142 leave the switch and skip the listeners.
			default:
				if (14 == msg){
					clearSystemCallMode();
				} else if (21 == msg) {
				    // Any message with code 21 marks the connection as connected. The update
				    // dialog opens only when type is 1, update_mode is "0" and no standard dialog
				    // is showing.
				    onStateChanged(SERVICE_STATE_CONNECTED);
					if (!UiKit.isStartupRunning() && NVideoApp.getInstance().isIdleState()) {
						int type = mBean.getType();
						String mode = (String) mData.get("update_mode");
						int mUpdateMode = null == mode ? -1 : Integer.parseInt(mode);
						if (1 == type && mUpdateMode == 0 && !StandardDialogActivity.isDialogShown){
                            NVideoApp.getInstance().popupActivityDialog(10, null, mBean);
						}
						break;
					}
				} else if(24 == msg || 95 == msg) {
					String str = mBean.getDesc();
					ToastKit.showToast(str);
				} else if(64 == msg) {
					if (mBean.getState() == 1) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) mBean.getData().get("relative_match");
						AddToRelativeBook.setListOFMapOfQid(list);
					}
				}else if(142 == msg) {
					if(NVideoApp.getInstance().isIdleState() && ConfigOfApplication.isTv()) {
						Bundle bundle = new Bundle();
                        bundle.putSerializable("video_data", mBean);
						Intent it = new Intent();
                        it.putExtra("mRelativeOfEnlarge", mRelativeOfEnlarge);
						it.putExtras(bundle);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.setClass(this,
								NVideoApp.getInstance()
									.getClassByIndex(SystemConstants.CLASS_OF_MULTI_VIDEO_ACTIVITY));
						startActivity(it);
						break;
				}
				} else if(148 == msg) {
					if (UiKit.isStartupRunning()) {
						UiKit.releaseAllDataToActivate(this);
					}
				}else if(22 == msg) {
					FileManager.saveMenu("menu-service.data", (List<HashMap<String, Object>>) mData.get("community_service"));
				}
				// firstFlag is false on the delayed second attempt, so an unclaimed message falls
				// through to break and is then dropped.
				if (!onMessageReceived(msg, mString, mBean) && firstFlag){
					Message message = mHandler.obtainMessage(MESSAGE_DELAY_PROCESSING, mString);
					mHandler.sendMessageDelayed(message, SERVER_MESSAGE_DELAY_PROCESS_TIME);
					return;
				}
				break;
			}
		// Every early return above skips this call. The handler then restarts the drain, unless a
		// delayed retry is pending.
		notifyServerMessage();
	}
	
	/**
	 * When the app is not idle, it replies with message 63, carrying relative_qid and
	 * call_transferring (which defaults to "0"), and returns true so the caller stops.
	 */
	private boolean sendOnBusy(Map<String, Object> map) {
		boolean isBusy = !NVideoApp.getInstance().isIdleState();
		if (isBusy) {
	        HashMap<String, Object> msg = new HashMap<String, Object>();
	        String transferState = (String) map.get("call_transferring");
	        msg.put("relative_qid", map.get("relative_qid"));
	        msg.put("call_transferring", null == transferState ? "0" : transferState);
	        ServerOfNVideo.sendMessage(63, msg);
		}
		return isBusy;
	}

	/**
	 * 通知处理服务器消息，有则递归
	 */
	private void notifyServerMessage(){
		// Keeps at most one queue-draining message pending, and posts nothing when the queue is
		// empty.
		if (!mHandler.hasMessages(MESSAGE_HAS_SERVER_MESSAGE) && serverMessageQueue.size() > 0){
			mHandler.sendEmptyMessage(MESSAGE_HAS_SERVER_MESSAGE);
		}
	}
    
	/**
	 * The service is only ever started, never bound, so no binder is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Resets the static state and drops every listener, then immediately asks the system to start
	 * the service again. Stopping the service therefore ends in a fresh instance.
	 */
	@Override
	public void onDestroy() {
		mServiceState = SERVICE_STATE_IDLE;
		mBackgroundService = null;
        releaseRunningLock();
		ServerConnector.release();
		mServiceListeners.clear();
		super.onDestroy();
        unregisterSystemEvent();
        restartService(this);
	}

	/**
	 * mBackgroundService is set first because the static clearSystemCallMode returns early while
	 * it is null. DBHelper must be set up before the register info is read. The last register date
	 * needs at least four fields, and a fourth field of "0" means none.
	 */
	private void startService() {
		mBackgroundService = this;
		runForeground();
        Log.d(TAG, "onCreate()");
        clearSystemCallMode();
        registerSystemEvent();
        DBHelper.init(this);
		String[] info = TableRegisterInfo.getRegisterInfo();
        AppRunningInfo.USER_LAST_REGISTER_DATE = (info == null || info.length <= 3 || "0".equals(info[3].trim())) 
                ? null : info[3];
        // During the startup flow the terminal is set up at once; otherwise 20 s later.
        if (UiKit.isStartupRunning()) {
            mHandler.sendEmptyMessage(MESSAGE_INIT_TERMINAL);
        } else {
            mHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TERMINAL, TIME_DELAY_INIT_TERMINAL);
        }
	}
	
	
    /**
     * Does nothing while connected. The connect itself runs off this thread and reports back
     * through mConnectListener.
     */
    public void connectToServer() {
        Log.d(TAG, "connectToServer() mConnectTryCounter=" + mConnectTryCounter + ", state=" + mServiceState);
        if (SERVICE_STATE_CONNECTED == mServiceState) return;
        if (mConnectTryCounter > CONNECT_TRY_MAX_TIMES) mConnectTryCounter = 0;
        mConnectTryCounter++;
		ServerOfNVideo.connectInThread(mConnectListener);
    }
    
    
	/**
	 * 定时检查网络，连接断开时重新连接
	 */
	private void checkNetworkOnTimer() {
		// On phone terminals during night sleeping, this only releases the locks and does not
		// reschedule itself. The checks stop until MESSAGE_CONFIG_AND_CONNECT posts them again.
		// Otherwise the next check is queued before the work below.
		Log.d(TAG, "checkNetworkOnTimer() mServiceState=" + mServiceState + ", " + AppRunningInfo.ACCOUNT_RELATIVE_ID);
	    if (PowerStrategy.getInstance().canNightSleeping() && ConfigOfApplication.isTerminalPhone()) {
	        releaseRunningLock();
	    } else {
    		mHandler.removeMessages(MESSAGE_CHECK_NETWORK_ON_TIMER);
    		mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_NETWORK_ON_TIMER,
    				PowerStrategy.getInstance().getCheckNetworkTimeInterval());
    		if (-1 != getConnectedNetwork()) {
                if (SERVICE_STATE_DISCONNECTED == mServiceState && canConnectServer()) {
                    //网络快速恢复，即无感操作重试
                    mHandler.removeMessages(MESSAGE_CONNECT_DIRECTLY);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_DIRECTLY, 3 * 1000);
                } else if(AppRunningInfo.ACCOUNT_RELATIVE_ID == null){//登陆ID消失，发送登陆心跳包
                    login(8);
                }
    		}
	    }
	}
	
	
	/**
	 * 登陆
	 */
	private boolean login(int messageId) {
		// Cancels a queued MESSAGE_LOGIN so a delayed login does not repeat this one. It sends
		// nothing and returns false unless the terminal is set up and connected. app_foreground is
		// "1" whenever the app state is not 0.
		boolean result = false;
		mHandler.removeMessages(MESSAGE_LOGIN);
		if (hasTerminalInited && SERVICE_STATE_CONNECTED == mServiceState){
			Map<String, Object> map = NVideoApp.getTerminal().getTerminalInfo();
			if (null != AppRunningInfo.USER_LAST_REGISTER_DATE){
				map.put("user_last_register_date", AppRunningInfo.USER_LAST_REGISTER_DATE);
			}
			
			int foreground = NVideoApp.getInstance().getState() != 0 ? 1 : 0;
			map.put("app_foreground", String.valueOf(foreground));
			result = ServerOfNVideo.sendMessage(messageId, map);
		}
		return result;
	}
	
	/**
	 * 获取相关版本信息
	 */
	public boolean getInfoOfVersion() {
	    // Resets the retry counter so the next reconnect delay starts from a small random term.
	    mConnectTryCounter = 0;
		return login(21);
	}
	
	public boolean getInfoOfVersionByReconnect() {
        Log.i(TAG, "getInfoOfVersionByReconnect");
        // Queues login 21 for 5 s later, giving the reconnect time to report connected. This
        // method always returns false.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_LOGIN, Integer.valueOf(21)), TIME_DELAY_FIVE_SECOND);
        ServerOfNVideo.reconnectInThread(mConnectListener);
	    return false;
	}
	
	/**
     * 获取主菜单信息
     */
    public boolean getInfoOfMainMenu() {
        return login(25);
    }
    
	/**
	 * 获取登陆成功后的uesrinfo服务器信息
	 */
	public boolean getInfoOfAccount() {
		return login(0);
	}
	
	/**
	 * 登陆成功之后，存储账户相关信息
	 * @param data
	 */
	@SuppressWarnings("unchecked")
	public void saveRegisterInfo(Map<String, Object> data){
		// An empty or null map changes nothing. The idle timeout factor uses the heartbeat
		// interval from before this map's heart_beat_rate is applied. Example: idel_time_out "300"
		// with interval 60 gives 5, and "250" truncates to 4. A zero rate keeps the old interval,
		// which is still passed to the running connector.
		if (null == data || 0 == data.size()){
			return ;
		}
		// 保存服务器返回的数据到本地
		AppRunningInfo.ACCOUNT_RELATIVE_ID = (String) data.get("relative_id");
		AppRunningInfo.ACCOUNT_RELATIVE_QID = (String) data.get("relative_qid");
		AppRunningInfo.ACCOUNT_BINDING_TV_QID = (String) data.get("relative_box");
		AppRunningInfo.ACCOUNT_TV_RELATIVE_QID = (String) data.get("guardian_qid");
        AppRunningInfo.GUARDIAN_SERVICE_FLAG = (String) data.get("guardian_service_flag");
		ConfigOfVideo.save(this, data);//同时保存配置信息
		
        AppRunningInfo.ACCOUNT_RELATIVE_ID = (String)data.get("relative_id");
        NVideoApp.getTerminal().saveRegisterInfoAfterLogin(AppRunningInfo.ACCOUNT_RELATIVE_QID);
        Object dateValue = data.get("user_last_register_date");
        String dateStr = null == dateValue ? null : String.valueOf(dateValue);
        if (null != dateStr) {
            AppRunningInfo.USER_LAST_REGISTER_DATE = dateStr;
            if (null != TableRegisterInfo.getRegisterInfo())
                TableRegisterInfo.updateUserLastRegisterdate(TableRegisterInfo.getRegisterInfo()[0], dateStr);
        }
        String timeOut = (String)data.get("idel_time_out");
        if (null != timeOut && !"".equals(timeOut)) {
            Long generalOutTime = Long.valueOf(timeOut);
            if (null != generalOutTime && 0 != generalOutTime) {
                ServerConnector.IDEL_TIMEOUT_FACTOR = (int)(generalOutTime 
                        / PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE);
            }
        }
        String heartBeatIntervalStr = (String)data.get("heart_beat_rate");
        if (null != heartBeatIntervalStr && !"".equals(heartBeatIntervalStr)) {
            Integer heartBeatInterval = Integer.valueOf(heartBeatIntervalStr);
            if (null != heartBeatInterval && 0 != heartBeatInterval) {
                PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE = heartBeatInterval;
            }
            if (null != ServerConnector.getServerConnector())
                ServerConnector.getServerConnector().changeHeartBeatInterval(PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE);
        }
        NeighbourManager.listen();
        NeighbourManager.multicast();
        NeighbourManager.check(AppRunningInfo.ACCOUNT_BINDING_TV_QID, (String)data.get("local_ip_address"));
	}
	
	/**
	 * 清除进程
	 */
	private void logOut() {
		// Tears everything down and ends the process. onDestroy runs here directly, before
		// stopSelf.
		mBackgroundService = null;
		NeighbourManager.exit();
		clearListeners();
		onDestroy();
		stopSelf();
        System.exit(0);
	}
	/**
	 * 服务器连接监听
	 */
	private ServerConnectorHandler.ServerConnectionListener mConnectListener = new ServerConnectorHandler.ServerConnectionListener() {
		
		// On connect the counter is reset, but with no network the state is left unchanged. In the
		// startup flow the version is queried; otherwise a heartbeat login runs unless a delayed
		// login is already queued. On disconnect with a network, a random reconnect is scheduled
		// or cancelled, depending on canConnectServer.
		@Override
		public void onServerStateChanged(int state) {
			Log.d(TAG, "onServerStateChanged() state=" + state);
			switch (state) {
			case ServerConstants.SERVER_STATE_CONNECTED:// 连接成功
				mConnectTryCounter = 0;
			    if (-1 == getConnectedNetwork()) return;
				onStateChanged(SERVICE_STATE_CONNECTED);
				if (UiKit.isStartupRunning()) {//初次初始化版本信息
				    getInfoOfVersion();
				} else if (!mHandler.hasMessages(MESSAGE_LOGIN)) {
					login(8);//已经登陆，则只发送心跳包
				}
                mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_MOBILE_DATA_INFO, TIME_DELAY_SCREEN);
				break;
			case ServerConstants.SERVER_STATE_DISCONNECTED:// 连接断开
			    onStateChanged(SERVICE_STATE_DISCONNECTED);
				if (-1 == getConnectedNetwork()) {
	                popupMobileDataEnableDialog();
                    Message message = mHandler.obtainMessage(MESSAGE_CONNECTION_ERROR,
                            Integer.valueOf(ResourceManager.getString("netouttime")));
					mHandler.sendMessage(message);
				} else {
                    mServiceState = SERVICE_STATE_DISCONNECTED;
					if (canConnectServer()) {
                        //服务器重连
                        mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT_DIRECTLY, reconnectTime());
                    } else {
                        //服务器停止连接
                        mHandler.removeMessages(MESSAGE_CONNECT_DIRECTLY);
                    }
				}
				break;
			default:
				break;
			}
		}
		
		// Any incoming message counts as proof of a connection before it is queued for the handler
		// thread.
		@Override
		public void onMessageReceived(String info) {
			synchronized (info) {
			    onStateChanged(SERVICE_STATE_CONNECTED);
				serverMessageQueue.offer(info);//加入消息队列
				notifyServerMessage();//通知消息列表处理消息
			}
		}
	};

    /**
     * False only when all three hold: no register info, not in the startup flow, and the tab host
     * has not been reached.
     */
    private boolean canConnectServer() {
        return !(TableRegisterInfo.getRegisterInfo() == null && !UiKit.isStartupRunning()
                && !ConfigOfRunning.getHasToTabHost().hasToTabHost);
    }
	
	
    /**
     * Example with counter 3: the first term is 0 to 177000 ms in 3000 ms steps, the second is 0
     * to 119900 ms, and the third is 0 to 119000 ms. The largest delay is 415900 ms. A counter of
     * 0 removes the first term.
     */
    private int reconnectTime() {
        Random mRandom = new Random();
        int fir = mRandom.nextInt(60) * 1000 * mConnectTryCounter;
        int mil = mRandom.nextInt(1200) * 100;
        int sec = mRandom.nextInt(120) * 1000;
        return fir + mil + sec;
    }
    
    /**
     * Starts only from IDLE with no instance. The state is set to DISCONNECTED first, so further
     * calls before onCreate do not request another start. Returns whether a start was requested.
     */
    public static boolean startService(Context context) {
        Log.d(TAG, "startService() " + mServiceState + ", " + mBackgroundService);
        if (mServiceState == SERVICE_STATE_IDLE && null == mBackgroundService) {
            mServiceState = SERVICE_STATE_DISCONNECTED;
            restartService(context);
            return true;
        }
        return false;
    }
    
    private static void restartService(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, BackgroundService.class);
        context.startService(intent);
    }
    
    /**
     * Forcing IDLE lets the static startService pass its check whenever no instance exists.
     */
    public static BackgroundService getService(){
        if (null == mBackgroundService) {
            mServiceState = SERVICE_STATE_IDLE;
            startService(NVideoApp.getContext());
        }
        return mBackgroundService;
    }
    
    /**
     * The receiver is a shared singleton. This service registers it and adds itself as the screen
     * and home-key listener, and unregisterSystemEvent undoes both.
     */
    private void registerSystemEvent() {
        SystemEventReceiver receiver = SystemEventReceiver.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter);
        receiver.addScreenEventListener(this);
        receiver.addHomeKeyListener(this);
    }

    private void unregisterSystemEvent() {
        SystemEventReceiver receiver = SystemEventReceiver.getInstance();
        unregisterReceiver(receiver);
        receiver.removeHomeKeyListener(this);
        receiver.removeScreenEventListener(this);
    }
	
	/**
	 * Uses the running instance through getService() rather than the given context.
	 */
	public static boolean checkNetworkConnected(Context context){
	    return -1 != getService().getConnectedNetwork();
	}
	
    /**
     * Returns the first connected type in the order Wi-Fi, WiMAX, mobile, Ethernet, or -1 when
     * none is connected. Ethernet is checked only from API 13, where the constant exists.
     */
    private int getConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        int[] types = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            types = new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE, 
                    ConnectivityManager.TYPE_ETHERNET};
        } else {
            types = new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE };
        }
        for (int i = 0; i < types.length; i++) {
            if (isNetworkConnected(cm, types[i])) {
                Log.d(TAG, "getConnectedNetwork() net=" + types[i]);
                return types[i];
            }
        }
        Log.d(TAG, "getConnectedNetwork() net=-1");
        return -1;//没有联网
    }
	
	private static boolean isNetworkConnected(ConnectivityManager cmr, int networkType){
		NetworkInfo networkInfo = cmr.getNetworkInfo(networkType);
		return null == networkInfo ? false : networkInfo.isConnected();
	}
	
	// ----------------------------- 移动流量控制 ---------------------------------
    /**
     * 当前是否为移动流量
     */
	private int mNetworkType = -1;
	/**
	 * mNetworkType is set only in onNetworkChanged, so it stays -1 until the first network change
	 * after boot completes.
	 */
	public boolean isMobileNetwork() {
	    return mNetworkType == ConnectivityManager.TYPE_MOBILE;
	}
	
	/**
	 * Only terminal type 0 acts. Enabling data also re-runs the network change handling, and the
	 * dialog flag is cleared either way so the prompt can appear again.
	 */
	public void setMobileDataEnable(boolean enable) {
	    if (ConfigOfApplication.getTerminalType() == 0) {
	        if (enable) {
	            ToolKit.setMobileDataEnable(true);
                getService().onNetworkChanged();
	        }
	        isEnableMobileDataShowing = false;
	    }
	}
	
	public void clearFlags() {
	    isEnableMobileDataShowing = false;
	}
	
	private boolean isEnableMobileDataShowing = false;
	/**
	 * Shows the enable-data dialog at most once until setMobileDataEnable or clearFlags resets the
	 * flag. It requires terminal type 0, a non-mobile current network, a connected state, a ready
	 * SIM and mobile data switched off. This method always returns false.
	 */
	private boolean popupMobileDataEnableDialog() {
	    if (ConfigOfApplication.getTerminalType() == 0
                && mNetworkType != ConnectivityManager.TYPE_MOBILE
                && SERVICE_STATE_CONNECTED == mServiceState && !isEnableMobileDataShowing
                && NVideoApp.getTerminal().isSimCardReady()) {
	        //弹出启用移动流量连接
	        if (!ToolKit.isMobileDataEnable()) {
	            isEnableMobileDataShowing = NVideoApp.getInstance().popupActivityDialog(1, null, null);
	        }
	    }
	    return false;
	}
	
    // --------------------------- 事件监听 ----------------------------
	public void onBootCompleted() {
	    // Terminal setup after boot waits 5 minutes.
	    isBootCompleted = true;
        mHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TERMINAL, TIME_DELAY_FIVE_MINUTE);
	}
	
	/**
	 * Before boot completes, network changes are ignored. When connected and the network is lost,
	 * the state becomes disconnected. When disconnected and the network returns, MESSAGE_CONNECT
	 * is sent after 2 s, and it connects only if the terminal is set up. In the IDLE state nothing
	 * happens.
	 */
	public void onNetworkChanged() {
	    if (isBootCompleted) {// 开机自启动完成，才开始事件处理
	        mConnectTryCounter = 0;
	        int newNetwork = getConnectedNetwork();
	        Log.d(TAG, "onNetworkChanged() mServiceState=" + mServiceState + ", newNetwork=" + newNetwork);
            boolean isNetworkConnected = -1 != newNetwork;
            mNetworkType = newNetwork;
            if (!isNetworkConnected) {
                // 弹出移动流量启用
                popupMobileDataEnableDialog();
            }
            Log.d(TAG, "onNetworkChanged() newNetwork=" + mNetworkType + ", isNetworkConnected=" + isNetworkConnected);
	        switch (mServiceState) {
	        case SERVICE_STATE_CONNECTED:
	            if (!isNetworkConnected) {
	                mNetworkType = -1;
                    onStateChanged(SERVICE_STATE_DISCONNECTED);
	            }
	            break;
	        case SERVICE_STATE_DISCONNECTED:
	            if (isNetworkConnected && canConnectServer()) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, TIME_DELAY_TWO_SECOND);
                }
	            break;
	        }
	    }
	}
	
	/**
	 * Listeners are called only on a real change, which also resets the retry counter. Dead
	 * listeners are pruned on the way.
	 */
	private void onStateChanged(int state) {
	    Log.d(TAG, "onStateChanged() " + mServiceState + ", " + state + ", size=" + mServiceListeners.size());
	    if (mServiceState != state) {
    	    mServiceState = state;
    	    mConnectTryCounter = 0;
            Iterator<Map.Entry<ServiceListener, int[][]>> iter = mServiceListeners.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ServiceListener, int[][]> listeners = iter.next();
                ServiceListener sl = listeners.getKey();
                if (!sl.isAlive()) {
                    sl.releaseDirectly();
                    iter.remove();
                    continue;
                }
                if (sl.isForeground() || sl.canBackgroundRunning()) {
                    sl.onServiceStateChanged(mServiceState);
                }
            }
	    }
	}
	
	/**
	 * At most one toast per message, decided by the first matching row. Example: row {64, 1, 0}
	 * shows the description only when the state is 1. Returns true if any row matched. Exceptions
	 * are caught, and the result found up to that point is returned.
	 */
	private boolean onMessageReceived(int msg, String info, ServerMessage bean) {
	    boolean hasReceiver = false;
        boolean needShow = true;
        try {
            Iterator<Map.Entry<ServiceListener, int[][]>> iter = mServiceListeners.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ServiceListener, int[][]> listeners = iter.next();
                ServiceListener sl = listeners.getKey();
                if (!sl.isAlive()) {
                    sl.releaseDirectly();
                    iter.remove();
                    continue;
                }
                if (!sl.isForeground() && !sl.canBackgroundRunning()) continue;
                int[][] msgs = listeners.getValue();
                if (null == msgs || 0 == msgs.length) continue;
                for (int i = 0; i < msgs.length; i++) {
                    if (msg == msgs[i][0]) {
                        if (needShow) {
                            needShow = false;
                            if ((1 == bean.getState() && 1 == msgs[i][1])
                                    || (bean.getState() == 0 && 1 == msgs[i][2])) {
                                ToastKit.showToast(bean.getDesc());
                            }
                        }
                        sl.onMessageReceived(msg, bean);
                        if (!hasReceiver) {
                            hasReceiver = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasReceiver;
	}
	
	/**
	 * Adding the same instance again does nothing. Another instance with the same simple class
	 * name is released and replaced, so each class keeps one listener. A null table becomes an
	 * empty one, so that listener gets state changes but no messages. The current state is
	 * delivered immediately.
	 */
	public static void addListener(ServiceListener sl) {
	    if (null == sl) return;
	    Log.d(TAG, "addListener() size1=" + mServiceListeners.size());
	    Iterator<Map.Entry<ServiceListener, int[][]>> iter = mServiceListeners.entrySet().iterator();
	    String key = sl.getClass().getSimpleName();
        while (iter.hasNext()) {
            Map.Entry<ServiceListener, int[][]> listeners = iter.next();
            ServiceListener tmp = listeners.getKey();
            if (tmp == sl) {
            	return;
            } else if (key.equals(tmp.getClass().getSimpleName())) {
                tmp.releaseDirectly();
                iter.remove();
            }
        }
	    Log.d(TAG, "addListener() size2=" + mServiceListeners.size());
	    int[][] msgs = sl.getListeningMessages();
	    if (null == msgs) {
	        msgs = new int[0][3];
	    }
	    mServiceListeners.put(sl, msgs);
	    sl.onServiceStateChanged(mServiceState);
	}
	
    /**
     * Removes the entry without calling releaseDirectly.
     */
    public static void removeListener(ServiceListener sl) {
        if (null != mServiceListeners) {
            mServiceListeners.remove(sl);
        }
    }
    
    /**
     * Listeners that can run in the background stay registered; the rest are released.
     */
    public static void clearListeners() {
        Log.d(TAG, "clearListeners() size1=" + mServiceListeners.size());
        Iterator<Map.Entry<ServiceListener, int[][]>> iter = mServiceListeners.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ServiceListener, int[][]> listeners = iter.next();
            ServiceListener sl = listeners.getKey();
            if (!sl.canBackgroundRunning()) {
                sl.releaseDirectly();
                iter.remove();
            }
        }
        Log.d(TAG, "clearListeners() size2=" + mServiceListeners.size());
    }

    /**
     * Repeated calls within 2 s collapse into one clear.
     */
    public static void checkSystemCallMode() {
        getService().mHandler.removeMessages(MESSAGE_CLEAR_SYSTEM_CALL_MODE);
        getService().mHandler.sendEmptyMessageDelayed(MESSAGE_CLEAR_SYSTEM_CALL_MODE, 2 * 1000);
    }
    
    /**
     * Does nothing with no instance or while video is active, and only acts on terminal type 0.
     * During a ringing or off-hook phone call the audio mode is left alone. Otherwise MODE_IN_CALL
     * is reset to normal and the app is told that talking stopped.
     */
    public static void clearSystemCallMode() {
        if (null == mBackgroundService || NVideoApp.getInstance().isVideoActive()) return;
        if (ConfigOfApplication.getTerminalType() == 0) {
            TelephonyManager telephonyManager = (TelephonyManager) mBackgroundService.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephonyManager.getCallState();
            if (TelephonyManager.CALL_STATE_OFFHOOK == callState
                    || TelephonyManager.CALL_STATE_RINGING == callState) return;
            AudioManager audioManager = (AudioManager)mBackgroundService.getSystemService(Context.AUDIO_SERVICE);
            Log.d(TAG, "clearSystemCallMode() getMode()=" + audioManager.getMode());
            if (AudioManager.MODE_IN_CALL == audioManager.getMode()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                NVideoApp.getInstance().talkChanged(false);
            }
        }
    }
    
   

    /**
     * Drops the listeners that cannot run in the background and clears the tab host flag.
     */
    @Override
    public void onHomeKeyPressed() {
        clearFlags();
        FloatingMessageWindow.hide();
        clearListeners();
        AppRunningInfo.setToTabHost(false);
    }

    // --------------------------- 屏幕事件 ------------------------
    @Override
    public void onScreenOn() {
        // The first screen-on enables lock handling. Each event cancels the other's pending
        // message, so if off is followed by on within 300 ms, only the on handling runs.
        if (!hasScreenInited) {
            hasScreenInited = true;
        }
        mHandler.removeMessages(MESSAGE_ON_SCREEN_ON);
        mHandler.removeMessages(MESSAGE_ON_SCREEN_OFF);
        mHandler.sendEmptyMessageDelayed(MESSAGE_ON_SCREEN_ON, TIME_DELAY_SCREEN);
        Log.d(TAG, "onScreenOn()");
    }

    @Override
    public void onScreenOff() {
        mHandler.removeMessages(MESSAGE_ON_SCREEN_ON);
        mHandler.removeMessages(MESSAGE_ON_SCREEN_OFF);
        mHandler.sendEmptyMessageDelayed(MESSAGE_ON_SCREEN_OFF, TIME_DELAY_SCREEN);
        Log.d(TAG, "onScreenOff()");
    }

    @Override
    public void onUserPresent() {
        Log.d(TAG, "onUserPresent()");
    }

    // ------------------------------- 屏幕优化 -------------------------------
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Both locks are null whenever they are not held.
     */
    private PowerManager.WakeLock mWakeLock = null;
    
}
