/*
 * Caches one video resolution, read from the "perference_video" preferences on the first load call
 * and written back by save. applyQualityConfig overwrites it from a server quality map and saves
 * at once.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelverel.nvideo.ShareState;

import java.util.Map;

public final class ResolutionConfig {
	private static ResolutionConfig instance;
	private static SharedPreferences prefs;
	// default
	public int width = 640;
	/**
	 * load replaces both initial values and uses 720 and 480 when nothing is stored.
	 */
	public int height = 480;
	
	private ResolutionConfig() {
	}
	
	public static ResolutionConfig load(Context context) {
		if(instance == null) {
			prefs = context.getSharedPreferences("perference_video", Context.MODE_PRIVATE);
			instance = new ResolutionConfig();
			instance.width = prefs.getInt("resolution_width", 720);
			instance.height = prefs.getInt("resolution_height", 480);
		}
		return instance;
	}
	
	public static void save() {
		// Does nothing before load, which is also where prefs is opened.
		if(instance != null) {
			Editor editor = prefs.edit();
			editor.putInt("resolution_width", instance.width);
			editor.putInt("resolution_height", instance.height);
			editor.commit();
		}
	}
	
	public static void applyQualityConfig(Context context, Map<String, Object> qualityConfig) {
		if(qualityConfig != null) {
			load(context);
			Object qualityIdObject = qualityConfig.get("video_quality_id");
			// Only a map with video_quality_id is applied. It must then hold numeric screen_width
			// and screen_height, such as 1280 and 720, or the call throws. The id, parsed as a
			// Long, goes to ShareState.setTimestamp.
			if(qualityIdObject != null) {
				instance.width = Integer.valueOf(qualityConfig.get("screen_width").toString());
				instance.height = Integer.valueOf(qualityConfig.get("screen_height").toString());
				ShareState.setTimestamp(Long.valueOf(qualityConfig.get("video_quality_id").toString()));
				save();
			}
		}
	}
}
