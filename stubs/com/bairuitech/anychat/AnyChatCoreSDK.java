// Stand-in for the AnyChat video-chat engine (com.bairuitech.anychat), a device and media engine
// that no registry serves. It keeps the options that are set and reaches no AnyChat server: a
// Connect() is answered with OnAnyChatConnectMessage(false), so nothing logs in or enters a room.
// It has no camera, no video and no audio: counts and sizes are 0 and media calls fail (-1).
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.HashMap;

public class AnyChatCoreSDK {
	private static final int ERROR = -1;

	public static boolean DEBUG_FLAG;
	public static final CameraHelper mCameraHelper = new CameraHelper();
	public static final AudioHelper mAudioHelper = new AudioHelper();
	private static final HashMap<Integer, Object> sOptions = new HashMap<Integer, Object>();
	private static AnyChatCoreSDK sInstance;

	public final VideoHelper mVideoHelper = new VideoHelper();
	public final SensorHelper mSensorHelper = new SensorHelper();
	private AnyChatBaseEvent mBaseEvent;

	public static synchronized AnyChatCoreSDK getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnyChatCoreSDK();
		}
		return sInstance;
	}

	public static synchronized int SetSDKOptionInt(int option, int value) {
		sOptions.put(option, value);
		return 0;
	}

	public static synchronized int SetSDKOptionString(int option, String value) {
		sOptions.put(option, value);
		return 0;
	}

	public static synchronized int GetSDKOptionInt(int option) {
		Object value = sOptions.get(option);
		return value instanceof Integer ? (Integer) value : 0;
	}

	public void SetBaseEvent(AnyChatBaseEvent event) {
		mBaseEvent = event;
	}

	/** No recording or snapshot is ever made, so the recording listener is not kept. */
	public void SetRecordSnapShotEvent(AnyChatRecordEvent event) {
	}

	public int InitSDK(int osVersion, int flags) {
		return 0;
	}

	public int Connect(String serverIp, int port) {
		final AnyChatBaseEvent event = mBaseEvent;
		if (event != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					event.OnAnyChatConnectMessage(false);
				}
			});
		}
		return 0;
	}

	public int Login(String userName, String password) {
		return ERROR;
	}

	public int EnterRoom(int roomId, String password) {
		return ERROR;
	}

	public int LeaveRoom(int roomId) {
		return 0;
	}

	public int Logout() {
		return 0;
	}

	public int Release() {
		mBaseEvent = null;
		return 0;
	}

	public int[] GetOnlineUser() {
		return new int[0];
	}

	public int GetCameraState(int userId) {
		return 0;
	}

	public int GetUserVideoWidth(int userId) {
		return 0;
	}

	public int GetUserVideoHeight(int userId) {
		return 0;
	}

	public int QueryUserStateInt(int userId, int infoName) {
		return 0;
	}

	public int UserCameraControl(int userId, int open) {
		return ERROR;
	}

	public int UserSpeakControl(int userId, int open) {
		return ERROR;
	}

	public int SetVideoPos(int userId, Object surface, int left, int top, int right, int bottom) {
		return ERROR;
	}

	public int TransBuffer(int userId, byte[] buffer, int length) {
		return ERROR;
	}

	public int SnapShot(int userId, int flags, int param) {
		return ERROR;
	}

	public int StreamRecordCtrlEx(int userId, int startRecord, int flags, int param, String userStr) {
		return ERROR;
	}

	/** The local camera: there is none. */
	public static final class CameraHelper implements SurfaceHolder.Callback {
		public boolean hasPreviewDataReceived;

		public void SetContext(Context context) {
		}

		public int GetCameraNumber() {
			return 0;
		}

		public boolean hasCameraOpened() {
			return false;
		}

		public boolean isUsingFrontCamera() {
			return false;
		}

		public void SwitchCamera() {
		}

		public void SelectVideoCapture(int index) {
		}

		public int[] getVideoSize() {
			return new int[] { 0, 0 };
		}

		public void changePreviewSize(int[] size) {
		}

		public void releaseMem() {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	/** Audio playing and recording: there is none. */
	public static final class AudioHelper {
		public void setAudioSetting(int[] setting) {
		}

		public void ReleaseAudioPlayer() {
		}

		public void ReleaseAudioRecorder() {
		}
	}

	/** Binds surfaces to remote users' video; none arrives. */
	public static final class VideoHelper {
		private int mCount;

		/** The index of the bound surface; null unbinds and gives -1. */
		public int bindVideo(SurfaceHolder holder) {
			return holder == null ? ERROR : mCount++;
		}

		public void SetVideoUser(int index, int userId) {
		}
	}

	/** The orientation sensor: not used without a camera. */
	public static final class SensorHelper {
		public void InitSensor(Context context) {
		}

		public void DestroySensor() {
		}
	}
}
