/*
 * Collects the terminal's identity into a static map that is reported to the server. The first
 * getTerminalInfo call fills mTerminalInfoMap with stored registration or SIM data, subclass SIM
 * cards, device id, IPs, serial number, MAC addresses, Wi-Fi data, OS, hardware and the company
 * name, and returns the live map. Later calls return copies until cLearTerminalInfoMap drops it,
 * after which the map is rebuilt. Subclasses supply the phone number, SIM data, terminal type and
 * features. saveRegisterInfoAfterLogin and updateTerminalInfo replace the phone number and save
 * SIM data through ConfigOfActivation.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelverel.nvideo.ResourceManager;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.ToolKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class TerminalAbstract {
	private final static String TAG = "TerminalAbstract";
	private final static String OS_NAME = "Android";
	private static final String ETH0_ADDRESS = "/sys/class/net/eth0/address";
	/**
	 * Taken from NVideoService when the terminal object is constructed.
	 */
	protected Context mContext = NVideoService.getAppContext();

	public boolean isInitedOK() {
		return true;
	}

	/**
	 * Uses the subclass's phone number as the uid for its SIM data.
	 */
	protected String[] getSimCardInfo() {
		return getSimCardInfo(getPhoneNumber());
	}

	/**
	 * 是否不需要用户确认就能自动升级
	 * 
	 * @param updateMode
	 * @return
	 */
	protected boolean canAutoUpdate(int updateMode) {
		// By default no mode allows upgrading without user confirmation.
		return false;
	}

	/**
	 * 升级
	 * 
	 * @param updateMode
	 *            强制升级或可选升级
	 * @return 是否不需要用户确认就能自动升级
	 */
	public boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode) {
		// The base version downloads nothing and only reports canAutoUpdate.
		return canAutoUpdate(updateMode);
	}

	/**
	 * 重置终端状态
	 */
	abstract public void reset();

	/**
	 * 获取PhoneNumber /ID SIMSerialNumber和IMSI
	 * 
	 * @param uid
	 * @return
	 */
	protected abstract String[] getSimCardInfo(String uid);

	/**
	 * 获取PhoneNumber
	 * 
	 * @return
	 */
	protected abstract String getPhoneNumber();

	/**
	 * SIM卡是否就绪
	 * 
	 * @return
	 */
	public abstract boolean isSimCardReady();

	/**
	 * 终端类型
	 * 
	 * @return
	 */
	abstract protected int getTerminalType();

	abstract protected int getTerminalFeature();

	/**
	 * 添加SIM卡信息
	 */
	protected abstract void addSimCards();

	/**
	 * 显示器是否开启
	 * 
	 * @return
	 */
	protected abstract boolean isMonitorPowerOn();

	/**
	 * 是否切换音频
	 * 
	 * @return
	 */
	protected abstract boolean changeAudioDirection();

	/**
	 * 存储终端信息
	 */
	protected static Map<String, Object> mTerminalInfoMap;

	/** index不为0时以index作为键的后缀 */
	protected static void addSimCardInfo(final int index, final String[] card) {
		// card needs at least three elements. Elements 3 and 4 are optional and are skipped when
		// they are "0". Example: index 2 with card {"138...", "", "x"} stores phone_number2 and
		// subscriber_id2 and skips the empty serial. The date and country keys have no suffix, so
		// a later card overwrites them.
		if (null != card[0] && !"".equals(card[0]))
			mTerminalInfoMap.put("phone_number" + (0 == index ? "" : String.valueOf(index)),
					card[0]);
		if (null != card[1] && !"".equals(card[1]))
			mTerminalInfoMap.put("sim_serial_number" + (0 == index ? "" : String.valueOf(index)),
					card[1]);
		if (null != card[2] && !"".equals(card[2]))
			mTerminalInfoMap.put("subscriber_id" + (0 == index ? "" : String.valueOf(index)), card[2]);
		if (card.length > 3 && null != card[3] && !"0".equals(card[3]))
			mTerminalInfoMap.put("user_last_register_date", card[3]);
		if (card.length > 4 && null != card[4] && !"0".equals(card[4]))
			mTerminalInfoMap.put("country_code", card[4]);
	}

	/**
	 * Expects three elements: MAC, SSID and IP. Null or empty entries are not stored.
	 */
	protected static void addWifiInfo(final String[] wifiInfo) {
		if (null != wifiInfo[0] && !"".equals(wifiInfo[0]))
			mTerminalInfoMap.put("mac_wifi", wifiInfo[0]);
		if (null != wifiInfo[1] && !"".equals(wifiInfo[1]))
			mTerminalInfoMap.put("wifi_ssid", wifiInfo[1]);
		if (null != wifiInfo[2] && !"".equals(wifiInfo[2]))
			mTerminalInfoMap.put("wifi_ip", wifiInfo[2]);
	}

	/**
	 * Returns the saved activation record, or null when there is none; in that case
	 * getTerminalInfo falls back to SIM data.
	 */
	protected String[] getRegisterInfo() {
		return ConfigOfActivation.getActivatedInfo();
	}

	/**
	 * 获取终端信息
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public Map<String, Object> getTerminalInfo() {
		// Later calls hand out a copy, so callers cannot alter the shared map through the returned
		// value.
		if (null != mTerminalInfoMap) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.putAll(mTerminalInfoMap);
			return map;
		} else {
			// Assigned before filling because addSimCardInfo and addSimCards write straight into
			// this static field.
			mTerminalInfoMap = new HashMap<String, Object>();

			// 登录号码默认使用SIM卡指定部分
			String[] reg = getRegisterInfo();
			if (null == reg)
				reg = getSimCardInfo();
			addSimCardInfo(0, reg);
			addSimCards();

			String deviceId = getDeviceId();
			if (null != deviceId && !"".equals(deviceId)) {
				mTerminalInfoMap.put("device_id", deviceId);
			}

			String hostIp = ToolKit.getHostIp();
			if (null != hostIp && !"".equals(hostIp)) {
				mTerminalInfoMap.put("local_ip_address", hostIp);
			}

			String serialNo = getSerialNo();
			if (null != serialNo && !"".equals(serialNo)) {
				mTerminalInfoMap.put("serial_no", serialNo);
			}

			String etherNetMacAddress = getEtherNetMacAddress();
			if (null != etherNetMacAddress && !"".equals(etherNetMacAddress)) {
				mTerminalInfoMap.put("mac_ethernet", etherNetMacAddress);
			}

			addWifiInfo(getWifiInfo());

			mTerminalInfoMap.put("os_name", OS_NAME);
			// Example: SDK 19 with release "4.4.2" gives "19/4.4.2".
			mTerminalInfoMap.put("os_version", Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE);

			String hardware = getHardware();
			if (null != hardware && !"".equals(hardware)) {
				mTerminalInfoMap.put("hardware", hardware);
			}

			// The string resource is looked up by name through ResourceManager.
			mTerminalInfoMap.put("service_company_name",
					mContext.getResources().getString(ResourceManager.getString("service_company_name")));
			dumpTerminalInfo();

			return mTerminalInfoMap;
		}
	}

	private static final String[] BUILD_PROP_KEYS = { "ro.product.brand", "ro.product.model", "ro.board.platform" };
	private static final String BUILD_PROP_FILE = "system/build.prop";

	/**
	 * For each build.prop line starting with one of BUILD_PROP_KEYS, appends the key, the text
	 * from '=' on, and '/'. It finishes with Build.HARDWARE. Example: "ro.product.model=X1" gives
	 * "ro.product.model=X1/" followed by the hardware name. Read errors are ignored, so the result
	 * holds at least Build.HARDWARE.
	 */
	private String getHardware() {
		StringBuffer sb = new StringBuffer();
		try {
			File file = new File(BUILD_PROP_FILE);
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String str = null;
				while ((str = br.readLine()) != null) {
					for (int i = 0; i < BUILD_PROP_KEYS.length; i++) {
						if (str.startsWith(BUILD_PROP_KEYS[i])) {
							int pos = str.indexOf('=');
							if (-1 != pos) {
								sb.append(BUILD_PROP_KEYS[i]).append(str.substring(pos)).append('/');
							}
						}
					}
				}
				br.close();
			}
		} catch (Exception e) {
		}
		sb.append(Build.HARDWARE);
		return sb.toString();
	}

	private String getDeviceId() {
		TelephonyManager telMgr = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
		String id = telMgr.getDeviceId();
		// A null id becomes "", which getTerminalInfo treats as absent.
		return null == id ? "" : id;
	}

	/**
	 * Calls the hidden android.os.SystemProperties.get through reflection to read ro.serialno. Any
	 * failure gives "".
	 */
	private String getSerialNo() {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String s = (String) get.invoke(c, "ro.serialno");
			return s == null ? "" : s;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private String getEtherNetMacAddress() {
		String s = "";
		try {
			s = loadFileAsString(ETH0_ADDRESS);
			// Keeps the first 17 characters, the length of a colon-separated MAC such as
			// "AA:BB:CC:DD:EE:FF", which drops the trailing newline. A missing file gives "".
			s = null == s ? "" : s.toUpperCase().substring(0, 17);
		} catch (IOException e) {
		}
		return s;
	}

	/**
	 * If Wi-Fi is off, it is switched on to read the connection info and switched off again
	 * afterwards.
	 */
	private String[] getWifiInfo() {
		String[] wifiInfo = new String[3];
		boolean wifiChanged = false;
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		int state = wifi.getWifiState();
		if (WifiManager.WIFI_STATE_ENABLED != state && WifiManager.WIFI_STATE_ENABLING != state) {
			wifi.setWifiEnabled(true);
			wifiChanged = true;
		}
		WifiInfo wInfo = wifi.getConnectionInfo();
		String mac = wInfo.getMacAddress();
		wifiInfo[0] = null == mac || "".equals(mac) ? "" : mac.toUpperCase();
		wifiInfo[1] = wInfo.getSSID();
		// ToolKit.intToIp turns the integer address into text.
		wifiInfo[2] = ToolKit.intToIp(wInfo.getIpAddress());
		if (wifiChanged)
			wifi.setWifiEnabled(false);
		return wifiInfo;
	}

	/**
	 * Returns null when the file does not exist, and the caller maps that to "".
	 */
	private String loadFileAsString(String filePath) throws IOException {
		File file = new File(filePath);
		if (file.exists()) {
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader(file));
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			return fileData.toString();
		}
		return null;
	}

	/**
	 * Derives the number from qid through ToolKit. It updates and saves only when there is no
	 * stored registration, the stored number is empty, or it differs from the new number.
	 */
	public void saveRegisterInfoAfterLogin(final String qid) {
		final String phoneNumber = ToolKit.getPhoneNumber(qid, null);
		String[] regInfo = getRegisterInfo();
		if (null == regInfo || null == regInfo[0] || 0 == regInfo[0].length() || !phoneNumber.equals(regInfo[0])) {
			// 更新手机号码
			mPhoneNumber = phoneNumber;
			updateTerminalInfo(phoneNumber);
			insertRegisterInfo(mPhoneNumber);
		}
	}

	protected String mPhoneNumber;

	/**
	 * Builds a five-element record with the SIM fields taken from the subclass for mPhoneNumber.
	 * Element 3 is "0" so addSimCardInfo later skips the register date, and element 4 stays null
	 * so country_code is skipped.
	 */
	private void insertRegisterInfo(final String phoneNumber) {
		String[] simInfo = new String[5];
		String[] simInfo2 = getSimCardInfo(mPhoneNumber);
		simInfo[0] = simInfo2[0];
		simInfo[1] = simInfo2[1];
		simInfo[2] = simInfo2[2];
		simInfo[3] = "0";
		// 注册详细信息入库
		ConfigOfActivation.save(simInfo);
		// Requires mTerminalInfoMap to exist already.
		mTerminalInfoMap.put("sim_serial_number", simInfo[1]);
		mTerminalInfoMap.put("subscriber_id", simInfo[2]);
	}

	// 更新手机号码及登录号码
	protected void updateTerminalInfo(final String phone_number) {
		// Builds the map first so that the phone_number lookup has something to read.
		if (null == mTerminalInfoMap)
			getTerminalInfo();
		String old = (String) mTerminalInfoMap.get("phone_number");
		// Saves registration data only when the number changed, compared without regard to case.
		if (null == old || !old.equalsIgnoreCase(phone_number)) {
			insertRegisterInfo(mPhoneNumber);
		}
		mTerminalInfoMap.put("phone_number", phone_number);
		dumpTerminalInfo();
	}

	/**
	 * After this call the next getTerminalInfo rebuilds the map from scratch.
	 */
	public void cLearTerminalInfoMap() {
		if (null != mTerminalInfoMap) {
			mTerminalInfoMap.clear();
			mTerminalInfoMap = null;
		}
	}

	/**
	 * Logs every entry of the shared map at debug level.
	 */
	private static void dumpTerminalInfo() {
		Iterator<Map.Entry<String, Object>> it = mTerminalInfoMap.entrySet().iterator();
		while (it.hasNext()) {
			String key = it.next().getKey();
			Log.d(TAG, "dumpTerminalInfo() " + key + "=" + mTerminalInfoMap.get(key));
		}
	}
}
