/*
 * Gathers device identity for the video service (SIM, telephony, network, Wi-Fi, serial, hardware
 * and OS) into one static map, and lets subclasses change SIM, audio, phone-number and upgrade
 * behaviour. getTerminalInfo builds the map on its first call by pulling stored register data or
 * subclass SIM data, then each device probe. Later calls return copies until cLearTerminalInfoMap
 * drops it. updateTerminalInfo and saveRegisterInfoAfterLogin keep the map's phone number and the
 * register table in step after login. All instances and subclasses share that one map.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelverel.nvideo.db.TableRegisterInfo;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.service.INVideoService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;

public abstract class TerminalAbstract implements INVideoService {

	private static final String TAG = "TerminalAbstract";

	private static final String ETH0 = "eth0";
	private static final String ETH0_ADDRESS = "/sys/class/net/eth0/address";
	/** 系统平台 */
	private static final String OS_NAME = "Android";

	/**
	 * Static, so every terminal instance reads and writes the same map; it stays null until
	 * getTerminalInfo first builds it or after cLearTerminalInfoMap.
	 */
	protected static Map<String, Object> mTerminalInfoMap;
	protected String mPhoneNumber;
	/**
	 * Taken from the application context when the instance is created, so it is set before any
	 * probe below runs.
	 */
	protected Context mContext = NVideoApp.getContext();

	/**
	 * 手机是否已经初始化OK
	 */
	public boolean isInitedOK() {
		// Base terminals report ready at once; subclasses that must wait on an asynchronous login
		// override this.
		return true;
	}

	protected String[] getSimCardInfo() {
		// Uses the subclass's getPhoneNumber, so whatever that lookup does, such as starting a
		// login, happens here first.
		return getSimCardInfo(getPhoneNumber());
	};
	
	/** 终端音视频支持的模式 */
	public abstract int[] getAudioMode();

	public abstract boolean isSimCardReady();
	
	protected abstract int getTerminalType();

	/**
	 * @return 可以自动升级True, 否则False
	 */
	protected boolean canAutoUpdate(int updateMode) {
		return false;
	};

	/**
	 * 升级版本
	 * 
	 * @param downloadUrl
	 * @param newVersion
	 * @param oldVersion
	 * @return 是否支持升级
	 */
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		// With the base canAutoUpdate this always returns false, so no upgrade is attempted unless
		// a subclass overrides one of the two methods.
		return canAutoUpdate(updateMode);
	}
	
	public abstract void reset();

	public abstract String getPhoneNumber();

	/** 终端特性: none here, so no HDMI state (2) and no switchable sound card (4) */
	public int getTerminalFeature() {
		return 0;
	}

	/** 显示器是否开启: an unknown state counts as on */
	public boolean isMonitorPowerOn() {
		return true;
	}

	/** 是否切换音频: no sound card to switch */
	public boolean changeAudioDirection() {
		return false;
	}

	protected abstract void addSimCards();

	protected abstract String[] getSimCardInfo(final String number);

	private String[] getWifiInfo() {
		// Slots are fixed as mac, ssid and ip, which is the order addWifiInfo reads them in.
		final String[] info = new String[3]; // mac, ssid, ip
		boolean isExecuted = false;
		final WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		final int state = wifi.getWifiState();
		
		// If Wi-Fi is off or turning off, it is switched on just for the read and switched back
		// off at the end, leaving the radio as it was found.
		if (WifiManager.WIFI_STATE_ENABLED != state && WifiManager.WIFI_STATE_ENABLING != state) {
			wifi.setWifiEnabled(true);
			isExecuted = true;
		}
		
		final WifiInfo wInfo = wifi.getConnectionInfo();
		final String mac = wInfo.getMacAddress();
		// A null or empty MAC becomes an empty string; any other MAC is stored upper-cased.
		info[0] = (null == mac) || "".equals(mac) ? "" : mac.toUpperCase();
		info[1] = wInfo.getSSID();
		info[2] = ToolKit.intToIp(wInfo.getIpAddress());
		
		if (isExecuted) {
			wifi.setWifiEnabled(false);
		}
		
		return info;
	}

	public static String getHostIp() {
		// Keyed by interface name, so each interface keeps only the last non-loopback IPv4 address
		// it lists.
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				for (Enumeration<InetAddress> ipAddr = intf.getInetAddresses(); ipAddr.hasMoreElements();) {
					InetAddress inetAddress = ipAddr.nextElement();
					String hostAddress = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(hostAddress)) {
						map.put(name, hostAddress);
					}
				}
			}
			// Prefers eth0; otherwise it takes whichever value the hash map yields first. With no
			// IPv4 interface the array is empty, the index throws, and the catch makes the method
			// return null.
			return map.containsKey(ETH0) ? map.get(ETH0) : (String) map.values().toArray()[0];
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * 读取文件内容
	 * 
	 * @param filePath
	 *            需要读取的文件路径
	 * @return 文件内容
	 * @throws IOException
	 */
	private String loadFileAsString(String filePath) throws java.io.IOException {
		File file = new File(filePath);
		// A missing file gives null rather than an exception; callers treat null as no address.
		if (file.exists()) {
			final int BUFLEN = 1024;
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			char[] buf = new char[BUFLEN];
			int numRead = 0;
			String readData = null;
			// Reads in chunks of 1024 characters until end of file, so a short sysfs file such as
			// a MAC address takes one pass.
			while ((numRead = reader.read(buf)) != -1) {
				readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		} else {
			return null;
		}
	}

	/**
	 * 取得本机以太网MAC地址
	 * 
	 * @return 本机以太网MAC地址
	 */
	private String getEtherNetMacAddress() {
		String etherMacString = "";
		try {
			String mac = loadFileAsString(ETH0_ADDRESS);
			if (null == mac) {
				etherMacString = "";
			} else {
				// Keeps the first 17 characters, the length of six colon-separated hex pairs,
				// which drops the trailing newline of the sysfs file.
				etherMacString = mac.toUpperCase().substring(0, 17);
			}
		} catch (java.io.IOException ex) {
			etherMacString = "";
		}

		return etherMacString;
	}

	/**
	 * 取得产品序列号
	 * 
	 * @return
	 */
	private String getSerialNo() {
		try {
			// Reads the system property through reflection; any failure is printed and gives an
			// empty string.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String s = (String) get.invoke(c, "ro.serialno");
			if (null != s) {
				return s;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private String getDeviceId() {
		final TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String id = telMgr.getDeviceId();
		// A null device id, for example on a device with no telephony, is stored as an empty
		// string so the map never holds null here.
		if (null == id) {
			id = "";
		}
		return id;
	}

	private String getHardware() {
		return new StringBuilder().append(android.os.Build.HARDWARE).append("/").append(android.os.Build.BOARD)
				.append("/").append(android.os.Build.DEVICE).append("/").append(android.os.Build.CPU_ABI).append("/")
				.append(android.os.Build.CPU_ABI2).append("/").append(android.os.Build.MODEL).toString();
	}
	
	/**
	 * Index 0 writes plain keys and other indexes add a suffix, so index 2 gives phone_number2,
	 * sim_serial_number2 and subscriber_id2. An empty number leaves any existing phone key alone,
	 * while serial and subscriber are always written.
	 */
	protected static void addSimCardInfo(int index, final String[] info) {
		if (!"".equals(info[0])) {
			mTerminalInfoMap.put(new StringBuilder().append("phone_number").append(0 == index ? "" : String.valueOf(index)).toString(), info[0]);
		}
		mTerminalInfoMap.put(new StringBuilder().append("sim_serial_number").append(0 == index ? "" : String.valueOf(index)).toString(), info[1]);
		mTerminalInfoMap.put(new StringBuilder().append("subscriber_id").append(0 == index ? "" : String.valueOf(index)).toString(), info[2]);
	}

	protected static void addWifiInfo(final String[] info) {
		mTerminalInfoMap.put("mac_wifi", info[0]);
		mTerminalInfoMap.put("wifi_ssid", info[1]);
		mTerminalInfoMap.put("wifi_ip", info[2]);
	}

	protected String[] getRegisterInfo() {
		// Returns the stored register row, or null when none exists, which makes getTerminalInfo
		// fall back to live SIM data.
		return TableRegisterInfo.getRegisterInfo();
	}

	public Map<String, Object> getTerminalInfo() {
		if (null != mTerminalInfoMap) {
			final Map<String, Object> infoMap = new HashMap<String, Object>();
			// After the first build, callers get a copy, so their changes do not reach the shared
			// map.
			infoMap.putAll(mTerminalInfoMap);
			return infoMap;
		} else {
			// The map is assigned before subclass hooks run because addSimCards and the SIM
			// helpers write straight into it. The first caller receives the live map, not a copy.
			mTerminalInfoMap = new HashMap<String, Object>();
			String[] simInfo = getRegisterInfo();
			if (null == simInfo) {
				simInfo = getSimCardInfo();
			}
			addSimCardInfo(0, simInfo);
			// Lets a subclass add further cards or a card count after the primary SIM at index 0.
			addSimCards();
			
			mTerminalInfoMap.put("device_id", getDeviceId());
			mTerminalInfoMap.put("local_ip_address", getHostIp());
			mTerminalInfoMap.put("serial_no", getSerialNo());
			mTerminalInfoMap.put("mac_ethernet", getEtherNetMacAddress());
			addWifiInfo(getWifiInfo());
			mTerminalInfoMap.put("os_name", TerminalAbstract.OS_NAME);
			mTerminalInfoMap.put("os_version", android.os.Build.VERSION.RELEASE);
			mTerminalInfoMap.put("hardware", getHardware());
			mTerminalInfoMap.put("service_company_name",
					mContext.getResources().getString(
							ResourceManager.getString("service_company_name")));
			
			dumpTerminalInfo();
			return mTerminalInfoMap;
		}
	}

	/**
	 * 用户登陆成功后将sim卡信息保存入库
	 * 
	 * @param id
	 *            用户登陆名
	 */
	public void saveRegisterInfoAfterLogin(String id) {
		// The login id is normalised to a phone number before it is compared with the stored one.
		final String phoneNumber = ToolKit.getPhoneNumber(id, null);
		final String[] simInfo = getRegisterInfo();
		// Nothing is written when the stored number already equals the login number; a missing row
		// or empty number counts as different.
		if (null == simInfo || null == simInfo[0] || 0 == simInfo[0].length() || !phoneNumber.equals(simInfo[0])) {
			mPhoneNumber = phoneNumber;
			updateTerminalInfo(phoneNumber);
			final String[] cardInfo = getSimCardInfo(phoneNumber);
			TableRegisterInfo.insertRegisterInfo(cardInfo);
		}
	}

	/**
	 * 更新终端信息
	 * 
	 * @param phone_number
	 *            终端手机号
	 */
	protected void updateTerminalInfo(String phone_number) {
		final String phoneNumber = ToolKit.getPhoneNumber(phone_number, null);
		// Builds the map first, so the comparison below always has a map to read.
		if (null == mTerminalInfoMap) {
			getTerminalInfo();
		}
		final String oldPhoneNumber = (String) mTerminalInfoMap.get("phone_number");
		// Compared ignoring case; only a changed number refreshes the SIM serial and subscriber id
		// and stores a new register row. The number itself is written in every case.
		if (null == oldPhoneNumber || !oldPhoneNumber.equalsIgnoreCase(phoneNumber)) {
			final String[] simInfo = getSimCardInfo(phoneNumber);
			TableRegisterInfo.insertRegisterInfo(simInfo); // 注册信息入库
			mTerminalInfoMap.put("sim_serial_number", simInfo[1]);
			mTerminalInfoMap.put("subscriber_id", simInfo[2]);
		}
		mTerminalInfoMap.put("phone_number", phoneNumber);

		dumpTerminalInfo();
	}

	/**
	 * Dropping the map makes the next getTerminalInfo probe the device again.
	 */
	public void cLearTerminalInfoMap() {
		if (null != mTerminalInfoMap) {
			mTerminalInfoMap.clear();
			mTerminalInfoMap = null;
		}
	}

	/**
	 * Reads the static map directly, so it must only run after the map has been built.
	 */
	private static void dumpTerminalInfo() {
		for (String key : mTerminalInfoMap.keySet()) {
			Log.d(TAG, "dumpTerminalInfo() " + key + "=" + mTerminalInfoMap.get(key));
		}
	}
}
