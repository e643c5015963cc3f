/*
 * Resolves resource ids from a name and a type at run time with Resources.getIdentifier in the
 * app's own package, so code can reach resources known only by string. init must run first,
 * because each lookup uses the stored Resources and package name. An unknown name yields 0, which
 * callers such as NVideoApp test before using the id.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.content.res.Resources;

/**
 * 资源管理类 通过类型与键值可以获得资源编号
 */
public final class ResourceManager {
	private static final String CLASS_DIMEN = "dimen";
	private static final String CLASS_STYLE = "style";
	private static final String CLASS_DRAWABLE = "drawable";
	private static final String CLASS_INTEGER = "integer";
	private static final String CLASS_LAYOUT = "layout";
	private static final String CLASS_STRING = "string";
	private static final String CLASS_BOOL = "bool";
	private static final String CLASS_RAW = "raw";
	private static final String CLASS_ID = "id";
	private static final String CLASS_COLOR = "color";
	private static final String CLASS_ARRAY = "array";
	private static Resources mResources;
	private static String mAppName;
	
	public static void init(Context context) {
		// Called from NVideoApp.onCreate with the application itself as context.
		mResources = context.getResources();
		mAppName = context.getPackageName();
	}
	
	private ResourceManager() {
	}

	/**
	 * Returns 0 when no resource of that name and type exists, and otherwise reports nothing about
	 * a mistyped name.
	 */
	private static int get(String key, String resourType) {
		return mResources.getIdentifier(key, resourType, mAppName);
	}

	public static int getDimen(String key) {
		return get(key, CLASS_DIMEN);
	}

	public static int getStyle(String key) {
		return get(key, CLASS_STYLE);
	}
	
	public static int getDrawable(String key) {
		return get(key, CLASS_DRAWABLE);
	}

	public static int getInteger(String key) {
		return get(key, CLASS_INTEGER);
	}

	public static int getLayout(String key) {
		return get(key, CLASS_LAYOUT);
	}

	public static int getString(String key) {
		return get(key, CLASS_STRING);
	}

	/**
	 * 在values.xml下配置,访问时ResourceManager.getBool("XXX");
	 * 
	 * @param key
	 * @return
	 */
	public static int getBool(String key) {
		return get(key, CLASS_BOOL);
	}

	public static int getRaw(String key) {
		return get(key, CLASS_RAW);
	}

	public static int getId(String key) {
		return get(key, CLASS_ID);
	}

	public static int getColor(String key) {
		return get(key, CLASS_COLOR);
	}
	
	public static int getArray(String key) {
		return get(key, CLASS_ARRAY);
	}

}
