/*
 * Wraps the AnyChat core SDK in one static instance that init creates and releaseDirectly
 * destroys, with per-call flags kept in between. On creation it sets the audio scheme, listener
 * and SDK init, then loads ConfigOfVideo, chooses hardware or software codec and pushes the
 * settings as SDK options. For each call, connectAnychatServer copies room, server number and
 * timestamp from the call data into AppRunningInfo and connects and logs in, unless the call was
 * already aborted. Hang-up sends an end-call buffer plus a dispatcher message, and initPram clears
 * the per-call state before the next call.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.os.Build;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfVideo;
import org.fenvavia.ngn.utils.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * AnyChat视频聊天SDK的封装
 */
public final class NVideoAnyChatSDK {

	private static final String TAG = "NVideoAnyChatSDK";
	/**
	 * Set only by init and cleared by releaseDirectly, so getInstance returns null before init and
	 * after release.
	 */
	private static NVideoAnyChatSDK mNVideoAnyChatSDK;

	/**
	 * Becomes null after releaseDirectly; the instance methods that guard against this return
	 * early.
	 */
	public AnyChatCoreSDK mAnyChatCoreSDK;

	private boolean isConnect;
	/**
	 * Decides whether leaveRoomAndLogoutAction leaves the room and whether the hang-up message
	 * carries end_call_flag "1".
	 */
	private boolean enterRoom;
	
	/**
	 * When true, connectAnychatServer only logs out instead of connecting.
	 */
	private boolean aborted = false;
	/**
	 * Kept so the hang-up can read remote_id_for_audio; it is null until a connect that was not
	 * aborted.
	 */
	private Map<String, Object> mVideoDataMap;
	
	private NVideoAnyChatSDK(){}

	/**
	 * The audio setting is applied before the listener and InitSDK, and applyVideoConfig then
	 * loads the codec library, because it passes needLoadLibrary as true.
	 */
	private NVideoAnyChatSDK(AnyChatBaseEvent listener, String lib, int[] audioSetting){
		if (mAnyChatCoreSDK != null) {
			return;
		}
		Log.d(TAG, "NVideoAnyChatSDK");
		mAnyChatCoreSDK = AnyChatCoreSDK.getInstance(NVideoApp.getContext());
		// 设置音频方案
		AnyChatCoreSDK.mAudioHelper.setAudioSetting(audioSetting);
		mAnyChatCoreSDK.SetBaseEvent(listener);
		mAnyChatCoreSDK.InitSDK(Build.VERSION.SDK_INT, 0);
		applyVideoConfig(lib);
	}
	
	/**
	 * Does nothing beyond the reset once an instance exists, so a later listener, lib or
	 * audioSetting is ignored until releaseDirectly clears the instance.
	 */
	static public void init(AnyChatBaseEvent listener, String lib, int[] audioSetting) {
		// 为了防止VideoChatting多次启动，这里重置这个引用
		AppRunningInfo.videoAction = null;

		if (mNVideoAnyChatSDK == null) {
			mNVideoAnyChatSDK = new NVideoAnyChatSDK(listener, lib, audioSetting);
		}
	}
	
	static public NVideoAnyChatSDK getInstance() {
		return mNVideoAnyChatSDK;
	}

	/**
	 * Readies the SDK for the next call: the hang-up of the last call no longer holds the
	 * connection back, and nothing of its room is kept.
	 */
	public void initPram() {
		aborted = false;
		isConnect = false;
		enterRoom = false;
		mVideoDataMap = null;
	}

	public void enterRoom() {
		mAnyChatCoreSDK.EnterRoom(AppRunningInfo.getRoomId(), "");
	}
	
	public void connectAnychatServer(Map<String, Object> dataMap) {
		// 在释放之前，dataMap还可以帮我们取出信息
		AppRunningInfo.videoAction = dataMap;
		
		if(aborted){ // 挂断的情况下，不进行连接操作
			mAnyChatCoreSDK.Logout(); // 挂断时，可能是正在连接的状态，这时使用Logout切断连接
		}else{
			mVideoDataMap = dataMap; // 保存，留待后续
			if (dataMap != null && dataMap.size() > 0) {
				// 提取Room ID
				// 对Room ID进行判空处理
				String roomIdStr = (String) dataMap.get("room_id");
				// A blank or missing room_id leaves the previous AppRunningInfo.roomId in place; a
				// non-numeric value makes Integer.valueOf throw.
				if (roomIdStr != null && !"".equals(roomIdStr.trim())) {
					AppRunningInfo.roomId = Integer.valueOf(roomIdStr.trim());
				}

				// 提取兼容服务号
				String serverNo = (String) dataMap.get("server_no");
				if (serverNo != null && !"".equals(serverNo.trim())) {
					AppRunningInfo.setServerNo(serverNo.trim());
				}
				
				// 提取时间戳 这一项总是被使用
				AppRunningInfo.setTimeStamp(dataMap.get("time_stamp"));
			}
			
			Log.d(TAG, "mVideoDataMap=" + mVideoDataMap);
			// Connects only with a non-empty map; server_port must be a numeric string, and the
			// login uses the account id and current room id as strings.
			if (dataMap != null && dataMap.size() > 0 && mNVideoAnyChatSDK != null) {
				Log.d(TAG, "ip=" + dataMap.get("server_ip"));
				mAnyChatCoreSDK.Connect((String)dataMap.get("server_ip"), Integer.valueOf((String)dataMap.get("server_port")));
				mAnyChatCoreSDK.Login("" + AppRunningInfo.ACCOUNT_RELATIVE_ID, "" + AppRunningInfo.getRoomId());
			}
		}
		
	}

	/**
	 * 释放大的内存
	 */
	private void releaseDevices(){
		// Each helper is checked separately because the static helpers may be null.
		if (AnyChatCoreSDK.mCameraHelper != null)
			AnyChatCoreSDK.mCameraHelper.releaseMem();
		if (AnyChatCoreSDK.mAudioHelper != null) {
			AnyChatCoreSDK.mAudioHelper.ReleaseAudioPlayer();
			AnyChatCoreSDK.mAudioHelper.ReleaseAudioRecorder();
		}
	}
	
	public void leaveRoomAndLogoutAction() {
		if(mNVideoAnyChatSDK == null || mAnyChatCoreSDK == null){ // 没有初始化AnyChatSDK
			return;
		}
		
		// LeaveRoom runs only if the room flag is set; the flag is cleared at once so a second
		// call skips it, while Logout always runs.
		if (isEnterRoom()) {
			mAnyChatCoreSDK.LeaveRoom(AppRunningInfo.getRoomId());
			setEnterRoom(false);
		}
		
		mAnyChatCoreSDK.Logout();
	}
	
	/**
	 * 发送挂机的消息
	 */
	public void sendTransBufferOfHangUp() {
		if(mNVideoAnyChatSDK == null || mAnyChatCoreSDK == null){ // 没有初始化AnyChatSDK
			return;
		}
		
		// One map feeds both messages: the SDK buffer and message 14 through
		// ServerMessageDispatcher.
		Map<String, Object> hangUpMap = new HashMap<String, Object>();
		hangUpMap.put("room_id", "" + AppRunningInfo.getRoomId());
		// 如果在房间内，就说明是要走结束通话流程
		hangUpMap.put("end_call_flag", isEnterRoom() ? "1" : "0");
		
		
		// 自定义数据（格式为JSON）
		HashMap<String, Object> hashMap = ServerMessage.createServerMessage(null, null, hangUpMap);
		String json_data = ServerMessage.getJsonInfo(hashMap);
		if (mAnyChatCoreSDK != null) {
			mAnyChatCoreSDK.TransBuffer(0, json_data.getBytes(), json_data.length());
		}
		
		// Message 14 is sent only if a connect that was not aborted stored the call data;
		// otherwise only the SDK buffer goes out.
		if (mVideoDataMap != null) {  
			ServerMessageDispatcher.sendMessage(14, ServerMessage.createServerMessage(14, "" + mVideoDataMap.get("remote_id_for_audio"), hangUpMap));
		}
	}

	/**
	 * 应用编解码相关的视频配置
	 * @param codecLib 硬件编解码库文件名
	 */
	public void applyVideoConfigForCodec(String codecLib) {
		applyVideoConfigForCodec(codecLib, false);
	}

	/**
	 * 检查一下硬件编解码库是否存在
	 * 
	 * @param codecLib
	 * @param cfg
	 *            需要同时配置使用硬件编解码插件我们还需要切换其他条件配置项
	 * @return 是否使用硬件编解码
	 */
	private static boolean checkForHardwareCodec(String codecLib,
			ConfigOfVideo cfg) {
		boolean isCodecLoad = false;
		Log.d(TAG, "checkForHardwareCodec() =" +codecLib);
		Context ctx = NVideoApp.getContext();
		// Hardware is chosen only if the name is non-blank, hardware codec is enabled in
		// ConfigOfApplication, and the file exists in the app's native library directory. Any
		// other case falls back to software.
		if (codecLib != null && codecLib.trim().length() != 0
				&& ConfigOfApplication.isHardwareCodecEnable()
				&& new File(ctx.getApplicationInfo().nativeLibraryDir + "/"
						+ codecLib).exists()) {
			// 用户设置要使用硬件编解码，并且确实已经提供了硬件编解码库，我们就使用硬件编解码插件
			cfg.useHWCodec = 1;
			cfg.videoShowGPURender = 1;
			cfg.videoShowDriver = 0;
			isCodecLoad = true;
		} else {
			// 如果没有硬件编解码库或者用户设置使用软件编解码我们就使用软件编解码
			cfg.useHWCodec = 0;
			cfg.videoShowGPURender = 0;
			cfg.videoShowDriver = 5;
			isCodecLoad = false;
		}
		// 视频采集驱动
		cfg.videoCaptDriver = 3;
		// 音频播放和录制的驱动方式
		cfg.audioPlayDriver = 3;
		// 音频录制驱动
		cfg.audioRecdDriver = 3;

		return isCodecLoad;
	}

	/**
	 * Reloads the saved config. The public overload passes false, so the library option string is
	 * never set from that path.
	 */
	private static void applyVideoConfigForCodec(String codecLib,
			boolean needLoadLibrary) {
		ConfigOfVideo configOfVideo = ConfigOfVideo.load(NVideoApp
				.getContext());
		applyVideoConfigForCodec(codecLib, needLoadLibrary, configOfVideo);
	}

	private static void applyVideoConfigForCodec(String codecLib,
			boolean needLoadLibrary, ConfigOfVideo configOfVideo) {
		boolean useHardwareCodecPlugin = false;
		// 检查使用硬件编解码的情况
		useHardwareCodecPlugin = checkForHardwareCodec(codecLib,
				configOfVideo);
		// 使用硬件编解码时，按需加载编解码插件
		if (useHardwareCodecPlugin) {
			// The library name is handed to the SDK only when hardware was chosen and loading was
			// requested, which happens only from applyVideoConfig.
			if (needLoadLibrary && codecLib != null) {
				AnyChatCoreSDK.SetSDKOptionString(16, codecLib);
			}
		}
		// These six options always get the values checkForHardwareCodec just wrote into the
		// config, whichever branch it took.
		AnyChatCoreSDK.SetSDKOptionInt(18, configOfVideo.useHWCodec);
		AnyChatCoreSDK.SetSDKOptionInt(84, configOfVideo.videoShowGPURender);
		AnyChatCoreSDK.SetSDKOptionInt(83, configOfVideo.videoShowDriver);
		AnyChatCoreSDK.SetSDKOptionInt(95, configOfVideo.videoCaptDriver);
		AnyChatCoreSDK.SetSDKOptionInt(70, configOfVideo.audioPlayDriver);
		AnyChatCoreSDK.SetSDKOptionInt(74, configOfVideo.audioRecdDriver);
	}

	/**
	 * 应用一些显示设置，用于视频聊天界面创建时
	 * 
	 * @param codecLib 硬件编解码库文件名
	 */
	private static void applyVideoConfig(String codecLib) {
		// 加载整体参数设置信息
		ConfigOfVideo cfg = ConfigOfVideo.load(NVideoApp.getContext());
		// Codec options come first; the custom bitrate, resolution and frame rate are applied only
		// when configMode is 1, and option 35 is finally set from configMode.
		applyVideoConfigForCodec(codecLib, true, cfg);
		if (cfg.configMode == 1) // 自定义视频参数配置
		{
			applyNewVideoConfig(cfg.videoBitrate, cfg.videoQuality,
					cfg.videoPreset, cfg.resolution_width, cfg.resolution_height,
					cfg.videoFps);
		}

		AnyChatCoreSDK.SetSDKOptionInt(90, 1);

		// 视频显示覆盖层控制模式
		AnyChatCoreSDK.SetSDKOptionInt(92, cfg.videoOverlay);

		// 视频采集视频图像旋转角度
		AnyChatCoreSDK.SetSDKOptionInt(94, cfg.videoRotateMode);

		// 颜色偏差修正
		AnyChatCoreSDK.SetSDKOptionInt(96, cfg.fixColorDeviation);

		// 视频图像自动旋转处理
		AnyChatCoreSDK.SetSDKOptionInt(98, cfg.videoAutoRotation);

		// 设置P2P行为模式
		AnyChatCoreSDK.SetSDKOptionInt(40, cfg.enableP2P);

		// 设置视频播放平滑模式
		AnyChatCoreSDK.SetSDKOptionInt(61, cfg.streamSmoothPlayMode);

		AnyChatCoreSDK.SetSDKOptionInt(26, 1);
		AnyChatCoreSDK.SetSDKOptionInt(27, 1);

		// 开启回音消除
		AnyChatCoreSDK.SetSDKOptionInt(3, cfg.enableAEC);

		// 噪音抑制
		AnyChatCoreSDK.SetSDKOptionInt(2, cfg.nsctrl);

		AnyChatCoreSDK.SetSDKOptionInt(1, 0);
		AnyChatCoreSDK.SetSDKOptionInt(7, 1);

		// 视频参数配置方式
		AnyChatCoreSDK.SetSDKOptionInt(35, cfg.configMode);

	}

	/**
	 * 应用用户的视频设置参数
	 * 
	 * @param map
	 */
	public static void applyNewVideoConfig(HashMap<String, Object> map) {
		// Each value is parsed through toString, so numbers or numeric strings both work.
		int bitrate = Integer.parseInt(map.get("bit_rate")
				.toString());
		int videoQuality = Integer.parseInt(map
				.get("video_quality").toString());
		int screenWidth = Integer.parseInt(map
				.get("screen_width").toString());
		int screenHeight = Integer.parseInt(map
				.get("screen_height").toString());
		int videoPreset = Integer.parseInt(map
				.get("video_preset").toString());
		int frameRate = Integer.parseInt(map.get("frame_rate")
				.toString());

		// The old size is read before the new one is written to options 38 and 39, so the
		// comparison sees the change.
		int oldScreenWidth = AnyChatCoreSDK.GetSDKOptionInt(38);
		int oldScreenHeight = AnyChatCoreSDK.GetSDKOptionInt(39);

		applyNewVideoConfig(bitrate, videoQuality, videoPreset, screenWidth,
				screenHeight, frameRate);

		boolean isDimensionChanged = (screenWidth != oldScreenWidth
				|| screenHeight != oldScreenHeight);

		//需要先关闭再打开
		if (getInstance() != null)
		{
			// The camera is cycled only when an instance exists and width or height differ. For
			// example, 640x480 to 320x240 gives camera off, preview size change, camera on, while
			// an equal size changes options only.
			if(isDimensionChanged){ // 修改了视频的尺寸，就需要关闭摄像头，并释放资源
				getInstance().mAnyChatCoreSDK.UserCameraControl(-1, 0);
			}

			if(isDimensionChanged){
				// 改变预览尺寸
				AnyChatCoreSDK.mCameraHelper.changePreviewSize(null);
				// 修改了视频的尺寸，需要再打开
				getInstance().mAnyChatCoreSDK.UserCameraControl(-1, 1);
			}
		}

	}

	private static void applyNewVideoConfig(int bitrate, int videoQuality,
			int videoPreset, int screenWidth, int screenHeight, int frameRate) {
		Log.i(TAG, "applyNewVideoConfig, VIDEO_BITRATE:" + bitrate
				+ ", VIDEO_QUALITY:" + videoQuality + ", VIDEO_PRESET:"
				+ videoPreset + ", SCREEN_WIDTH:" + screenWidth
				+ ", SCREEN_HEIGHT:" + screenHeight + ", FRAME_RATE:"
				+ frameRate);

		// 当码率为0时才设置视频质量
		AnyChatCoreSDK.SetSDKOptionInt(30, bitrate);
		// The quality option is written only when bitrate is 0; a non-zero bitrate leaves any
		// earlier quality value in place.
		if (bitrate == 0) {
			AnyChatCoreSDK.SetSDKOptionInt(31, videoQuality);
		}
		// 预设值最大为3
		int preset = videoPreset > 3 ? 3 : videoPreset;
		AnyChatCoreSDK.SetSDKOptionInt(34, preset);

		// 帧率
		frameRate = getFrameRate(frameRate);
		// A requested 30 fps is capped to 24, so option 33 gets 24 and option 32 gets 96; 15 fps
		// gives 15 and 60.
		AnyChatCoreSDK.SetSDKOptionInt(33, frameRate);
		AnyChatCoreSDK.SetSDKOptionInt(32, frameRate * 4);

		// 分辨率
		AnyChatCoreSDK.SetSDKOptionInt(38, screenWidth);
		AnyChatCoreSDK.SetSDKOptionInt(39, screenHeight);

		// 把视频参数配置方式指定为：用户指定值做为标准
		AnyChatCoreSDK.SetSDKOptionInt(35, 1);

	}


	/**
	 * Caps only the upper end: 30 gives 24, 15 stays 15, and 0 or negative values pass through
	 * unchanged.
	 */
	public static final int getFrameRate(int rate) {
		// Android 设定最高帧频24
		return rate > 24 ? 24 : rate;
	}

	
	public boolean isConnect() {
		return isConnect;
	}

	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}
	
	public boolean isEnterRoom() {
		return enterRoom;
	}

	public void setEnterRoom(boolean enterRoom) {
		this.enterRoom = enterRoom;
	}
	
	public void setAborted(boolean aborted){
		this.aborted = aborted;
	}
	
	/**
	 * 1. 释放掉AnyChat的资源
	 * 2. 退出房间并注销登录
	 */
	public void releaseDirectly() {
		// 为了防止VideoChatting多次启动，这里重置这个引用
		AppRunningInfo.videoAction = null;

		if(mNVideoAnyChatSDK == null || mAnyChatCoreSDK == null){ // 没有初始化AnyChatSDK
			return;
		}
		
		// Devices are freed before leaving the room and logging out; the sensor is destroyed and
		// the SDK released only after that. Clearing both references lets the next init build a
		// fresh instance.
		releaseDevices(); 
		// 退出房间
		leaveRoomAndLogoutAction();
		
		mAnyChatCoreSDK.mSensorHelper.DestroySensor();// 销毁传感器
		mAnyChatCoreSDK.Release();
		mAnyChatCoreSDK = null;
		mNVideoAnyChatSDK = null;
	}
}
