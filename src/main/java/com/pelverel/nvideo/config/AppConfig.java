/*
 * Loads the app's configuration once from Android resources into static fields and hands it out
 * through getters and URL builders. init must run first: before it, strings are null, numbers 0
 * and debug true, and methods that use the context throw NullPointerException. init reads the
 * flags, then picks a server entry from the release or test list. It spreads that entry's host and
 * ports over the HTTPS, SIP, MQTT, web and API settings, then reads the version name and the
 * device locale. The URL builders only format these fields.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.util.ToolKit;

public final class AppConfig
{
	/**
	 * Set by init and needed by getAppPackageName, getAppShortName and isServiceCompany.
	 */
	private static Context appContext;
	private static int terminalType;
	private static String country;
	private static String terminalTypeName;
	private static boolean videoSurveillance;
	private static boolean versionSystem;
	private static boolean debug = true;
	public static boolean release = false;
	private static String serverHost;
	private static boolean serverSecure;
	private static int httpsPort;
	private static int httpsTimeout;
	private static boolean sipEncrypt;
	private static String sipHost;
	private static int sipPort;
	private static int sipSecurePort;
	private static String mqttHost;
	private static int mqttPort;
	private static int mqttKeepAlive;
	private static int httpPort;
	private static String apiHost;
	private static int apiPort;
	private static String apiPath;
	private static String signType;
	private static boolean reduceLocalResolution;
	private static boolean reduceRemoteResolution;
	private static boolean generateDownloadQrcode;
	private static boolean checkSerialNumberIfLocal;
	private static boolean canCheckUpdate;
	private static String webHost;
	private static int webPort;
	private static int buildNumber;
	private static String versionName;
	private static boolean initialized = false;
	private static boolean supportSwitchToTv;
	private static boolean cameraErrorToastEnabled;
	
	/** 是否检查本地序列号文件 **/
	public static boolean isCheckSerialNumberIfLocal()
	{
		return checkSerialNumberIfLocal;
	}
	
	/** 本地是否降低分辨率 */
	public static boolean isReduceLocalResolution()
	{
		return reduceLocalResolution;
	}
	
	/** 客户端请求时是否限制分辨率 **/
	public static boolean isReduceRemoteResolution()
	{
		return reduceRemoteResolution;
	}
	
	/** 是否需要创建带二维码的下载图片 **/
	public static boolean isGenerateDownloadQrcode()
	{
		return generateDownloadQrcode;
	}
	
	public static String getWebHost()
	{
		return webHost;
	}
	
	/** Whether a failure to open the camera during a call is shown as a toast. */
	public static boolean isCameraErrorToastEnabled()
	{
		return cameraErrorToastEnabled;
	}
	
	public static boolean isCanCheckUpdate()
	{
		return canCheckUpdate;
	}
	
	public static int getWebPort()
	{
		return webPort;
	}
	
	public static String getBugReportUrl()
	{
		// Uses HTTPS on the server host and HTTPS port, unlike the http builders, which use the
		// web host and port.
		return String.format("https://%s:%d%s", serverHost, httpsPort,
				"/sip_web_server/feedback/bugReport");
	}
	
	public static String getServerUrl()
	{
		int apiPort = getApiPort();
		return apiPort != 0 ? String.format("http://%s:%d%s", getApiHost(),
				apiPort, getApiPath()) : String.format("http://%s%s",
				getApiHost(), getApiPath());
	}
	
	public static String getAppPackageName()
	{
		return appContext.getPackageName();
	}
	
	public static String getAppShortName()
	{
		return appContext.getString(ResourceIds.string.app_short_name);
	}
	
	public static final int getBuildNumber()
	{
		return buildNumber;
	}
	
	public static String getAvatarUrl(long relativeId, long lastModifyTime)
	{
		// Both ids are formatted with %d into the query string.
		return String.format("https://%s:%d%s?relativeId=%d&lastModifyTime=%d",
				serverHost, httpsPort,
				"/sip_web_server/avatar/getAvatarById", relativeId,
				lastModifyTime);
	}
	
	public static String getSystemMessageUrl(Long systemMsgId)
	{
		// A null systemMsgId is formatted by %s as the text "null".
		return String.format("http://%s:%d%s?%s=%s", getWebHost(),
				getWebPort(),
				"/sip_web_server/systemMessage/getDetailOfSystemMessage",
				"system_message_id", systemMsgId);
	}
	
	public static synchronized void init(Context appContext0)
	{
		// initialized is set before anything is read, so a second call returns at once even if the
		// first one threw part-way.
		if (initialized)
			return;
		initialized = true;
		appContext = appContext0;
		Resources appResources = appContext.getResources();
		debug = appResources
				.getBoolean(ResourceIds2.getBoolId("debug"));
		release = appResources.getBoolean(ResourceIds2
				.getBoolId("release"));
		videoSurveillance = appResources.getBoolean(ResourceIds2
				.getBoolId("video_surveillance"));
		terminalType = appResources.getInteger(ResourceIds2
				.getIntegerId("terminal_type_id"));
		// version_system is read only for TV terminals, so terminalType has to be loaded first. On
		// other terminals versionSystem stays false.
		if (isTvTerminal())
		{
			versionSystem = appResources.getBoolean(ResourceIds2
					.getBoolId("version_system"));
		}
		/* the https configure */
		int arrayResourceId = appResources.getInteger(ResourceIds2
				.getIntegerId("server_host_index"));
		// server_host_index picks a position in the release or test list. That position holds the
		// id of another array resource, so the list is recycled before the entry itself is opened.
		String bindArray = release ? "server_config_list_release"
				: "server_config_list_test";
		TypedArray servers = appResources
				.obtainTypedArray(ResourceIds2.getArrayId(bindArray));
		arrayResourceId = servers.getResourceId(arrayResourceId, 0);
		servers.recycle();
		
		TypedArray server = appResources
				.obtainTypedArray(arrayResourceId);
		// Entry layout by position: 0 host, 1 secure flag, 2 HTTPS port (8443 if absent), 3 SIP
		// port (50060), 4 SIP secure port (50062), 5 MQTT port (1883), 6 HTTP port (80), 7 API
		// host, 8 API port (80), 9 API path.
		serverHost = server.getString(0);
		serverSecure = server.getBoolean(1, false);
		httpsPort = server.getInteger(2, 8443);
		httpsTimeout = appResources.getInteger(ResourceIds2
				.getIntegerId("https_timeout"));
		sipEncrypt = appResources.getBoolean(ResourceIds2
				.getBoolId("sip_encrypt"));
		// The SIP, MQTT and web settings reuse the server host, and the web port is the HTTP port.
		sipHost = serverHost;
		sipPort = server.getInteger(3, 50060);
		sipSecurePort = server.getInteger(4, 50062);
		mqttHost = serverHost;
		mqttPort = server.getInteger(5, 1883);
		mqttKeepAlive = appResources.getInteger(ResourceIds2
				.getIntegerId("mqtt_keep_alive"));
		httpPort = server.getInteger(6, 80);
		webHost = serverHost;
		webPort = httpPort;
		apiHost = server.getString(7);
		// An empty or missing API host falls back to the server host.
		apiHost = !TextUtils.isEmpty(apiHost) ? apiHost : serverHost;
		apiPort = server.getInteger(8, 80);
		apiPath = server.getString(9);
		server.recycle();
		
		signType = appResources.getString(ResourceIds2
				.getStringId("sign_type"));
		reduceLocalResolution = appResources.getBoolean(ResourceIds2
				.getBoolId("reduce_local_resolution"));
		reduceRemoteResolution = appResources.getBoolean(ResourceIds2
				.getBoolId("reduce_remote_resolution"));
		generateDownloadQrcode = appResources.getBoolean(ResourceIds2
				.getBoolId("generate_download_qrcode"));
		supportSwitchToTv = appResources.getBoolean(ResourceIds2
				.getBoolId("support_switch_to_tv"));
		checkSerialNumberIfLocal = appResources.getBoolean(ResourceIds2
				.getBoolId("check_serial_number_if_local"));
		canCheckUpdate = appResources.getBoolean(ResourceIds2
				.getBoolId("can_check_update"));
		cameraErrorToastEnabled = appResources.getBoolean(ResourceIds2
				.getBoolId("camera_error_toast_enabled"));
		try
		{
			PackageInfo packageInfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(),
							0);
			// A null package info ends init here, which leaves country and terminalTypeName unset.
			if (packageInfo == null)
				return;
			versionName = packageInfo.versionName;
			/* Compute the build Number */
			String buildNumberStr = versionName
					.substring(versionName.lastIndexOf('.') + 1);
			// The build number is the part after the last dot, so "2.3.145" gives 145. A name with
			// no dot is parsed whole. A non-numeric tail makes parseInt throw
			// NumberFormatException, which the catch below does not cover.
			buildNumber = Integer.parseInt(buildNumberStr);
		} catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		// The locale's country in lower case, so "CN" becomes "cn".
		country = appContext0.getResources().getConfiguration().locale
				.getCountry().toLowerCase();
		/* 终端类型名称 */
		switch (terminalType)
		{
			// Type ids map to names: 0 PHONE, 1 TV, 6 PC. Any other id gets an empty name.
			case 0:
				terminalTypeName = "PHONE";
				break;
			case 1:
				terminalTypeName = "TV";
				break;
			case 6: 
				terminalTypeName = "PC";
				break;
			default:
				terminalTypeName = "";
				break;
		}
	}
	
	public static boolean hasMetaDataValue(Context localContext, String key,
			String value)
	{
		// False when the meta-data key is absent, otherwise a case-insensitive match.
		String str = ToolKit.getMetaData(localContext, key);
		if (str == null)
			return false;
		return str.equalsIgnoreCase(value);
	}
	
	public static boolean isServiceCompany(String paramString)
	{
		// Case-insensitive comparison with the service_company_name string. A null argument throws
		// NullPointerException.
		return paramString.equalsIgnoreCase(appContext
				.getResources().getString(
						ResourceIds2
								.getStringId("service_company_name")));
	}
	
	public final static String getVersionName()
	{
		return versionName;
	}
	
	public static String getQrLoginUrl(String strKey)
	{
		return String.format("http://%s:%d%s?%s=%s", getWebHost(),
				getWebPort(), "/sip_web_server/qrCodeLogin/toLoginPage",
				"connect_token", strKey);
	}
	
	public static int getTerminalType()
	{
		return terminalType;
	}
	
	public static String getTerminalTypeName()
	{
		return terminalTypeName;
	}
	
	public static String getCountry()
	{
		return country;
	}
	
	public static boolean isPhoneTerminal()
	{
		// Type 0 is the terminal init names PHONE.
		return getTerminalType() == 0;
	}
	
	public static boolean isTvTerminal()
	{
		return 1 == getTerminalType();
	}
	
	/**
	 * 判断是否为远程监控项目
	 * 
	 * @return 结果 true:表明项目为远程监控项目
	 *         false:表明不是远程监控项目
	 */
	public static boolean isVideoSurveillance()
	{
		return videoSurveillance;
	}
	
	/**
	 * 系统版本，仅在 TV 终端上读取配置。
	 */
	public static boolean isVersionSystem()
	{
		return versionSystem;
	}
	
	public static boolean isDebug()
	{
		return debug;
	}
	
	/** 服务器主机 */
	public final static String getServerHost()
	{
		return serverHost;
	}
	
	/** https请求端口号 */
	public final static int getHttpsPort()
	{
		return httpsPort;
	}
	
	public static int getHttpPort()
	{
		return httpPort;
	}
	
	public final static int getHttpsTimeout()
	{
		return httpsTimeout;
	}
	
	public final static boolean isSipEncrypt()
	{
		return sipEncrypt;
	}
	
	public final static String getSipHost()
	{
		return sipHost;
	}
	
	public final static int getSipPort()
	{
		return sipPort;
	}
	
	public final static int getSipSecurePort()
	{
		return sipSecurePort;
	}
	
	public static String getMqttHost()
	{
		return mqttHost;
	}
	
	public static int getMqttPort()
	{
		return mqttPort;
	}
	
	public static int getMqttKeepAlive()
	{
		return mqttKeepAlive;
	}
	
	public static String getApiHost()
	{
		return apiHost;
	}
	
	public static int getApiPort()
	{
		return apiPort;
	}
	
	public static String getApiPath()
	{
		return apiPath;
	}
	
	public static String getSignType()
	{
		return signType;
	}
	
	public static boolean isServerSecure()
	{
		return serverSecure;
	}
}
