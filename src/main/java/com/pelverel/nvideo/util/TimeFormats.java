/*
 * Parses and formats dates with SimpleDateFormat, reads default formats from string resources, and
 * turns millisecond durations into hour, minute and second text using localized unit strings.
 */
package com.pelverel.nvideo.util;

import android.content.Context;
import android.content.res.Resources;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式化工具类
 * 
 */
public final class TimeFormats {
	
	public static long parse(String strDate, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		long time = 0;
		try {
			// On a ParseException the error is printed and 0 is returned, so callers cannot tell
			// it from the epoch.
			time = sdf.parse(strDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public static String getDefaultDateFormat() {
		Context ctx = NVideoContext.getContext();
		return ctx.getResources().getString(
				ResourceIds2.getStringId("default_date_format"));
	}
	
	/**
	 * 格式化时长
	 * 
	 * <pre>
	 * 0时0分0秒格式化为0秒
	 * 
	 * 0时0分1秒格式化为1秒
	 * 
	 * 0时1分1秒格式化为1分1秒
	 * 
	 * 1时1分1秒格式化为1时1分1秒
	 */
	public static String formatDuration(long time) {
		Context ctx = NVideoContext.getContext();
		Resources res = ctx.getResources();
		
		String ret = "";
		// Zero or negative input gives "0" followed by the seconds unit.
		if (0L >= time) {
			ret = 0
					+ res.getString(ResourceIds2
							.getStringId("time_second"));
		} else {
			// For 3661000 ms: hour 1, minute 1, second 1, so each of the three units appears once;
			// sub-second remainders are dropped.
			int hour = (int) (time / (1000 * 60 * 60));
			int minute = (int) ((time - hour * 1000 * 60 * 60) / (1000 * 60));
			int second = (int) ((time - hour * 1000 * 60 * 60 - minute
					* 1000 * 60) / 1000);

			if (hour != 0) {
				ret = hour
						+ res.getString(ResourceIds2
								.getStringId("time_hour"));
			}
			if (minute != 0) {
				ret += minute
						+ res.getString(ResourceIds2
								.getStringId("time_minute"));
			}
			// Zero parts are skipped, so a positive time under 1000 ms yields an empty string.
			if (second != 0) {
				ret += second
						+ res.getString(ResourceIds2
								.getStringId("time_second"));
			}
		}
		return ret;
	}
	
	public static String format(Long time, String format) {
		// The Long is unboxed here, and SimpleDateFormat uses the default locale and time zone.
		Date d = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(d);
	}
	
	public static String getDefaultDateTimeFormat() {
		Context ctx = NVideoContext.getContext();
		return ctx.getResources().getString(
				ResourceIds2.getStringId("default_date_time_format"));
	}
}
