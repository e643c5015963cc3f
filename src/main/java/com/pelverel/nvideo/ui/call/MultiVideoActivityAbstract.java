package com.pelverel.nvideo.ui.call;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.bairuitech.anychat.AnyChatBaseEvent;
import com.bairuitech.anychat.AnyChatCoreSDK;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.config.ConfigOfVideo;
import com.pelverel.nvideo.kit.AvatarManager;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.SystemKit;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base screen for a multi-party video call. Every member, including the local user, is a map with
 * relative_id, relative_qid, remote_id_for_audio, remote_id_for_video, is_enter_room,
 * is_video_open and is_audio_open. Subclasses decide button visibility, grid sizing and per-view
 * setup.
 */
abstract class MultiVideoActivityAbstract extends VideoActivityAbstract
		implements AnyChatBaseEvent, AdapterView.OnItemClickListener {

	private static final String TAG = "MultiVideoActivity";
	
	/** --- UI start --- **/
	protected GridView multiVideoGridView;
	protected LinearLayout multi_images;// 头像预览

	/** --- common << start --- **/
	protected boolean hasSwitchedToTv;
	/**
	 * Avatar strip contents, kept only until video starts. A qid is added on room entry and
	 * removed on exit, never twice.
	 */
	protected List<String> qids = new ArrayList<String>();
	/**
	 * The local user's map is always added first, so it sits at index 0 before callers or meeting
	 * mates. Entries are changed in place by room, swap and close events.
	 */
	protected List<Map<String, Object>> mAllData = new ArrayList<Map<String, Object>>();// 数据
	protected List<String> mRelativeListToCall = new ArrayList<String>();// 数据
	protected Map<String, Object> myselfMap = new HashMap<String, Object>();
	/** --- common << end --- **/

	
	protected LinearLayout bt_layout;
	protected HorizontalScrollView h_scroll_view;
	protected SurfaceView mBgSurfaceView;
	protected Button refuseBtn;// 拒绝按钮
	protected Button responseBtn;// 接听按钮
	/** --- UI end --- **/
	public static final String DATA_TOKEN = "selection";

	/** --- 添加视频成员时 相关视频列表 --- **/
	protected List<Map<String, Object>> mRelativeData;

	/** --- when call request --- **/
	protected List<Map<String, Object>> mRealRelativeData;// 数据
	/**
	 * Created only once in refreshGridView. Callers set it to null after InitialLayout so a new
	 * adapter attaches to the freshly inflated grid.
	 */
	protected MultiVideoAdapter multiVideoAdapter;
	protected boolean isOnVideo = false;// 是否视频中
	protected Map<String, Object> requestMap;// 呼叫请求

	/**
	 * Relative id drawn on the full-screen background surface. It stays -1 until set from the
	 * intent, the call request or a grid tap.
	 */
	protected int mRelativeOfEnlarge = -1;
	/**
	 * Read by MultiVideoAdapter as the size of each grid cell's SurfaceView.
	 */
	protected int itemWidth = 100;// 单个view中 SurfaceView 的宽度
	protected int itemHeight = 80;// 单个view中 SurfaceView 的高度

	@Override
	protected void initViews() {
		SystemKit.unLock(this);
		getIntentData();
		InitialLayout();
	}

	/**
	 * Two entry paths: a member list under DATA_TOKEN starts an outgoing call; otherwise the
	 * video_data extra describes an incoming one.
	 */
	private void getIntentData() {
		NVideoApp.getInstance().talkChanged(true);

		myselfMap.put("relative_id", AppRunningInfo.ACCOUNT_RELATIVE_ID);
		myselfMap.put("remote_id_for_audio", AppRunningInfo.ACCOUNT_RELATIVE_ID);
		myselfMap.put("remote_id_for_video", AppRunningInfo.ACCOUNT_RELATIVE_ID);
		myselfMap.put("relative_qid", AppRunningInfo.ACCOUNT_RELATIVE_QID);				
		myselfMap.put("is_enter_room", false);
		myselfMap.put("is_video_open", true);
		myselfMap.put("is_audio_open", true);		
		myselfMap.put("relative_nickname", "我");
		mAllData.add(myselfMap);

		Intent mIntent = getIntent();
		mRelativeData = (List<Map<String, Object>>) mIntent
				.getSerializableExtra(DATA_TOKEN);
		if (mRelativeData != null && !mRelativeData.isEmpty()) { // 添加视频成员
			mRelativeListToCall = new ArrayList<String>();
			for (Map<String, Object> m : mRelativeData) {
				// Audio and video ids start equal to the relative id; only message 48 later
				// changes the video id.
				m.put("remote_id_for_audio", m.get("relative_id"));
				m.put("remote_id_for_video", m.get("relative_id"));
				m.put("is_enter_room", false);
				m.put("is_video_open", true);
				m.put("is_audio_open", true);
				mRelativeListToCall.add(String.valueOf(m.get("relative_qid")));
			}
			mAllData.addAll(mRelativeData);
			// 向服务端发起视频呼叫请求
			ServerMessageDispatcher.sendMessage(143);

		} else {
			// The default of -1 is kept when the extra is absent.
			mRelativeOfEnlarge = mIntent.getIntExtra("mRelativeOfEnlarge",
					mRelativeOfEnlarge);
			mCallMessage = ServerMessage.wrap(getIntent()
					.getExtras().get("video_data"));
			if (mCallMessage == null) {
				finish();
			} else {
				mMethod = mCallMessage.getMethod();
				// requestMap is the caller's data, marked as already in the room. initAnychatSDK
				// later replaces it with the caller's meeting-mate entry.
				if (isMeetingCallRequest()) {
					requestMap = mCallMessage.getData();
					requestMap.put("is_enter_room", true);
					requestMap.put("is_video_open", true);
					requestMap.put("is_audio_open", true);
				} else if (ConfigOfApplication.isTv()) {
					String sponorId = String.valueOf(mCallMessage.getData()
							.get("meeting_sponsor_id"));
					if (sponorId != null && !"".equals(sponorId)) {
						// On TV, if the enlarged member is the local user, the meeting sponsor is
						// enlarged instead.
						if (mRelativeOfEnlarge == Integer
								.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID))
							mRelativeOfEnlarge = Integer.parseInt(sponorId);
					}

				}
			}
		}
	}

	protected boolean isMeetingCallRequest() {
		return mMethod == 141;
	}

	@Override
	protected void InitialLayout() {
		setContentView(ResourceManager.getLayout("os_multi_video_activity"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		bt_layout = (LinearLayout) findViewById(ResourceManager
				.getId("bt_layout"));
		h_scroll_view = (HorizontalScrollView) findViewById(ResourceManager
				.getId("h_scroll_view"));
		mBgSurfaceView = (SurfaceView) findViewById(ResourceManager
				.getId("bg_suface_view"));
		multiVideoGridView = (GridView) findViewById(ResourceManager
				.getId("multi_video_grid_view"));
		mBgSurfaceView.getHolder().setKeepScreenOn(true);
		multiVideoGridView.setOnItemClickListener(this);

		multi_images = (LinearLayout) findViewById(ResourceManager
				.getId("multi_images"));
		hungupBtn = (Button) findViewById(ResourceManager.getId("hungupBtn"));
		hungupBtn.setOnClickListener(this);
		responseBtn = (Button) findViewById(ResourceManager
				.getId("responseBtn"));
		responseBtn.setOnClickListener(this);
		refuseBtn = (Button) findViewById(ResourceManager.getId("refuseBtn"));
		refuseBtn.setOnClickListener(this);
	}

	/**
	 * Rebuilds the grid list as all members minus the enlarged one and those not in the room.
	 * Example: self(10, in), 20(in), 30(out) with 20 enlarged leaves only self in the grid. A null
	 * id skips both binding and filtering.
	 */
	protected void refreshGridView(Integer mRelativeOfEnlarge) {
		if (mRelativeOfEnlarge != null) {
			bindSurfaceView(mBgSurfaceView, mRelativeOfEnlarge);
		}
		if (mAllData == null)
			return;

		if (mRealRelativeData == null)
			mRealRelativeData = new ArrayList<Map<String, Object>>();

		mRealRelativeData.clear();
		// Filtering works on a copy, so mAllData keeps every member.
		mRealRelativeData.addAll(mAllData);
		if (mRelativeOfEnlarge != null) {
			for (Map<String, Object> m : mAllData) {
				String id = String.valueOf(m.get("relative_id"));
				// Every map must hold a Boolean is_enter_room, because the cast is unboxed here.
				if ((id != null && mRelativeOfEnlarge == Integer.parseInt(id))// 主显示的视频
						|| !(Boolean) m.get("is_enter_room"))// 未进入房间的成员
					mRealRelativeData.remove(m);
			}
		}

		showButton();// 显示切换按钮，不同情况下的切换按钮可见性

		setGridView();

		// 添加适配器
		if (multiVideoAdapter == null) {
			// The adapter holds mRealRelativeData itself, so later rebuilds of that list need
			// only a change notification, not a new adapter.
			multiVideoAdapter = new MultiVideoAdapter(this, mRealRelativeData);
			multiVideoGridView.setAdapter(multiVideoAdapter);
			multiVideoAdapter.notifyDataSetChanged();
		} else {
			multiVideoAdapter.notifyDataSetChanged();
		}

		// 主显示的relative id
		this.mRelativeOfEnlarge = mRelativeOfEnlarge;
	}

	/**
	 * Ignored once on video. The strip is rebuilt from qids as square avatars of the
	 * multi_video_image dimension.
	 */
	protected void addImageView(String qid, boolean bEnter) {
		if (!isOnVideo) {
			String relativeId = qid;
			if (!qids.contains(relativeId) && bEnter) {
				qids.add(relativeId);
			} else if (qids.contains(relativeId) && !bEnter) {
				qids.remove(relativeId);
			}

			// 创建图片
			multi_images.removeAllViews();
			RoundImageView mImageView;
			for (final String id : qids) {
				mImageView = new RoundImageView(this);
				mImageView.setPadding(2, 0, 0, 0);
				AvatarManager.setAvatar(mImageView, null, id, 0);
				multi_images.addView(mImageView, new ViewGroup.LayoutParams(
						(int) getResources().getDimension(
								ResourceManager.getDimen("multi_video_image")),
						(int) getResources()
								.getDimension(ResourceManager.getDimen(
										"multi_video_image"))));
			}
		}
	}

	protected void showButton() {
		// 非语音通话时保持屏幕常亮
		SystemKit.lightFoever(this, !isAudioTalk);
		
		changeScreenOrientation();
		showButtonOrHide();
	}

	private void changeScreenOrientation() {
		boolean isPortait = true;
		// Landscape only while on video, not audio-only and not switched to TV. The grid is
		// visible only in landscape.
		if (isOnVideo && !isAudioTalk && !hasSwitchedToTv) {
			isPortait = false;
		}
		setRequestedOrientation(isPortait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (!isPortait) {
			multiVideoGridView.setVisibility(View.VISIBLE);
			mBgSurfaceView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			multiVideoGridView.setVisibility(View.GONE);
			mBgSurfaceView.setBackgroundResource(ResourceManager.getDrawable("app_background"));
		}
	}
	
	protected abstract void showButtonOrHide();

	protected abstract void setGridView();

	protected abstract void initViewUnit();

	@Override
	protected void onResume() {
		super.onResume();
		refreshGridView(mRelativeOfEnlarge);
	}

	// 发送呼叫回执 结果为 state
	private void responseCall(int state) {
		requestMap.put("state", String.valueOf(state));
		ServerMessageDispatcher.sendMessage(144,
				requestMap);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceManager.getId("hungupBtn")) {
			// 挂断
			hangupForConfirm();
		} else if (id == ResourceManager.getId("refuseBtn")) {
			// 拒绝
			responseCall(0);
			// Refusing closes the screen; accepting keeps it open and waits for room entry.
			finish();
		}
		// 接听
		else if (id == ResourceManager.getId("responseBtn")) {
			responseCall(1);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is read before the adapter is dropped. The layout is rebuilt so the tapped
		// member moves to the background surface.
		Map<String, Object> item = (Map<String, Object>) multiVideoAdapter
				.getItem(position);
		InitialLayout();
		multiVideoAdapter = null;
		refreshGridView(Integer.valueOf(String.valueOf(item.get("relative_id"))));
	}

	// ---- AnyChat sdk interface -----

	/** setVideoOverlay 本地使用 **/
	@SuppressWarnings("deprecation")
	public void setSelfSurfaceView(SurfaceView relative_suface_view) {
		// 当采集方式为使用SDK内部采集模式时，必须要在此处对采集视频预览进行设置
		if (AnyChatCoreSDK.GetSDKOptionInt(95) == 3) {
			relative_suface_view.getHolder().addCallback(
					AnyChatCoreSDK.mCameraHelper);
		}

		if (ConfigOfVideo.load(this).videoOverlay != 0
				&& Build.VERSION.SDK_INT < 11) {
			// 如果是Android 2.3及以下版本使用SimpleSurfaceView模式显示视频
			// 需要设置SurfaceView的Type。对于3.0及以上版本不需要此步骤
			relative_suface_view.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/** setVideoOverlay 远程使用 **/
	public void bindSurfaceView(SurfaceView mSurfaceView, int mRelativeID) {
		// The local user's own id gets a local preview. Others are bound only when SDK option 83
		// equals 5; otherwise nothing is bound.
		if (mRelativeID == Integer
				.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
			setSelfSurfaceView(mSurfaceView);
		} else if (AnyChatCoreSDK
				.GetSDKOptionInt(83) == 5) {
			int mIndex = mAnyChatSDK.mVideoHelper.bindVideo(mSurfaceView
					.getHolder());
			// The index returned by bindVideo ties this holder to the remote user.
			mAnyChatSDK.mVideoHelper.SetVideoUser(mIndex, mRelativeID);
		}
	}

	/** 开启或关闭指定用户的音视频 **/
	public void refreshAV(Integer relativeIdForVideo,
			Integer relativeIdForAudio, Boolean isAudioOpen, Boolean isVideoOpen) {
		if (mAnyChatSDK != null) {
			if (relativeIdForVideo != null) {
				if (isVideoOpen) {
					mAnyChatSDK.UserCameraControl(relativeIdForVideo, 1);// 开启或关闭指定用户的视频数据发送
				} else {
					// 关闭
					mAnyChatSDK.UserCameraControl(relativeIdForVideo, 0);
				}
			}
			if (relativeIdForAudio != null) {
				if (isAudioOpen) {
					mAnyChatSDK.UserSpeakControl(relativeIdForAudio, 1);// 开启或关闭指定用户的音频数据发送
				} else {
					// 关闭
					mAnyChatSDK.UserSpeakControl(relativeIdForAudio, 0);
				}
			}
		}
	}

	@Override
	public void OnAnyChatConnectMessage(boolean bSuccess) {
		Log.d(TAG, "OnAnyChatConnectMessage() bSuccess=" + bSuccess);
		if (!bSuccess) {
			// Every failed connect retries with the same call data.
			NVideoAnyChatSDK.getInstance().connectAnychatServer(mVideoDataMap);
		}
	}

	@Override
	public void OnAnyChatLoginMessage(int dwRelativeId, int dwErrorCode) {
		Log.d(TAG, "OnAnyChatLoginMessage() dwErrorCode=" + dwErrorCode
				+ ", dwRelativeId=" + dwRelativeId);
		if (dwErrorCode != 1) {
			NVideoAnyChatSDK.getInstance().enterRoom();// connect enter room
		}
	}

	@Override
	public void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode) {
		Log.d(TAG, "OnAnyChatEnterRoomMessage() dwRoomId=" + dwRoomId
				+ ", dwErrorCode=" + dwErrorCode);

		if (dwRoomId == AppRunningInfo.getRoomId()) {
			// 进入自动打开自己的摄像头以及麦克风
			if (0 == dwErrorCode) {
				refreshAV(-1, -1, true, true);
			}
		}
	}

	@Override
	public void OnAnyChatOnlineUserMessage(int dwRelativeNum, int dwRoomId) {
		Log.d(TAG, "OnAnyChatOnlineUserMessage() dwRelativeNum="
				+ dwRelativeNum + ", dwRoomId=" + dwRoomId);
		if (dwRoomId == AppRunningInfo.getRoomId()) {
			whenEnterRoom();
		}
	}

	@Override
	public void OnAnyChatUserAtRoomMessage(int dwRelativeId, boolean bEnter) {
		Log.d(TAG, "OnAnyChatUserAtRoomMessage() dwRelativeId=" + dwRelativeId
				+ ", bEnter=" + bEnter + ", mRelativeID="
				+ mRelativeIDOfCamera);

		String qid = null;
		// The local user matches both myselfMap and index 0 of mAllData. qid stays null when no
		// member matches.
		if (dwRelativeId == Integer
				.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
			qid = AppRunningInfo.ACCOUNT_RELATIVE_QID;
			setEnterRoom(myselfMap, bEnter);
		}
		for (Map<String, Object> m : mAllData) {
			if (dwRelativeId == Integer.parseInt(String.valueOf(m.get("relative_id")))) {
				qid = String.valueOf(m.get("relative_qid"));
				m.put("is_enter_room", bEnter);
				break;
			}
		}

		refreshGridView(mRelativeOfEnlarge);
		addImageView(qid, bEnter);
	}

	@Override
	public void OnAnyChatLinkCloseMessage(int dwErrorCode) {
		Log.d(TAG, "OnAnyChatLinkCloseMessage() dwErrorCode=" + dwErrorCode);
	}

	// 设置为进入
	private void setEnterRoom(Map<String, Object> map, boolean bEnter) {
		map.put("is_enter_room", bEnter);
	}

	private void whenEnterRoom() {
		// Set before any grid refresh so changeScreenOrientation switches to landscape.
		isOnVideo = true;
		setEnterRoom(myselfMap, true);

		if (mMethod == 142) {
			refreshAV(-1, -1, false, true); // 进入房间 就 设置  麦克风状态为 关闭
		} else {
			refreshAV(-1, -1, true, true); // 进入房间 就 设置  麦克风状态为 开启
		}

		// Outgoing path: the grid shows the local user, then the invitation goes out with the
		// collected qids.
		if (mRelativeData != null) {
			refreshGridView(mRelativeOfEnlarge);
			multiCallRequest();
		} else {
			// -----获取在线的成员 刷新界面
			int[] usersRelativeId = mAnyChatSDK.GetOnlineUser();
			String id;
			for (Map<String, Object> m : mAllData) {
				id = String.valueOf(m.get("relative_id"));
				if (id != null && Integer.parseInt(id) == Integer
						.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID))
					continue;
				for (int relativeId : usersRelativeId) {
					if (id != null && relativeId == Integer.parseInt(id)) {
						m.put("is_enter_room", true);
					}
				}
			}
			int videoId;
			int audioId;
			if (mMethod == 142) {
				videoId = mRelativeOfEnlarge;
				audioId = mRelativeOfEnlarge;

				Map<String, Object> data = new HashMap<String, Object>();
				data.put("meeting_token",
						mVideoDataMap.get("meeting_token"));
				ServerMessageDispatcher
						.sendMessage(
								147,
								data);

			} else {
				// requestMap values must be Strings here, because they are cast before parsing.
				mRelativeOfEnlarge = Integer.parseInt((String) requestMap.get("relative_id"));// 呼叫者ID
				videoId = Integer.parseInt((String) requestMap.get("remote_id_for_video"));// 呼叫者视频ID
				audioId = Integer.parseInt((String) requestMap.get("remote_id_for_audio"));// 呼叫者麦克风ID
			}
			refreshGridView(mRelativeOfEnlarge);
			// Opens both streams of the enlarged member.
			refreshAV(videoId, audioId, true, true);
		}
	}

	private void multiCallRequest() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("server_no",
				AppRunningInfo.getServerNo());
		data.put("room_id", AppRunningInfo.getRoomId() + "");
		data.put("list_of_relative_qid", mRelativeListToCall);
		data.put("meeting_token", mVideoDataMap.get("meeting_token"));
		ServerMessageDispatcher.sendMessage(141,
				data);
	}

	// ----- server interface ----
	@Override
	public int[][] getMethodCodes() {
		// The ids listed here are the ones handled in onMessageReceived.
		return new int[][] { { 143, 1, 1 },
				{ 142, 1, 1 },
				{ 144, 1, 1 },
				{ 46, 1, 1 },
				{ 48, 1, 1 },
				{ 14, 1, 1 }

		};
	}

	// 关闭所有成员的音视频
	private void closeVideoAndAudio() {
		for (Map<String, Object> m : mAllData) {
			m.put("is_video_open", false);
			m.put("is_audio_open", false);
			refreshAV(Integer.valueOf(String.valueOf((m.get("remote_id_for_video")))),
					Integer.valueOf(String.valueOf(m.get("remote_id_for_audio"))),
					(Boolean) m.get("is_audio_open"),
					(Boolean) m.get("is_video_open"));
		}
		multiVideoAdapter = null;
		refreshAV(mRelativeOfEnlarge, mRelativeOfEnlarge,
				false, false);
		refreshGridView(mRelativeOfEnlarge);
		refreshAV(-1, -1, true, false);
	}

	@Override
	public void onServerMessage(int msg, ServerMessage userBean) {
		int remote_id_for_video;
		int remote_id_for_audio;
		int original_remote_id_for_video;
		switch (msg) {
		case 46:
			// State 1 switches to audio-only.
			isAudioTalk = (1 == userBean.getState());
			closeVideoAndAudio();
			break;
		case 14:
			hangupWithCheckRelative();
			break;
		case 143:
		case 142:// 第一次请求到数据
			initAnychatSDK(userBean);
			break;
		/** 交换摄像头 **/
		case 48:
			// Camera swap: the member whose video id equals the original one takes the new id as
			// both relative_id and video id, while audio stays on the original. Example: 20 to 25
			// stores "25" twice, audio stays 20, and an enlarged 20 becomes 25.
			Map<String, Object> dataMap = userBean.getData();
			original_remote_id_for_video = Integer.parseInt((String) dataMap
					.get("original_remote_id_for_video"));
			remote_id_for_video = Integer.parseInt((String) dataMap
					.get("remote_id_for_video"));
			for (Map<String, Object> m : mAllData) {
				if (original_remote_id_for_video == Integer.parseInt(String.valueOf(m.get("remote_id_for_video") ))) {
					m.put("relative_id", "" + remote_id_for_video);
					m.put("remote_id_for_video", "" + remote_id_for_video);
					break;
				}
			}

			remote_id_for_audio = original_remote_id_for_video;

			// Closes video on the original id and keeps its audio open.
			refreshAV(original_remote_id_for_video, remote_id_for_audio, true, false);
			if (original_remote_id_for_video == mRelativeOfEnlarge) {
				mRelativeOfEnlarge = remote_id_for_video;// 更改主显视频用户的视频ID

				refreshAV(mRelativeOfEnlarge, remote_id_for_audio, true, true);
			}

			// Layout and adapter are rebuilt so the surfaces bind to the new video id.
			InitialLayout();
			initViewUnit();
			multiVideoAdapter = null;
			refreshGridView(mRelativeOfEnlarge);
			break;
		}
	}

	/**
	 * Stores the call data, the server number (trimmed) and, on the incoming path, the meeting
	 * mates. That path requires list_of_meeting_mate to be present.
	 */
	protected void initAnychatSDK(ServerMessage userBean) {
		mCallMessage = userBean;
		mVideoDataMap = userBean.getData();
		// TV 下重新初始化视图
		if (ConfigOfApplication.isTv()) {
			initViewUnit();
		}

		if (mVideoDataMap != null && mVideoDataMap.size() > 0) {
			// ------获取通信参数-----
			String room_id = (String) mVideoDataMap.get("room_id");
			if (room_id != null && !"".equals(room_id.trim())) {
			}

			String server_no = (String) mVideoDataMap.get("server_no");
			if (server_no != null && !"".equals(server_no.trim())) {
				AppRunningInfo.setServerNo(server_no.trim());
			}
		}

		if (mRelativeData == null) {
			List<Map<String, Object>> datas = (List<Map<String, Object>>) mVideoDataMap
					.get("list_of_meeting_mate");
			for (Map<String, Object> m : datas) {
				m.put("is_enter_room", false);// 是否加入房间
				m.put("is_video_open", true);// 视频是否开启
				m.put("is_audio_open", true);// 音频是否开启
				// relative_id starts as the video id; message 48 may replace it.
				m.put("relative_id", m.get("remote_id_for_video"));// 后面可能被更新

				// 如果是呼叫请求，查找发起呼叫人的信息
				if (isMeetingCallRequest()
						&& requestMap != null
						&& ((String) m.get("relative_qid")).trim().equals(
								((String) requestMap.get("relative_qid"))
										.trim())) {
					m.put("is_enter_room", true);
					// The old request map is emptied and replaced by the caller's mate entry,
					// which then receives the answer state in responseCall.
					requestMap.clear();
					requestMap = m;
				}
			}
			mAllData.addAll(datas);
		}

		// Connects only after mAllData is complete, because the room callbacks read it.
		NVideoAnyChatSDK.getInstance().connectAnychatServer(mVideoDataMap);
		
		selectCamera(false);

	}
	
	/**
	 * Left empty: cell sizes come from itemWidth, itemHeight and the layout.
	 */
	@Override
	protected void adjustVideoSizeLocal() {
	}

	@Override
	protected void adjustVideoSizeRemote() {
	}
}
