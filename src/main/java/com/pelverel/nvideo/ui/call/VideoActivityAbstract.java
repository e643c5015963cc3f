/*
 * Runs an AnyChat video call screen for subclasses: initViews reads the call message from the
 * launching intent, binds the SDK callbacks to this activity, builds the room layout and starts
 * the first audio/video open. From then on a single Handler drives the call with delayed messages
 * that poll surface binding, re-open audio and video, check the camera, show the VIP prompt and
 * time out lost connections. SDK room callbacks and dispatcher server messages either post to that
 * Handler or close the screen directly. Subclasses supply the actual device operations and view
 * sizing. finish writes the call record and unregisters receivers, and onDestroy releases the SDK
 * and sets mHandler to null, which is why many paths test it for null.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.bairuitech.anychat.AnyChatRecordEvent;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.HomeKeyEventReceiver;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.R;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfVideo;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.CallRingPlayer;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.kit.FileManager;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频抽象界面
 */

abstract class VideoActivityAbstract extends AbstractStandardActivity implements AnyChatRecordEvent,
        View.OnClickListener, AnyChatBaseEvent {
    private static final String TAG = "VideoActivityAbstract";
    protected static final long WAITING_FOR_SURVEILLANCE = 20 * 1000;
    // 后台广告初始化延迟时间
    protected static final int ADS_INIT_DELAY_TIME = 1000 * 10;

    protected static final int ADJUST_LOCAL_SIZE_DELAY = 500;
    /**
     * 按钮状态：普通
     */
    protected static final int BUTTON_STATE_NORMAL = 0;
    /**
     * 按钮状态：按下
     */
    protected static final int BUTTON_STATE_PRESSED = 1;
    /**
     * 按钮连续点击时间间隔
     */
    protected static final int BUTTON_ENABLE_PERIOD = 4 * 1000;
    /**
     * 检测音视频状态的间隔，毫秒
     */
    protected static final int CHECK_VIDEO_STATUS_DELAY_TIME = 30;
    /**
     * 延迟发送开启音视频的消息时间,毫秒
     */
    protected static final int PROCESS_AV_DELAY_TIME = 1000;
    /**
     * Delay before the back key opens the hang-up confirmation; onKeyDown posts
     * MESSAGE_PROCESS_BACK_KEY with it instead of closing the screen at once.
     */
    private static final int PROCESS_BACK_KEY_DEALY_TIME = 500;
    /**
     * 最大等待时间，如果等待该时间仍未连通，则关闭通话
     */
    private static final int WAITING_FOR_RECONNECT_TIME = 20 * 1000;
    /**
     * 调整远端画面大小
     */
    protected static final int MESSAGE_ADJUST_VIDEO_SIZE_REMOTE = 6;
    /**
     * 调整本地画面大小
     */
    protected static final int MESSAGE_ADJUST_VIDEO_SIZE_LOCAL = 7;
    /**
     * 后台广告初始化
     */
    protected static final int MESSAGE_ADS_INIT = 18;

    public static final int DEFAULT_LOCAL_VIDEO_HEIGHT_PERCENT = 30;
    protected static final int MESSAGE_DISPLAY_AFTER_DOWNLOAD = 8;
    /**
     * Posted by onKeyDown for the back key; processMessage answers it by showing the hang-up
     * confirmation dialog.
     */
    protected static final int MESSAGE_PROCESS_BACK_KEY = 9;
    /**
     * Posted by refreshAV after its debounce delay; the handler polls surface binding, cancels
     * pending stream-check and network-error messages and, unless hung up, re-applies the stored
     * operation and reopens audio and video.
     */
    protected static final int MESSAGE_REFRESH_AV = 10;
    /**
     * 通知选择视频规格
     */
    protected static final int MESSAGE_REQUEST_OF_CHANGE_REMOTE_VIDEO_PARAM = 2;
    /**
     * 被对方选择规格
     */
    protected static final int MESSAGE_REQUEST_OF_CHANGE_VIDEO_PARAM_FROM_REMOTE = 3;
    /**
     * 发起通话之后，如果指定时间仍没有音视频流，则重新开启音视频
     */
    protected static final int MESSAGE_CHECK_VIDEO_STREAM = 22;
    /**
     * 检测摄像头状态
     */
    protected static final int MESSAGE_CHECK_CAMERA_STATE = 14;
    /**
     * Re-posts itself every 60 s while handled; checkCamera runs only for a video call whose local
     * camera is flagged open.
     */
    protected static final int MESSAGE_CHECK_CAMERA = 21;
    /**
     * 检测电视开机情况
     */
    protected static final int MESSAGE_CHECK_TV_POWER_ON = 26;
    /**
     * 检测当前音视频状态
     */
    private static final int MESSAGE_CHECK_VIDEO_STATUS = 23;
    /**
     * processMessage returns true for it without doing anything.
     */
    protected static final int MESSAGE_SURVEILLANCE = 15;
    /**
     * 网络异常
     */
    protected static final int MESSAGE_NETWORK_ERROR = 5;
    /**
     * 刷新远端画面大小
     */
    protected static final int MESSAGE_UPDATE_REMOTE_SCREEN_SIZE = 12;
    /**
     * 结束关闭界面
     */
    protected static final int MESSAGE_FINISH = 13;
    /**
     * Handling it returns mButtonState to BUTTON_STATE_NORMAL.
     */
    protected static final int MESSAGE_ENABLE_BUTTON = 4;
    /**
     * 是否联系人
     */
    protected static final int MESSAGE_IF_CHECK_RALETIVE = 17;
    /**
     * ping 内网ip
     */
    protected static final int MESSAGE_PING_LOACAL_IP = 19;

    /**
     * First posted by initViews after WAITING_FOR_RECONNECT_TIME (20 s); the prompt's doOther
     * callback posts it again 20 s later.
     */
    protected static final int MESSAGE_SHOW_OPEN_VIP = 20;

    /**
     * 等待对方重新连接超时
     */
    private static final int MESSAGE_RECONNECT_TIME_OUT = 24;

    /**
     * 关闭提示
     */
    private static final int MESSAGE_DISMISS_DIALOG = 25;

    /**
     * Prompt currently shown for MESSAGE_SHOW_OPEN_VIP; kept so the next prompt and onDestroy can
     * dismiss it.
     */
    private Dialog openToVipDialog;
    /**
     * 当前按钮状态
     */
    protected int mButtonState = BUTTON_STATE_NORMAL;

    /**
     * 默认视频质量
     */
    protected static int DEFAULT_VIDEO_QUAILYT_INDEX = 1;
    /**
     * 当前视频质量
     */
    protected int mVideoQualityIndex = DEFAULT_VIDEO_QUAILYT_INDEX;

    /**
     * 对方名称
     */
    protected String mRelativeName;

    /**
     * 对方QID，用于通话
     */
    protected String mRelativeQidForCall;

    /**
     * 对方QID，用于切屏
     */
    protected String mRelativeQidForSwitch;

    /**
     * AnyChat SDK 实例
     */
    protected AnyChatCoreSDK mAnyChatSDK;

    /**
     * Quality presets taken from server message 61; mVideoQualityIndex and
     * DEFAULT_VIDEO_QUAILYT_INDEX index into it, so the reply must carry at least two entries for
     * get(1) to succeed.
     */
    protected List<HashMap<String, Object>> mVideoParamSetList;

    protected LinearLayout mLocalLayout;
    protected Button hungupBtn;
    /**
     * Released and set to null in onDestroy when present.
     */
    protected AudioStrategy mAudioStrategy;
    /**
     * 是否有发音频聊天
     */
    boolean isAudioTalk = false;
    /**
     * 是否有同意音频聊天
     */
    boolean isAudioResponse = false;
    protected boolean isSwitchedToAudioByHand = false;
    /**
     * 视频界面开启时是否已开启音频
     */
    protected boolean isAudioOpen = false;
    /**
     * Wrapped from the "video_data" extra; initPrams copies its method and data, and
     * startVideoActivity passes it on to a new launch.
     */
    protected ServerMessage mCallMessage;
    /**
     * 我是否已挂断
     */
    protected boolean hasHunguped = false;
    /**
     * 是否使用前置摄像头
     */
    private boolean isFrontCamera = true;
    /**
     * Method code of the call message: 4 and 90 make finish write a call record detail, 121 makes
     * isVideoSurveillance true, and any value other than 4 or 90 makes initPrams parse the peer
     * ids from the data map.
     */
    protected int mMethod;
    /**
     * Data map of the call message; initPrams reads the peer's string user ids from it.
     */
    protected Map<String, Object> mVideoDataMap;
    /**
     * Peer's user id for audio; parsed in initPrams for methods other than 4 and 90, otherwise
     * left at the int default 0.
     */
    protected int mRelativeIDOfSpeak;
    /**
     * Peer's user id for video, used for remote binding, camera-state queries and outgoing
     * messages; set the same way as mRelativeIDOfSpeak.
     */
    protected int mRelativeIDOfCamera;
    /**
     * 是否正在设置规格
     */
    protected boolean mIsVideoSetting = false;
    /**
     * 是否显示自身画面
     */
    protected boolean mHasShowSelfVideo = true;
    /**
     * True after MESSAGE_REFRESH_AV reopens audio and video, false after closeAV;
     * MESSAGE_NETWORK_ERROR closes the screen only while it is false.
     */
    protected boolean mIsNetworkConnected = false;
    protected boolean isActivityPaused = false;
    /**
     * Makes finish insert the call record detail at most once even when finish runs more than
     * once.
     */
    private boolean hasInsertCallRecordDetail = false;
    /**
     * 是否已经检查更新
     */
    private boolean hasCheckUpdate;
    protected ViewGroup mRoomLayout;
    /**
     * The local surface is stacked on top and feeds the camera helper; the remote surface is
     * handed to SetVideoPos for the peer's video.
     */
    protected SurfaceView mLocalView, mRemoteView;
    /**
     * Static pointer to the running call screen: set in initViews, cleared by finish, releaseCall
     * and the surveillance branch of checkCamera.
     */
    public static VideoActivityAbstract instanceOfVideoActivity;

    public boolean isSpeakerOn = true;
    /**
     * Headset-plug receiver, registered only on phone terminals; finish unregisters it and sets it
     * to null so a second finish skips unregistering.
     */
    private HeadsetReceiver mReceiver = null;
    /**
     * 本地摄像头状态（软件控制，AnyChat）
     */
    protected boolean isLocalCameraOpen = false;
    /**
     * 远端摄像头状态（软件控制，AnyChat）
     */
    protected boolean isRemoteCameraOpen = false;
    /**
     * 是否有远端画面
     */
    protected boolean isRemoteVideoOpened;
    /**
     * With isRemoteVideoOpened, records that a surface was bound through SetVideoPos;
     * CheckVideoStatus keeps polling until both are true.
     */
    private boolean isLocalVideoOpened;
    /**
     * Displays elapsed talk time counted from mTalkingStartTime.
     */
    private Chronometer mChronometer;
    /**
     * From the "is_call_outgoing" extra; when true finish skips the update check.
     */
    boolean isToCall;
    /**
     * elapsedRealtime taken before InitialLayout, so a rebuilt layout restarts the chronometer
     * from the call start rather than from zero.
     */
    private long mTalkingStartTime;
    /**
     * 是否启动录像
     */
    protected boolean startRecordVideo;
    /**
     * "1" makes stopRecordVideo send a stop message; any other value, including null, stops local
     * recording instead.
     */
    protected String record_video_type;
    /**
     * From the "hardware_codec_lib" extra; passed to applyVideoConfigForCodec just before the
     * remote surface is bound.
     */
    private String mHardwareCodecLib;
    /**
     * True once the peer was told our camera failed; checkCamera uses it so failure (state 0) and
     * recovery (state 1) are each sent once per change.
     */
    public boolean hasSendNoCamera;

    /**
     * All timers and SDK-triggered work run through this Handler on the activity's thread;
     * onDestroy sets the field to null, so code that can run afterwards checks it first.
     */
    @SuppressLint("HandlerLeak")
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A false return means no branch claimed msg.what, so Handler's default handling
            // applies.
            if (!processMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onResume() {
        // Debug builds only: shows the display size in pixels on every resume.
        if (ConfigOfApplication.isDebug()) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            ToastKit.showToast4Debug("screen size: " + dm.widthPixels + " * " + dm.heightPixels);
        }
        super.onResume();
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected void initViews() {
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras must carry "video_data"; when no ServerMessage can be wrapped from it the
        // screen finishes before the SDK is touched.
        Bundle bundle = getIntent().getExtras();
        isAudioOpen = getIntent().getBooleanExtra("isAudioOpen", false);
        mCallMessage = ServerMessage.wrap(bundle.get("video_data"));
        if (null == mCallMessage) {
            finish();
        } else {
            // SDK debug logging follows the app's debug flag; the SDK is then bound to this
            // activity so base, record and snapshot callbacks arrive here.
            AnyChatCoreSDK.DEBUG_FLAG = ConfigOfApplication.isDebug();
            mAnyChatSDK = AnyChatCoreSDK.getInstance(this);
            mAnyChatSDK.SetBaseEvent(this);
            mAnyChatSDK.SetRecordSnapShotEvent(this);

            // 重置重力感应，避免关屏
            mAnyChatSDK.mSensorHelper.InitSensor(this);
            /** 获取摄像头信息 */
            AnyChatCoreSDK.mCameraHelper.SetContext(this);
            instanceOfVideoActivity = this;
            // 被叫方的语音响应
            isAudioResponse = bundle.getBoolean("response_call", false);
            // 发起呼叫的语音响应
            isAudioTalk = bundle.getBoolean("audio_call", false);
            // 是否发起通话
            isToCall = bundle.getBoolean("is_call_outgoing", false);

            // relative_qid serves only as the fallback when relative_qid_for_call is absent.
            String mRelativeQid = bundle.getString("relative_qid");
            mRelativeName = bundle.getString("relative_name");
            mRelativeQidForCall = bundle.getString("relative_qid_for_call");
            mRelativeQidForSwitch = bundle.getString("relative_qid_for_switch");
            mHardwareCodecLib = bundle.getString("hardware_codec_lib");
            if (null == mRelativeQidForCall) {
                mRelativeQidForCall = mRelativeQid;
            }
            // The headset receiver is registered only on phone terminals and only if none is
            // registered yet.
            if (ConfigOfApplication.isTerminalPhone()) {
                if (mReceiver == null) {
                    mReceiver = new HeadsetReceiver();
                    this.registerReceiver(mReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
                }
            }
            // Sets mMethod and the peer ids that the delayed refresh started below relies on.
            initPrams();

            mTalkingStartTime = SystemClock.elapsedRealtime();
            InitialLayout();

            // 如果没有数据，重新发指令，以便确保使用上次记录
            if ((mVideoParamSetList == null || mVideoParamSetList.isEmpty())) {
                ServerMessageDispatcher.sendMessage(61, new HashMap<String, Object>());
            }

            // Removing first leaves exactly one pending VIP prompt even if initViews runs again.
            mHandler.removeMessages(MESSAGE_SHOW_OPEN_VIP);
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_OPEN_VIP, WAITING_FOR_RECONNECT_TIME);

            // The first open of audio and video happens PROCESS_AV_DELAY_TIME (1 s) later through
            // MESSAGE_REFRESH_AV.
            refreshAV();
        }
    }

    protected void initPrams() {
        // Marks talking as started; finish, onDestroy and the surveillance camera failure mark it
        // stopped.
        NVideoApp.getInstance().talkChanged(true);
        mMethod = mCallMessage.getMethod();
        mVideoDataMap = mCallMessage.getData();
        switch (mMethod) {
        case 4:// 主动呼叫
        case 90:// 别人呼叫我，我同意了
            AppRunningInfo.getCallRecordDetail().setStartVideoTime(System.currentTimeMillis());
            break;
        default:
            // The values must be numeric strings: a missing key or non-numeric text makes parseInt
            // throw and the screen fails to start.
            mRelativeIDOfCamera = Integer.parseInt((String) mVideoDataMap.get("remote_id_for_video"));
            mRelativeIDOfSpeak = Integer.parseInt((String) mVideoDataMap.get("remote_id_for_audio"));
            break;
        }
    }

    /**
     * 回到主界面
     */
    protected void gotoMainMenu() {
        // Only when the tab host is to be shown again; the menu list is attached as a Serializable
        // only when it has entries.
        if (AppRunningInfo.getToTabHost()) {
            List<HashMap<String, Object>> child = AppRunningInfo.menuInfo;
            Intent intent = new Intent();
            Bundle bundle2 = new Bundle();
            if (child != null && !child.isEmpty()) {
                bundle2.putSerializable("menu_info", (Serializable) child);
            }
            intent.putExtras(bundle2);
            openActivityWithExtras(
                    NVideoApp.getInstance()
                            .getClassByIndex(SystemConstants.CLASS_OF_MENU_MAIN), bundle2);
        }
    }

    /**
     * 启动视频界面
     */
    protected void startVideoActivity() {
        // Relaunches the configured video activity with the same call message and audio flag;
        // FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application context, not an
        // activity.
        Bundle bundle = new Bundle();
        bundle.putSerializable("video_data", mCallMessage);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("isAudioOpen", isAudioOpen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(NVideoApp.getContext(),
                NVideoApp.getInstance().getClassByIndex(SystemConstants.CLASS_OF_VIDEO_ACTIVITY));
        NVideoApp.getContext().startActivity(intent);
    }

    /**
     * 检测音视频状态，防黑屏
     */
    private void CheckVideoStatus() {
        // Polls until both surfaces are bound; user id -1 goes with the local surface in these SDK
        // calls, the peer's camera id with the remote one.
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_CHECK_VIDEO_STATUS);
            // Audio-only calls bind nothing and do not re-post, so the poll stops here.
            if (!isAudioTalk) {
                Log.d(TAG, "CheckVideoStatus() = local=(, state="
                    + mAnyChatSDK.GetCameraState(-1) + ", width="
                    + mAnyChatSDK.GetUserVideoWidth(-1)
                    + "), remote=(" + isRemoteVideoOpened
                    + ", qid=" + mRelativeIDOfCamera + ", state="
                    + mAnyChatSDK.GetCameraState(mRelativeIDOfCamera)
                    + ", width="
                    + mAnyChatSDK.GetUserVideoWidth(mRelativeIDOfCamera) + ")");

                // 远端摄像头已打开或已有画面时，绑定远端画面
                if (!isRemoteVideoOpened && (mAnyChatSDK.GetCameraState(mRelativeIDOfCamera) == 2
                        || mAnyChatSDK.GetUserVideoWidth(mRelativeIDOfCamera) != 0)) {
                    // A surface is bound once the camera state reads 2 or a nonzero width is
                    // reported; the codec setting is applied first so it covers the remote
                    // binding.
                    SurfaceHolder holder = mRemoteView.getHolder();
                    NVideoAnyChatSDK.getInstance().applyVideoConfigForCodec(mHardwareCodecLib);
                    mAnyChatSDK.SetVideoPos(mRelativeIDOfCamera, holder.getSurface(), 0, 0, 0, 0);
                    isRemoteVideoOpened = true;

                    if (ConfigOfApplication.isDebug()) {
                        ToastKit.showToast("remote video=(" + mAnyChatSDK.GetUserVideoWidth(mRelativeIDOfCamera)
                                + ", " + mAnyChatSDK.GetUserVideoHeight(mRelativeIDOfCamera) + ")");
                    }
                }

                // Same test for the local user; each surface is bound at most once, guarded by its
                // opened flag.
                if (!isLocalVideoOpened &&
                        (mAnyChatSDK.GetCameraState(-1) == 2
                                || mAnyChatSDK.GetUserVideoWidth(-1) != 0)) {
                    SurfaceHolder holder = mLocalView.getHolder();
                    mAnyChatSDK.SetVideoPos(-1, holder.getSurface(), 0, 0, 0, 0);
                    isLocalVideoOpened = true;

                    if (ConfigOfApplication.isDebug()) {
                        ToastKit.showToast("local video=(" + mAnyChatSDK.GetUserVideoWidth(-1) + ", "
                                + mAnyChatSDK.GetUserVideoHeight(-1) + ")");
                    }
                }

                // Re-posts every CHECK_VIDEO_STATUS_DELAY_TIME (30 ms) until both are bound; if
                // the peer's video first shows 2 s after start, about 66 polls run before the
                // remote surface is bound.
                if (!isRemoteVideoOpened || !isLocalVideoOpened) {
                    mHandler.removeMessages(MESSAGE_CHECK_VIDEO_STATUS);
                    mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_VIDEO_STATUS, CHECK_VIDEO_STATUS_DELAY_TIME);
                } 
            }
        }
    }

    /**
     * Central dispatcher for mHandler; returns true when a branch handled msg.what, false for
     * unknown codes.
     */
    protected boolean processMessage(Message msg) {
        Log.d(TAG, "processMessage() " + msg.what);
        switch (msg.what) {
        case MESSAGE_ADJUST_VIDEO_SIZE_REMOTE:
            adjustVideoSizeRemote();
            break;
        case MESSAGE_ADJUST_VIDEO_SIZE_LOCAL:
            // Local resizing is skipped once hung up or after onDestroy has cleared the Handler.
            if (!hasHunguped && null != mHandler) {
                adjustVideoSizeLocal();
            }
            break;
        case MESSAGE_REQUEST_OF_CHANGE_REMOTE_VIDEO_PARAM:
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("remote_id_for_video", String.valueOf(mRelativeIDOfCamera));
            // msg.obj must be an Integer index into mVideoParamSetList; it becomes the current
            // quality and that preset's video_quality_id goes out with server message 76.
            mVideoQualityIndex = (Integer) msg.obj;
            param.put("video_quality_id", String.valueOf(mVideoParamSetList.get(mVideoQualityIndex).get("video_quality_id")));
            ServerMessageDispatcher.sendMessage(76, param);
            break;
        case MESSAGE_REQUEST_OF_CHANGE_VIDEO_PARAM_FROM_REMOTE:
            // 修改视频规格
            changeVideoQuality((HashMap<String, Object>) msg.obj);
            // Resizes the local view 3 s after the new preset is applied, replacing any resize
            // already pending.
            mHandler.removeMessages(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL);
            mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, 3000);
            break;
        case MESSAGE_ENABLE_BUTTON:
            mButtonState = BUTTON_STATE_NORMAL;
            break;
        case MESSAGE_FINISH:
            finish();
            break;
        case MESSAGE_PROCESS_BACK_KEY:
            this.hangupForConfirm();
            break;
        case MESSAGE_REFRESH_AV:
            CheckVideoStatus();
            if (null != mHandler) {
                // A fresh refresh cancels the older stream check and network-error timer;
                // doOperation below schedules a new stream check.
                mHandler.removeMessages(MESSAGE_CHECK_VIDEO_STREAM);
                mHandler.removeMessages(MESSAGE_NETWORK_ERROR);
            }
            // After hang-up or without an SDK nothing is reopened; otherwise the stored operation
            // from AppRunningInfo is applied again.
            if (!hasHunguped && mAnyChatSDK != null) {
                mIsNetworkConnected = true;
                doOperation(AppRunningInfo.videoAction);
                openVideo();
                openAudio();
            }
            break;
        case MESSAGE_UPDATE_REMOTE_SCREEN_SIZE:
            adjustVideoSizeRemote();
            if (null != mHandler) {
                // Repeats every second; the loop ends at the first tick after onDestroy sets
                // mHandler to null.
                mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_REMOTE_SCREEN_SIZE, 1000);
            }
            break;
        case MESSAGE_SURVEILLANCE:
            break;
        case MESSAGE_IF_CHECK_RALETIVE:
            // A peer to be ignored according to the "flags" extra just closes the screen;
            // otherwise the call is marked hung up, other dialogs close, and the add-contact
            // dialog opens with MESSAGE_FINISH both as its result message and as a 20 s fallback
            // close.
            if (AddToRelativeBook.ignoreRelative(mRelativeQidForCall, getIntent().getExtras().getInt("flags"))) {
                finish();
                break;
            }
            hasHunguped = true;
            dismissDialogs();
            mHandler.removeMessages(MESSAGE_FINISH);
            mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH, 20 * 1000);
            dialog = AddToRelativeBook.showAddRelativeDialog(this, mRelativeQidForCall, mRelativeName, mHandler,
                    MESSAGE_FINISH);
            break;
        case MESSAGE_SHOW_OPEN_VIP:
            // An earlier prompt is dismissed so only one VIP dialog is open.
            if (null != openToVipDialog) {
                openToVipDialog.dismiss();
            }
            openToVipDialog = UiKit.showOpenVip(this, ResourceManager.getString("vip_to_open"), null,
                    new DialogCallBack() {
                        @Override
                        public void doOther() {
                            // doOther re-arms the prompt 20 s later, so it keeps coming back while
                            // the call lasts.
                            VideoActivityAbstract.this.mHandler.removeMessages(MESSAGE_SHOW_OPEN_VIP);
                            VideoActivityAbstract.this.mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_OPEN_VIP,
                                    20 * 1000);
                        }
                    });
            break;
        case MESSAGE_CHECK_VIDEO_STREAM:
            if (null != mHandler) {
                // A pending refresh is dropped so the check decides whether another one is needed.
                mHandler.removeMessages(MESSAGE_REFRESH_AV);
            }
            // msg.obj is the pair built in doOperation: camera user id first, speaking user id
            // second.
            int[] ids = (int[]) msg.obj;
            if (isRemoteCameraOpen) {
                int videoBitrate = mAnyChatSDK.QueryUserStateInt(ids[0], 9);
                int audioBitrate = mAnyChatSDK.QueryUserStateInt(ids[1], 10);
                // Only while the remote camera is flagged open: when both queried values are 0 or
                // below, refreshAV schedules a full reopen 1 s later.
                if (audioBitrate <= 0 && videoBitrate <= 0) {
                    refreshAV();
                }
            }
            break;
        case MESSAGE_CHECK_CAMERA:
            if (null != mHandler) {
                // Re-armed before the test, so the check keeps running every 60 s even when
                // skipped for audio calls or a closed camera.
                mHandler.removeMessages(MESSAGE_CHECK_CAMERA);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_CAMERA, 60 * 1000);
                if (isAudioTalk || !isLocalCameraOpen) {
                    break;
                }
                checkCamera();
            }
            break;
        case MESSAGE_NETWORK_ERROR:
            // Posted by closeAV 20 s after the link drops; closes the screen only if no refresh
            // reconnected meanwhile and the user has not hung up.
            if (!mIsNetworkConnected && !hasHunguped) {
                finish();
            }
            break;
        case MESSAGE_CHECK_VIDEO_STATUS:
            CheckVideoStatus();
            break;
        case MESSAGE_RECONNECT_TIME_OUT:
            // The wait for the peer to return ran out: the screen closes and any recording is
            // stopped.
            finish();
            stopRecordVideo();
            break;
        case MESSAGE_DISMISS_DIALOG:
            // The timer carries the dialog it was set for. A newer dialog that replaced dialog is
            // left open.
            if (dialog == msg.obj && dialog.isShowing()) {
                dialog.dismiss();
            }
            break;
        default:
            return false;
        }
        return true;
    }

    protected void InitialLayout() {
        // Inflates the room layout and rewires every view; the old chronometer is stopped first so
        // only one keeps running when this is called again.
        setContentView(ResourceManager.getLayout("os_chat_room_video_activity"));

        // 开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (null != mChronometer) {
            mChronometer.stop();
        }
        mChronometer = (Chronometer) findViewById(ResourceManager.getId("chronometer"));

        // Counting from the saved start time keeps the shown duration continuous across layout
        // rebuilds.
        mChronometer.setBase(mTalkingStartTime);
        mChronometer.setFormat("%s"); // 设置输出格式
        mChronometer.start();

        hungupBtn = (Button) findViewById(ResourceManager.getId("hungupBtn"));
        hungupBtn.setOnClickListener(this);
        mRoomLayout = (ViewGroup) findViewById(ResourceManager.getId("video_room_layout"));
        mLocalLayout = (LinearLayout) findViewById(ResourceManager.getId("local_layout"));
        mLocalView = (SurfaceView) findViewById(ResourceManager.getId("surface_local"));
        // The local surface uses a hardware layer, matching the hardware-accelerated window flag
        // set above.
        mLocalView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mRemoteView = (SurfaceView) findViewById(ResourceManager.getId("surface_remote"));
        // 将本地摄像头的画面设置成在最上面
        // 将本地摄像头的画面设置成视频源
        mLocalView.setZOrderOnTop(true);
        // The camera helper receives the local surface's create, change and destroy callbacks.
        mLocalView.getHolder().addCallback(AnyChatCoreSDK.mCameraHelper);
        SurfaceHolder remoteHolder = mRemoteView.getHolder();
        remoteHolder.setKeepScreenOn(true);
        // Picks the default camera rather than switching.
        selectCamera(false);
    }

    protected void selectCamera(boolean isSwitch) {
        // With one camera or none nothing happens; switching stores the opposite of the camera in
        // use, so a helper reporting front sets isFrontCamera false before SwitchCamera.
        if (AnyChatCoreSDK.mCameraHelper.GetCameraNumber() > 1) {
            if (isSwitch) {
                isFrontCamera = AnyChatCoreSDK.mCameraHelper.isUsingFrontCamera();
                isFrontCamera = isFrontCamera ? false : true;
                AnyChatCoreSDK.mCameraHelper.SwitchCamera();
            } else {

                // 默认打开前置摄像头,前置摄像头的索引号(双摄像头的情况下)
                int frontCamera = isFrontCamera ? 1 : 0;
                // Capture index 1 when isFrontCamera is true, 0 otherwise.
                AnyChatCoreSDK.mCameraHelper.SelectVideoCapture(frontCamera);
            }
        }
    }

    /**
     * 在连接到聊天室，发起通话之后判断摄像头的状态。
     * <br>如果没有开启，则创建悬浮框或提示无法开启摄像头，并通知对方<br>
     * 如果正常开启，停止检测，通知对方，删除提示窗口
     */
    protected void checkCamera() {
        // A camera that opened stops the repeating check; if a failure had been sent, the dialog
        // closes and recovery (state 1) is sent.
        if (AnyChatCoreSDK.mCameraHelper.hasCameraOpened()) {
            if (null != mHandler) {
                mHandler.removeMessages(MESSAGE_CHECK_CAMERA);
            }
            if (hasSendNoCamera) {
                hasSendNoCamera = false;
                super.dismissDialogs();
                sendMessageOfNoCamera(1);
            }
        } else {
            // In surveillance mode a failure only shows a floating message, detaches the static
            // instance and marks talking stopped; the screen is not closed here.
            if (isVideoSurveillance()) {
                instanceOfVideoActivity = null;
                NVideoApp.getInstance().talkChanged(false);
                UiKit.createFloatViewAtBottom(null, getString(ResourceManager.getString("camera_open_failed")), Gravity.BOTTOM
                        | Gravity.LEFT, null);
            } else {
                // Only the first failure is reported, so the 60 s checks do not resend the message
                // or reopen the dialog.
                if (!hasSendNoCamera) {
                    hasSendNoCamera = true;
                    sendMessageOfNoCamera(0);
                    showDialogOfNoCamera(ResourceManager.getString("camera_open_failed"));
                }
            }
        }
    }

    /**
     * 发送消息。<br>
     * 告知对方用户摄像头状态有变
     * 
     * @param state
     */
    private void sendMessageOfNoCamera(int state) {
        // State 0 reports failure and 1 recovery, sent as server message 151 with the peer's
        // camera id; the case 151 branch of onServerMessage shows or clears a dialog from the same
        // state field.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("remote_id_for_video", "" + mRelativeIDOfCamera);
        data.put("state", String.valueOf(state));
        ServerMessageDispatcher.sendMessage(151, data);
    }

    /**
     * 显示提示框
     * 
     * @param info
     */
    public void showDialogOfNoCamera(int info) {
        // Closes other dialogs so this one becomes the shared dialog.
        super.dismissDialogs();
        dialog = new CustomDialog.Builder(this).setTitle(ResourceManager.getString("tip"))
                .setMessage(info).show();
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_DISMISS_DIALOG);
            // The dialog itself travels in msg.obj, so after BUTTON_ENABLE_PERIOD (4 s) only this
            // dialog is closed, never a newer one.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DISMISS_DIALOG, dialog),
                    BUTTON_ENABLE_PERIOD);
        }
    
    }

    /**
     * Called on each refresh after openVideo; empty here, so subclasses override it to open audio.
     */
    protected void openAudio() {

    }

    protected void openVideo() {
        // 延迟检测摄像头
        if (!isAudioTalk && isLocalCameraOpen && mHandler != null) {
            mHandler.removeMessages(MESSAGE_CHECK_CAMERA);
            mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_CAMERA, 4000);
        }
    }

    /**
     * 开启、刷新音视频
     */
    protected void refreshAV() {
        // 延时操作，防止第一次进入界面时频繁的改变视频和音频状态
        if (mHandler != null) {
            // Removing first collapses bursts: three calls within 1 s leave one refresh, firing 1
            // s after the last call.
            mHandler.removeMessages(MESSAGE_REFRESH_AV);
            mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_AV, PROCESS_AV_DELAY_TIME);
        }
    }

    /**
     * 关闭音视频
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Devices listed in the stored operation are switched off after the base pause.
        closeVideoAndAudioOperation(AppRunningInfo.videoAction);
    }

    /**
     * 绑定远端摄像机
     * 
     * @param mRelativeIDOfCamera
     */
    public void bindRemoteView(int mRelativeIDOfCamera) {
        // Clears the background so the surface is not covered, binds through mVideoHelper only
        // when SDK option 83 reads 5, and resizes the remote view in every case.
        if (mRemoteView != null) {
            if (mRemoteView != null) {
                mRemoteView.setBackgroundResource(0);
            }
            // 设置显示远程分辨率
            int mIndex = -1;
            if (AnyChatCoreSDK.GetSDKOptionInt(83) == 5) {
                mIndex = mAnyChatSDK.mVideoHelper.bindVideo(mRemoteView.getHolder());
                mAnyChatSDK.mVideoHelper.SetVideoUser(mIndex, mRelativeIDOfCamera);
            }
            // 调节远程画面为适当大小
            adjustVideoSizeRemote();
        }
    }

    /**
     * 显示或隐藏本地画面
     * 
     * @param isClose
     */
    public void refreshLocalView(boolean isClose) {
        // Container and surface are hidden or shown together.
        if (isClose) {
            mLocalLayout.setVisibility(View.GONE);
            mLocalView.setVisibility(View.GONE);
        } else {
            mLocalLayout.setVisibility(View.VISIBLE);
            mLocalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 执行音视频操作，并在延迟后检测音视频流
     * 
     * @param data
     */
    @SuppressWarnings("unchecked")
    private void doOperation(Map<String, Object> data) {
        // The subclass applies the operation first; the stream check then replaces any pending one
        // and fires 1 s later with the ids in place at this moment.
        doVideoAndAudioOperation(data);
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_CHECK_VIDEO_STREAM);
        }
        int[] ids = { mRelativeIDOfCamera, mRelativeIDOfSpeak };
        Message msg = Message.obtain();
        msg.obj = ids;
        msg.what = MESSAGE_CHECK_VIDEO_STREAM;
        if (mHandler != null) {
            // 最晚启动检测时间
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * 录像完成回调
     */
    @Override
    public void OnAnyChatRecordEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwElapse, int dwFlags, int dwParam,
            String lpUserStr) {
        // Shows where the SDK saved the finished recording.
        String msg = getString(R.string.record_saved_as, lpFileName);
        ToastKit.showToastLongTime(msg);
    }

    @Override
    public void OnAnyChatSnapShotEvent(int dwUserId, int dwErrorCode, String lpFileName, int dwFlags, int dwParam, String lpUserStr) {
        // Shows where the SDK saved the snapshot.
        String msg = getString(R.string.snapshot_saved_as, lpFileName);
        ToastKit.showToastLongTime(msg);
    }

    /**
     * 通知对方 己方 开始录像
     */
    protected void startRecordVideoOfSendMsg() {
        // 录像
        Map<String, Object> data2 = new HashMap<String, Object>();
        // Sent as server message 113 with the server number, the recording type and the dwFlags
        // string as the mix type.
        data2.put("server_no", AppRunningInfo.getServerNo());
        data2.put("transcribe_video_type", record_video_type);
        data2.put("server_mix_video_type", dwFlags);
        data2.put("remote_id_for_video", mRelativeIDOfSpeak + "");
        ServerMessageDispatcher.sendMessage(113, data2);
    }

    /**
     * 通知对方 己方 停止录像
     * 
     * @param duration
     *        录像时间
     * @param filesize
     *        文件大小
     * @param filename
     *        文件名称
     */
    protected void stopRecordVideoOfSendMsg(String duration, String filesize, String filename) {
        // Null arguments are left out rather than sent; the other fields match the start message
        // and go out as server message 114.
        Map<String, Object> map = new HashMap<String, Object>();
        if (duration != null) {
            map.put("video_record_duration", duration);
        }
        if (filesize != null) {
            map.put("video_record_filesize", filesize);
        }
        if (filename != null) {
            map.put("video_record_name", filename);
        }
        map.put("server_no", AppRunningInfo.getServerNo());
        map.put("transcribe_video_type", record_video_type);
        map.put("server_mix_video_type", dwFlags);
        map.put("remote_id_for_video", mRelativeIDOfSpeak + "");
        ServerMessageDispatcher.sendMessage(114, map);
    }

    /**
     * 设置截图保存地点，并进行截图。<BR>
     * 截图保存至公共图片目录中。
     * 
     * @return 0 表示调用成功，其他，表示调用失败
     */
    protected int snapshot() {
        // 设置截图地址
        AnyChatCoreSDK.SetSDKOptionString(
                13,
                Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES)
                        .getAbsolutePath());

        // The SDK's snapshot directory (option 13) is set to the public Pictures folder
        // beforehand; the SDK's return code is passed back unchanged.
        return mAnyChatSDK.SnapShot(mRelativeIDOfSpeak, 0, RECORD_INT);
    }
    protected int RECORD_INT = 0;
    protected String RECORD_S = "NVideo_Record";
    /**
     * Makes stopRecordVideo act at most once per screen.
     */
    protected boolean hasStopRecordVideo = false;
    /**
     * SDK option id used by showOverlayTimestamp.
     */
    private int BRAC_SO_LOCALVIDEO_OVERLAYTIMESTAMP = 105;
    /**
     * Values passed as bStartRecord to recordVideoOfLocal; stopRecordVideo uses STOP_RECORD.
     */
    protected int START_RECORD = 1;
    protected int STOP_RECORD = 0;
    /** dwFlags 录像标识 */
    protected String dwFlags = "0";
    /**
     * recordVideoOfLocal passes dwFlags_all when the trimmed dwFlags equals "0" and dwFlags_single
     * otherwise.
     */
    protected int dwFlags_all = 51;
    protected int dwFlags_single = 3;

    /**
     * 本地录像:录像自己
     * 
     * @param bStartRecord
     * @return
     */
    protected int recordVideoOfLocal(int bStartRecord) {
        // Option 140 is set to 0 and option 12 to the record path when it is non-empty, then
        // recording starts or stops for the speaking id; dwFlags " 0 " trims to "0" and gives 51,
        // while "1" gives 3.
        AnyChatCoreSDK.SetSDKOptionInt(140, 0);
        // 设置存储路径
        String path = FileManager.getPathOfRecord().toString();
        if ((path != null) && (!"".equals(path))) {
            AnyChatCoreSDK.SetSDKOptionString(12, path);
        }
        int result = mAnyChatSDK.StreamRecordCtrlEx(mRelativeIDOfSpeak, bStartRecord, "0".equals(dwFlags.trim()) ? this.dwFlags_all
                : this.dwFlags_single, RECORD_INT, RECORD_S);
        Log.i(TAG, "result==" + result);
        return result;
    }

    /**
     * 停止视频录像。<br>
     * 服务器录像时向服务器发送停止指令，否则停止本地录像
     */
    protected void stopRecordVideo() {
        Log.i(TAG, "stopRecordVideo()==startRecordVideo-==" + startRecordVideo + "===record_video_type==" + record_video_type);
        // Acts only when recording was started and not yet stopped; the flag is set before
        // stopping, so the several hang-up paths stop it once.
        if (startRecordVideo && !hasStopRecordVideo) {
            hasStopRecordVideo = true;
            // "1" sends a stop message; any other type stops the local stream record.
            if ("1".equals(record_video_type)) {
                stopRecordVideoOfSendMsg("2", "3", "4");
            } else {
                recordVideoOfLocal(STOP_RECORD);
            }
        }
    }

    /**
     * 置录制的视频中是否显示时间。
     * 
     * @param show
     *        打开时间显示开关标志, 为0时不显示时间
     */
    protected void showOverlayTimestamp(int show) {
        // 0 turns the timestamp off; other values are passed to the SDK unchanged.
        AnyChatCoreSDK.SetSDKOptionInt(BRAC_SO_LOCALVIDEO_OVERLAYTIMESTAMP, show);
    }

    /**
     * 确认是否挂断本次电话
     */
    protected void hangupForConfirm() {
        // Other dialogs close first; both buttons share one listener that decides by which button
        // was pressed.
        super.dismissDialogs();
        dialog = new CustomDialog.Builder(this).setTitle(ResourceManager.getString("tip"))
                .setContentView(ResourceManager.getLayout("os_list_dialog"))
                .setMessage(ResourceManager.getString("confirm_to_hangup"))
                .setPositiveButton(ResourceManager.getString("ok"), mConfirmToAddRelativeListener)
                .setNegativeButton(ResourceManager.getString("cancel"), mConfirmToAddRelativeListener).show();

    }

    private DialogInterface.OnClickListener mConfirmToAddRelativeListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // -1 is DialogInterface.BUTTON_POSITIVE; cancel only dismisses. The peer is told
            // before hangupWithCheckRelative because finish sets hasHunguped, after which
            // transBufferInfoOfHangup sends nothing.
            if (-1 == which) {
                // 关闭对方的音视频
                transBufferInfoOfHangup();
                hangupWithCheckRelative();
                stopRecordVideo();
            }
        }

    };

    protected void hangupWithCheckRelative() {
        // Surveillance just closes; otherwise the screen closes first and the add-contact screen
        // opens for the peer while more than one activity is counted.
        if (isVideoSurveillance()) {
            finish();
        } else {
            // 先关闭自己
            finish();
            int activityCount = NVideoApp.getInstance().getActivityCount();
            Log.d(TAG, "before relative, activityCount is:" + activityCount);
            if (activityCount > 1) {
                Bundle bundle = new Bundle();
                bundle.putString("relative_qid", mRelativeQidForCall);
                bundle.putString("relative_name", mRelativeName);
                openActivityWithExtras(AddToRelativeBookActivity.class, bundle);
            }
        }
    }

    /**
     * 本地挂断，则向对方发送关闭指令
     */
    public void transBufferInfoOfHangup() {
        // Sends the hang-up buffer only while the call is not yet marked hung up.
        if (!hasHunguped) {
            NVideoAnyChatSDK.getInstance().sendTransBufferOfHangUp();
        }
    }

    /**
     * 对方挂断：关闭对方音视频，网络连接失败，等等
     */
    protected void closeAV() {
        Log.i(TAG, " closeAV()====");
        // Unless already hung up, the network-error timer starts (20 s); the flag drops so that
        // timer can close the screen, and camera and speech are stopped for the peer ids and for
        // -1.
        if (null != mHandler && mAnyChatSDK != null) {
            if (!hasHunguped) {
                mHandler.sendEmptyMessageDelayed(MESSAGE_NETWORK_ERROR, WAITING_FOR_RECONNECT_TIME);
            }
            mIsNetworkConnected = false;
            mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 0);
            mAnyChatSDK.UserSpeakControl(mRelativeIDOfSpeak, 0);
            mAnyChatSDK.UserCameraControl(-1, 0);
            mAnyChatSDK.UserSpeakControl(-1, 0);
        }
    }

    /**
     * 接收指令,关闭或者打开对方设备
     * 
     * @param mData
     */
    protected abstract void doVideoAndAudioOperation(Map<String, Object> mData);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and hang-up confirmation comes after
        // PROCESS_BACK_KEY_DEALY_TIME (500 ms); other keys go to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_PROCESS_BACK_KEY, PROCESS_BACK_KEY_DEALY_TIME);
            return true;
        }
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Run on MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, which is posted 3 s after a quality change from the
     * remote side.
     */
    protected abstract void adjustVideoSizeLocal();

    /**
     * Run from bindRemoteView, on MESSAGE_ADJUST_VIDEO_SIZE_REMOTE and every second while
     * MESSAGE_UPDATE_REMOTE_SCREEN_SIZE repeats.
     */
    protected abstract void adjustVideoSizeRemote();

    /**
     * 修改视频规格
     * 
     * @param index
     *        数组下标
     */
    protected void changeVideoQuality(int index) {
        // index must be valid for mVideoParamSetList.
        changeVideoQuality(mVideoParamSetList.get(index));
    }

    protected void changeVideoQuality(HashMap<String, Object> entity) {
        // The flag is raised only for the duration of applyNewVideoConfig, so it only turns away a
        // nested call made while that call runs.
        if (!mIsVideoSetting) {
            mIsVideoSetting = true;
            NVideoAnyChatSDK.getInstance();
            NVideoAnyChatSDK.applyNewVideoConfig(entity);
            mIsVideoSetting = false;
        }
    }

    /**
     * The home key does nothing on the call screen.
     */
    @Override
    public void onHomeKeyPressed() {
    }

    /**
     * 添加一个图标
     */
    public void showNotification() {
        // Adds a talking notification that reopens the video activity class, but not while the
        // screen is finishing.
        if (!isFinishing()) {
            Resources res = getResources();
            UiKit.addNotification(
                    NVideoApp.getInstance()
                            .getClassByIndex(SystemConstants.CLASS_OF_VIDEO_ACTIVITY),
                    res.getString(ResourceManager.getString("app_name")),
                    res.getString(ResourceManager.getString("talking")), null);
        }
    }

    /*--异常处理--*/
    @Override
    public void OnAnyChatConnectMessage(boolean bSuccess) {

    }

    /**
     * Login results need no action on the call screen.
     */
    @Override
    public void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode) {

    }

    /**
     * Room-entry results need no action on the call screen.
     */
    @Override
    public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {

    }

    /**
     * 异常处理。
     * 
     * <br>在线用户只剩自己时，按连接关闭处理，否则刷新音视频
     */
    @Override
    public void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId) {
        // 每次进入房间、用户退出房间、在线用户更新都会调用当前方法
        if (null != mHandler) {
            // Any user-list update cancels a pending reconnect timeout; a count of 1 is handled as
            // a closed link, which re-arms it for 20 s, and any other count refreshes audio and
            // video.
            mHandler.removeMessages(MESSAGE_RECONNECT_TIME_OUT);
        }
        Log.d(TAG, "OnAnyChatOnlineUserMessage() dwUserNum=" + dwUserNum);
        if (1 == dwUserNum) {
            OnAnyChatLinkCloseMessage(0);
        } else {
            refreshAV();
        }

    }

    @Override
    public void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter) {
        // Any entry refreshes; a leave arms the 20 s reconnect timeout only for the id in
        // ACCOUNT_RELATIVE_ID, parsed as an int, and only if none is pending. The next online-user
        // update cancels it.
        if (bEnter) {
            refreshAV();
        } else {
            if (null != AppRunningInfo.ACCOUNT_RELATIVE_ID && !"".equals(AppRunningInfo.ACCOUNT_RELATIVE_ID)
                    && dwUserId == Integer.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
                if (null != mHandler && !mHandler.hasMessages(MESSAGE_RECONNECT_TIME_OUT)) {
                    mHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_TIME_OUT, WAITING_FOR_RECONNECT_TIME);
                }
            }
        }
    }

    @Override
    public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
        // Devices in the stored operation are switched off; the reconnect timeout is armed once,
        // so repeated closes do not push it back.
        closeVideoAndAudioOperation(AppRunningInfo.videoAction);
        if (null != mHandler && !mHandler.hasMessages(MESSAGE_RECONNECT_TIME_OUT)) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_RECONNECT_TIME_OUT, WAITING_FOR_RECONNECT_TIME);
        }
    }

    /**
     * 是否是监控
     * 
     * @return
     */
    public boolean isVideoSurveillance() {
        // Method code 121 marks a surveillance session.
        return mMethod == 121;
    }

    @Override
    public void onServerMessage(int msg, ServerMessage serverMessage) {
        switch (msg) {
        // Server message 6 closes the screen; 14 hangs up with the contact check and stops
        // recording.
        case 6:
            finish();
            break;
        case 14:
            hangupWithCheckRelative();
            stopRecordVideo();
            break;
        case 61:
            // The reply replaces the preset list and entry 1 is saved as the video config; a
            // ClassCastException or IndexOutOfBoundsException follows if the list is absent or
            // shorter.
            mVideoParamSetList = (List<HashMap<String, Object>>) serverMessage.getData().get("list_of_video_param_set");
            HashMap<String, Object> defaultEntity = mVideoParamSetList.get(DEFAULT_VIDEO_QUAILYT_INDEX);
            ConfigOfVideo.save(NVideoApp.getContext(), defaultEntity);
            if (!hasChangedVideoParam) {
                int defaultWidth = Integer.valueOf(defaultEntity.get("screen_width").toString());
                int defaultHeight = Integer.valueOf(defaultEntity.get("screen_height").toString());
                int defaultVideoBitrate = Integer.valueOf(defaultEntity.get("bit_rate").toString());
                int defaultVideoQuality = Integer.valueOf(defaultEntity.get("video_quality").toString());
                // The frame rate goes through getFrameRate before it is compared with SDK option
                // 33.
                int defaultFrameRate = NVideoAnyChatSDK.getFrameRate(Integer.valueOf(defaultEntity
                        .get("frame_rate").toString()));
                int defaultVideoPreset = Integer.valueOf(defaultEntity.get("video_preset").toString());
                int currWidth = AnyChatCoreSDK.GetSDKOptionInt(38);
                int currHeight = AnyChatCoreSDK.GetSDKOptionInt(39);
                int currVideoBitrate = AnyChatCoreSDK.GetSDKOptionInt(30);
                int currVideoQuality = AnyChatCoreSDK.GetSDKOptionInt(31);
                int currFrameRate = AnyChatCoreSDK.GetSDKOptionInt(33);
                int currVideoPreset = AnyChatCoreSDK.GetSDKOptionInt(34);
                // Set before comparing, so only the first reply can trigger a change; a quality
                // change is posted if any of the six values differs, for example a default width
                // unequal to option 38.
                hasChangedVideoParam = true;
                if (defaultWidth != currWidth || defaultHeight != currHeight || defaultVideoBitrate != currVideoBitrate
                        || defaultVideoQuality != currVideoQuality || defaultFrameRate != currFrameRate
                        || defaultVideoPreset != currVideoPreset) {
                    mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REQUEST_OF_CHANGE_VIDEO_PARAM_FROM_REMOTE, defaultEntity));
                }
            }
            break;
        case 77:
            // 被对方呼叫，设置同样的视频规格
            Map<String, Object> data = serverMessage.getData();
            // A non-empty map from the calling side sets the same spec and blocks a later 61 reply
            // from overriding it.
            if (null != data && !data.isEmpty()) {
                hasChangedVideoParam = true;
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REQUEST_OF_CHANGE_VIDEO_PARAM_FROM_REMOTE, data));
            }
            break;
        
        case 151:
            // State 0 opens the peer-camera dialog; a later nonzero state closes dialogs only if
            // that dialog was shown, then falls through to apply the data like 155.
            if (serverMessage.getState() == 0) {
                hasShowDialogNoCamera = true;
                this.showDialogOfNoCamera(ResourceManager.getString("camera_open_failed_relative"));
            } else if (hasShowDialogNoCamera) {
                hasShowDialogNoCamera = false;
                super.dismissDialogs();
            }
            // fall through: 同样执行音视频操作
        case 155:
            // A non-empty map replaces the stored operation, which refreshes, onPause and link
            // closes reuse, and is applied at once.
            data = serverMessage.getData();
            if (null != data && !data.isEmpty()) {
            AppRunningInfo.videoAction = data;
            doOperation(AppRunningInfo.videoAction);
            }
            break;
        default:
            break;
        }

    }

    @Override
    public int[][] getMethodCodes() {
        // Codes registered with the dispatcher, each row holding a code and two 0/1 values; codes
        // without a case in onServerMessage reach its default branch.
        final int[][] ALL_MESSAGES = {
                { 61, 0, 0 },
                { 14, 1, 1 },
                { 28, 0, 0 },
                { 12, 1, 1 },
                { 5, 0, 0 },
                { 7, 1, 1 },
                { 77, 0, 0 },
                { 15, 0, 1 },
                { 113, 0, 1 },
                { 114, 0, 1 },
                { 115, 0, 0 },
                { 138, 0, 0 },
                { 151, 0, 0 },
                { 6, 1, 1 },
                { 123, 1, 1 },
                { 124, 1, 1 },
                { 155, 0, 0 },};
        return ALL_MESSAGES;
    }

    // 对方摄像头无法开启的提示是否已显示
    public boolean hasShowDialogNoCamera;

    public static void releaseCall() {
        // Static way to stop the current call screen from elsewhere; clearing the reference makes
        // a second call do nothing.
        if (null != instanceOfVideoActivity) {
            instanceOfVideoActivity.stop();
            instanceOfVideoActivity = null;
        }
    }

    @Override
    public void finish() {
        // Set first: from here on timers treat the call as hung up, and the
        // transBufferInfoOfHangup call below sends nothing.
        hasHunguped = true;
        transBufferInfoOfHangup();
        if (ConfigOfApplication.isTerminalPhone()) {
            if (null != mReceiver) {
                this.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        }
        // Dispatcher call mode and talking state are reset on every close, whatever the method.
        ServerMessageDispatcher.getInstance().clearSystemCallMode();
        NVideoApp.getInstance().talkChanged(false);
        if (isVideoSurveillance()) {
            // Surveillance screens unregister from the dispatcher and the home-key receiver here.
            ServerMessageDispatcher.getInstance().removeListener(this);
            HomeKeyEventReceiver.getInstance().removeHomeKeyListener(this);
        }
        instanceOfVideoActivity = null;
        // Only for methods 4 and 90 and only once; the end time is stamped only when a start time
        // was recorded.
        if (isCallOrBecalled() && !hasInsertCallRecordDetail) {
            hasInsertCallRecordDetail = true;
            if (0 != AppRunningInfo.getCallRecordDetail().getStartVideoTime()) {
                AppRunningInfo.getCallRecordDetail().setEndVideoTime(System.currentTimeMillis());
            }
            TableCallRecordDetail.insertCallRecordDetail(AppRunningInfo.getCallRecordDetail());
        }
        // 电视端挂断电视关联账户的通话时，通知服务器
        if (ConfigOfApplication.getTerminalType() == 0
                && AppRunningInfo.getCallRecordDetail().getState() == 3
                && null != AppRunningInfo.ACCOUNT_TV_RELATIVE_QID && null != mRelativeQidForCall
                && mRelativeQidForCall.equals(AppRunningInfo.ACCOUNT_TV_RELATIVE_QID)) {
            ServerMessageDispatcher.sendMessage(127);
        }
        int activityCount = NVideoApp.getInstance().getActivityCount();
        Log.d(TAG, "before check update, activityCount is:" + activityCount);
        // Update check only when other activities remain, the call was incoming, no check ran yet
        // and no standard dialog is up.
        if (activityCount > 1 && !isToCall && !hasCheckUpdate && !StandardDialogActivity.isDialogShown) {
            hasCheckUpdate = true;
            ServerMessageDispatcher.getInstance().checkUpdate();
        }
        super.finish();
    }

    private boolean isCallOrBecalled() {
        // True for method codes 4 and 90, the cases initPrams stamps a start time for.
        return 4 == mMethod || 90 == mMethod;
    }

    /**
     * Set by the first 61 reply or by 77; afterwards 61 replies only save the default config.
     */
    private boolean hasChangedVideoParam = false;

    @Override
    protected void onDestroy() {
    	// The SDK is released before the base onDestroy, and the stored operation is cleared so a
    	// later screen does not reuse it.
    	NVideoAnyChatSDK.getInstance().releaseDirectly();
        AppRunningInfo.videoAction = null;
        super.onDestroy();
        if (null != openToVipDialog) {
            openToVipDialog.dismiss();
        }
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_SHOW_OPEN_VIP);
            mHandler.removeMessages(MESSAGE_CHECK_VIDEO_STATUS);
            mHandler.removeMessages(MESSAGE_CHECK_CAMERA);
            mHandler.removeMessages(MESSAGE_REFRESH_AV);
            // Pending timers are removed and the Handler dropped; repeating loops stop at their
            // next tick because they test mHandler for null.
            mHandler = null;
        }
        SystemKit.lightFoever(this, false);
        NVideoApp.getInstance().talkChanged(false);
        UiKit.checkUpdate();
        CallRingPlayer.getInstance().resumeOtherMusic();
        SystemKit.release();
        if (null != mChronometer) {
            mChronometer.stop();
            mChronometer = null;
        }
        if (null != mAudioStrategy) {
            mAudioStrategy.release();
            mAudioStrategy = null;
        }
        // Returning to the main menu comes last, after all call resources are released.
        gotoMainMenu();
    }

    protected void closeVideoAndAudioOperation(Map<String, Object> mData) {
        // A null map is a no-op, which onPause and link close depend on before any operation has
        // arrived.
        if (null == mData) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<HashMap<String, Object>> mList = (List<HashMap<String, Object>>) mData.get("list_of_operation");

        // 关闭所有音视频
        if (null != mList && !mList.isEmpty()) {
            // Each non-empty entry may name a camera id, an audio id or both as decimal strings;
            // {remote_id_for_video: "12"} switches off only user 12's camera, and non-numeric text
            // makes parseInt throw.
            for (int i = 0; i < mList.size(); i++) {
                HashMap<String, Object> mOperation = mList.get(i);
                if (!mOperation.isEmpty()) {
                    String video = (String) mOperation.get("remote_id_for_video");
                    if (video != null) {
                        int mRelativeIDOfCamera = Integer.parseInt(video);
                        mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 0);
                    }
                    String audio = (String) mOperation.get("remote_id_for_audio");
                    if (audio != null) {
                        int mRelativeIDOfSpeak = Integer.parseInt(audio);
                        mAnyChatSDK.UserSpeakControl(mRelativeIDOfSpeak, 0);
                    }
                }
            }
        }
    }

}
