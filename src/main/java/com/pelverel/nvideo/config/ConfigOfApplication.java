/*
 * Reads build-time settings from the app resources once in init and exposes them through static
 * getters, so init must run before any getter, URL builder or isServiceCompany is used. init picks
 * the release or test server host and ports by the release flag, builds the HTTP base URL from
 * them, and on TV terminals also reads the system-version flag and the QR-code host. The app
 * version name comes from the package manager, and its last dot-separated segment becomes the
 * version code.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.R;
import com.pelverel.nvideo.ResourceManager;

import java.util.Map;
import java.util.Set;

/**
 * application environment configuration
 * */
public final class ConfigOfApplication {

	public static final String SERVICE_COMPANY_NWT = "NWT";
	public static final String SERVICE_COMPANY_CMCC = "CMCC";
	
	public static boolean isRelease = false;
	
	/** 判断配置的运营商名称是否与给定的一致 */
	public static boolean isServiceCompany(String scompany) {
		// Needs mContext from init; the resource is looked up by name through ResourceManager and
		// compared ignoring case, so the argument must not be null.
		Resources mRes = mContext.getResources();
		String company_name = mRes.getString(ResourceManager.getString("service_company_name"));
		return scompany.equalsIgnoreCase(company_name);
	}
	
	private static boolean isDebug = true;
	
	private static boolean isHardwareCodecEnable = false;
	
	public static boolean isHardwareCodecEnable() {
		return isHardwareCodecEnable;
	}

	private static int APP_VERSION_CODE;

	private static String APP_VERSION_NAME;

	public static final int TERMINAL_TYPE_NONE = -1;
	public static final int TERMINAL_TYPE_PHONE = 0;
	public static final int TERMINAL_TYPE_TV = 1;
	public static final int TERMINAL_TYPE_PC = 6;

	/**
	 * Set from the terminal_type_id integer resource in init and compared against the
	 * TERMINAL_TYPE_ constants; it is zero until init runs, which reads as the phone type.
	 */
	private static int TERMIANL_TYPE_ID;

	public static final int getAppVersionCode() {
		return APP_VERSION_CODE;
	}

	public static final String getAppVersionName() {
		return APP_VERSION_NAME;
	}

	public static int getTerminalType() {
		return TERMIANL_TYPE_ID;
	}

	/** tag,check the terminal is phone */
	public static boolean isTerminalPhone() {
		return getTerminalType() == TERMINAL_TYPE_PHONE;
	}

	/** tag,check the terminal is TV */
	public static boolean isTv() {
		return TERMINAL_TYPE_TV == getTerminalType();
	}
	
	private static boolean isVideoSurveillance = false;
	
	/** tag,check the terminal is for video surveillance */
	public static boolean isVideoSurveillance() {
		return isVideoSurveillance;
	}
	
	/**
	 * Read from resources only on TV terminals; elsewhere it keeps its default false.
	 */
	private static boolean isVerdionSystem;

	/** check the version is system or normal */
	public static boolean isVersionSystem() {
		return isVerdionSystem;
	}

	/** check the version is debug or release */
	public static boolean isDebug() {
		return isDebug;
	}

	public static final int MAX_CALL_WAITING_TIME = 30000;
	public static final int UPDATE_MODE_DEFAULT = 0;
	public static final int UPDATE_MODE_TELECOM = 1;
	public static final int UPDATE_MODE_CMCC = 2;
	public static final int GRADE_SERVICE_WAITING_TIME = 60000;
	/** 同意绑定盒子等待超时时间 */
	public static final int AGREE_BINDING_BOX_WAITING_TIME = 60000;
	/** 同意导入亲情号等待超时时间 */
	public static final int AGREE_IMPORT_RELATIVES_WAITING_TIME = 60000;

	private static Context mContext;

	private static String tcpServerIp;

	private static int tcpServerPort;

	public static final String getTcpServerIp() {
		return tcpServerIp;
	}

	public static final int getTcpServerPort() {
		return tcpServerPort;
	}

	public static void init(Context context) {
		mContext = context;
		/** 读取资源中的配置 */
		Resources res = mContext.getResources();

		isHardwareCodecEnable = res.getBoolean(ResourceManager.getBool("hardware_codec_enable"));
		
		isDebug = res.getBoolean(ResourceManager.getBool("debug"));

		isRelease = res.getBoolean(ResourceManager.getBool("release"));
		
		isVideoSurveillance = res.getBoolean(ResourceManager.getBool("video_surveillance"));

		TERMIANL_TYPE_ID = res.getInteger(ResourceManager.getInteger("terminal_type_id"));

		/** 如果当前为正式版本 */
		tcpServerIp = res.getString(ResourceManager.getString(isRelease ? "tcpReleaseServer"
				: "tcpTestServer"));

		BASE_URL = "http://"+ tcpServerIp + ":"	+ res.getInteger(ResourceManager.getInteger(isRelease ? "fileServerPort" : "fileServerPortTest")) + "/httpService/";
		tcpServerPort = res.getInteger(ResourceManager.getInteger(isRelease ? "tcpServerPort"
				: "tcpServerPortTest"));
		
		// Relies on TERMIANL_TYPE_ID having been read above; on other terminals BASE_URL_QRCODE
		// stays null.
		if(isTv()){
			isVerdionSystem = res.getBoolean(ResourceManager.getBool("version_system"));
			BASE_URL_QRCODE = "http://" + res.getString(ResourceManager.getString(isRelease ? "qrcodeReleaseServer" : "qrcodeTestServer"));
		}
		
		// If the package lookup fails, the version name and code keep their previous values, null
		// and zero before the first init.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			if (packageInfo != null) {
				APP_VERSION_NAME = packageInfo.versionName;
				// The version code is the number after the last dot of the version name, e.g.
				// x.y.37 gives 37; a name without a dot is parsed whole because lastIndexOf
				// returns -1.
				APP_VERSION_CODE = Integer
						.parseInt(APP_VERSION_NAME.substring(APP_VERSION_NAME
								.lastIndexOf('.') + 1));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	private static String BASE_URL;
	
	private static String BASE_URL_QRCODE;
	
	public static String getUploadImageAddress() {
		 
		// ACCOUNT_RELATIVE_ID is read each time this is called.
		return BASE_URL + "uploadHead?sendId=" + AppRunningInfo.ACCOUNT_RELATIVE_ID;
	}

	public static String getUploadLogAddress() {
		return BASE_URL + "sendErrorLog";
	}

	public static String getDownLoadAddress(Long sendId, Long createtime) {
		// A null sendId is sent as 0.
		sendId = sendId == null ? 0 : sendId;
		return BASE_URL + "getHead?sendId=" + sendId + "&photoTime="
				+ createtime;
	}
	
	public static String getQRcodeAddressOfTVLogin(Map<String, Object> map){
		String addres = BASE_URL_QRCODE + "/qrcode/toLoginPage?";
		StringBuffer sb = new StringBuffer(addres);
		// Each entry is appended as key=value& and the release flag last as rv=1 or rv=0, e.g.
		// {id=5} in release gives ...toLoginPage?id=5&rv=1; a null or empty map returns the bare
		// address without rv.
		if(map!=null && !map.isEmpty()){
			Set<String> keys = map.keySet();
			for(String key : keys){
				sb.append(key+"=");
				sb.append(map.get(key)+"&");
			}
			sb.append("rv=" + (isRelease ? "1" : "0"));
			addres = sb.toString();
		}
		return addres;
	}

	public static String getPackageName() {
		return mContext.getPackageName();
	}

	public static String getShortName() {
		return mContext.getString(R.string.app_short_name);
	}
	
}
