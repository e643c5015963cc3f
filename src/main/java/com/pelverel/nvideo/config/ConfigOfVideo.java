/*
 * Keeps one process-wide video and audio settings object, read lazily from a private
 * SharedPreferences file and written back key by key. load builds the object on its first call and
 * afterwards returns that same instance, so all callers share and mutate one object.
 * save(ConfigOfVideo) writes every field through the preferences handle that load opened, so load
 * has to run first. save(Context, Map) copies a map of server values into the shared instance,
 * records the quality id in AppRunningInfo, then persists everything.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.AppRunningInfo;

import java.util.Map;

public final class ConfigOfVideo {

	/**
	 * This initializer only matters before load fills the object; when no "configMode" is stored,
	 * load sets VIDEO_MODE_CUSTOMCONFIG (1), not this 0.
	 */
	public int configMode = VIDEO_MODE_SERVERCONFIG;

	public int resolution_width = 640;

	public int resolution_height = 480;

	/**
	 * When nothing is stored, load falls back to 300000 rather than this 200000.
	 */
	public int videoBitrate = 200000;

	public int videoFps = 15;

	public int videoQuality = VIDEO_QUALITY_GOOD;

	public int videoPreset = 2;

	public int videoOverlay = 1;
	
	public int videoAutoRotation = 0;

	public int videoRotateMode = 0;

	public int fixColorDeviation = 0;

	public int enableP2P = 1;

	public int streamSmoothPlayMode = 1;
	
	public int enableAEC = 1;

	public int nsctrl = 1;
	
	public int useARMv6Lib = 0;
	
	public int useHWCodec = 0;
	
	public int videoShowGPURender = 0;
	
	public int videoShowDriver = 5;
	
	public int videoCaptDriver = 3;
	
	public int audioPlayDriver = 3;
	
	public int audioRecdDriver = 3;

	public static final int VIDEO_MODE_SERVERCONFIG = 0;

	public static final int VIDEO_MODE_CUSTOMCONFIG = 1;

	public static final int VIDEO_QUALITY_NORMAL = 2;

	public static final int VIDEO_QUALITY_GOOD = 3;

	public static final int VIDEO_QUALITY_BEST = 4;

	private static final String PERFERENCE_VIDEO = "perference_video";

	/**
	 * Returned by every load after the first; it is created without any lock, so two threads
	 * calling load at once could each build their own instance.
	 */
	private static ConfigOfVideo mConfigOfVideo;

	/**
	 * Assigned only inside load, and save(ConfigOfVideo) dereferences it, so calling save before
	 * any load throws NullPointerException.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * Private, so instances come only from load.
	 */
	private ConfigOfVideo() {
		super();
	}

	public static void save(Context context, Map<String, Object> map) {
		if (map != null) {
			// The new values go straight into the shared cached instance, so other holders of it
			// see them even before they are persisted.
			ConfigOfVideo config = ConfigOfVideo.load(context);
			// The update is skipped unless "video_quality_id" is present. Once it is, frame_rate,
			// screen_width, screen_height, bit_rate, video_quality and video_preset must all be
			// present too, because a missing key makes toString throw NullPointerException. Each
			// value must also parse as an int: an Integer 20 or the string "20" both give videoFps
			// 20, while "20.5" throws NumberFormatException.
			if (map.get("video_quality_id") != null) {
				config.videoFps = Integer.valueOf(map.get("frame_rate")
						.toString());
				config.resolution_width = Integer.valueOf(map.get("screen_width")
						.toString());
				config.resolution_height = Integer.valueOf(map.get("screen_height")
						.toString());
				config.videoBitrate = Integer.valueOf(map.get("bit_rate").toString());
				config.videoQuality = Integer.valueOf(map.get("video_quality")
						.toString());
				config.videoPreset = Integer.valueOf(map.get("video_preset")
						.toString());

				AppRunningInfo.setVideoQualityId(Long.valueOf(map.get("video_quality_id").toString()));
				// Persists every field, including those this map did not set.
				ConfigOfVideo.save(config);
			}
		}
	}

	public static void save(ConfigOfVideo configOfVideo) {
		if (configOfVideo != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("configMode", configOfVideo.configMode);
			editor.putInt("resolution_width", configOfVideo.resolution_width);
			editor.putInt("resolution_height", configOfVideo.resolution_height);
			editor.putInt("videoBitrate", configOfVideo.videoBitrate);
			editor.putInt("videoFps", configOfVideo.videoFps);
			editor.putInt("videoQuality", configOfVideo.videoQuality);
			editor.putInt("videoPreset", configOfVideo.videoPreset);
			editor.putInt("videoOverlay", configOfVideo.videoOverlay);
			// Several keys are spelled differently from their fields (VideoRotateMode,
			// FixColorDeviation, VideoCapDriver, audioRecordDriver). load reads the same
			// spellings, so changing a key here without changing it there makes the stored value
			// unreachable.
			editor.putInt("VideoRotateMode", configOfVideo.videoRotateMode);
			editor.putInt("FixColorDeviation", configOfVideo.fixColorDeviation);
			editor.putInt("videoAutoRotation", configOfVideo.videoAutoRotation);
			editor.putInt("enableP2P", configOfVideo.enableP2P);
			editor.putInt("useARMv6Lib", configOfVideo.useARMv6Lib);
			editor.putInt("streamSmoothPlayMode", configOfVideo.streamSmoothPlayMode);
			editor.putInt("enableAEC", configOfVideo.enableAEC);
			editor.putInt("nsctrl", configOfVideo.nsctrl);
			editor.putInt("useHWCodec", configOfVideo.useHWCodec);
			editor.putInt("videoShowGPURender", configOfVideo.videoShowGPURender);
			editor.putInt("videoShowDriver", configOfVideo.videoShowDriver);
			editor.putInt("VideoCapDriver", configOfVideo.videoCaptDriver);
			editor.putInt("audioPlayDriver", configOfVideo.audioPlayDriver);
			editor.putInt("audioRecordDriver", configOfVideo.audioRecdDriver);
			// commit writes synchronously on the calling thread, and its boolean result is
			// ignored.
			editor.commit();
		}
	}

	/**
	 * 从缓存中读出来，如果为空就初始化一个
	 */
	public static ConfigOfVideo load(Context context) {
		// Once the instance is cached, the context argument is not used.
		if (mConfigOfVideo != null) {
			return mConfigOfVideo;
		} else {
			mSharedPreferences = context.getSharedPreferences(PERFERENCE_VIDEO,
					Context.MODE_PRIVATE);
			mConfigOfVideo = new ConfigOfVideo();
			mConfigOfVideo.configMode = mSharedPreferences.getInt("configMode",
					VIDEO_MODE_CUSTOMCONFIG);
			mConfigOfVideo.resolution_width = mSharedPreferences.getInt(
					"resolution_width", 640);
			mConfigOfVideo.resolution_height = mSharedPreferences.getInt(
					"resolution_height", 480);
			mConfigOfVideo.videoBitrate = mSharedPreferences.getInt("videoBitrate",
					300000);
			mConfigOfVideo.videoFps = mSharedPreferences.getInt("videoFps", 15);
			mConfigOfVideo.videoQuality = mSharedPreferences.getInt("videoQuality",
					VIDEO_QUALITY_GOOD);
			mConfigOfVideo.videoPreset = mSharedPreferences.getInt("videoPreset",
					2);
			mConfigOfVideo.videoOverlay = mSharedPreferences.getInt("videoOverlay",
					1);
			mConfigOfVideo.videoRotateMode = mSharedPreferences.getInt(
					"VideoRotateMode", 0);
			mConfigOfVideo.fixColorDeviation = mSharedPreferences.getInt(
					"FixColorDeviation", 0);
			mConfigOfVideo.videoAutoRotation = mSharedPreferences.getInt(
					"videoAutoRotation", 0);
			mConfigOfVideo.enableP2P = mSharedPreferences.getInt("enableP2P", 1);
			mConfigOfVideo.useARMv6Lib = mSharedPreferences.getInt("useARMv6Lib", 0);
			mConfigOfVideo.streamSmoothPlayMode = mSharedPreferences.getInt("streamSmoothPlayMode", 1);
			mConfigOfVideo.enableAEC = mSharedPreferences.getInt("enableAEC", 1);
			mConfigOfVideo.nsctrl = mSharedPreferences.getInt("nsctrl", 1);
			mConfigOfVideo.useHWCodec = mSharedPreferences.getInt("useHWCodec", 0);
			mConfigOfVideo.videoShowGPURender = mSharedPreferences.getInt("videoShowGPURender", 0);
			mConfigOfVideo.videoShowDriver = mSharedPreferences.getInt("videoShowDriver", 5);
			mConfigOfVideo.videoCaptDriver = mSharedPreferences.getInt("VideoCapDriver", 3);
			mConfigOfVideo.audioPlayDriver = mSharedPreferences.getInt("audioPlayDriver", 3);
			mConfigOfVideo.audioRecdDriver = mSharedPreferences.getInt("audioRecordDriver", 3);
			return mConfigOfVideo;
		}
	}
}
