/*
 * Base for terminal kinds that gather a description of the device into one static map shared by
 * all instances. The map holds SIM and activation data, local IP, wired and Wi-Fi MAC, Wi-Fi SSID
 * and IP, OS version, build properties and a resource string. getTerminalInfo fills it once and
 * afterwards hands out copies; reset drops it so the next call rebuilds it. Subclasses supply SIM
 * ids, terminal type, the connection check and support checks. updatePhoneNumber writes a changed
 * number into the map and the activation config.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.TimeFormats;
import com.pelverel.nvideo.util.ToolKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

abstract class TerminalInfo {

    /**
     * Prefixes of the lines from the build properties file that go into the hardware string.
     */
    private static final String[] buildPropKeys = new String[]{
            "ro.product.brand",
            "ro.product.device",
            "ro.product.model",
            "ro.product.name",
            "ro.board.platform"};

    /**
     * Set by updatePhoneNumber; loadSimInfo and savePhoneNumber read this field.
     */
    protected String phoneNumber;
    /**
     * 参数集合
     */
    protected static Map<String, Object> info;

    protected abstract String[] readSimIds(String phoneNumber);

    protected abstract int getTerminalType();

    public abstract boolean needsReboot();

    public abstract void applyConfig();

    protected abstract boolean isDeviceSupported();

    /**
     * The default rejects every type; checkSupport returns this unless a subclass overrides it.
     */
    protected boolean isSupported(int type) {
        return false;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Only type decides here; the brand, device and model arguments are not used.
     */
    public boolean checkSupport(String brand, String device, String model, int type) {
        return isSupported(type);
    }

    /**
     * Returns null when the file does not exist, otherwise its whole text.
     */
    private String readFile(String filePath) throws IOException {
        String result = null;
        File file = new File(filePath);
        if (file.exists()) {
            // 内容
            StringBuffer content = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            // 读取缓冲区
            char[] buffer = new char[1024];
            // 每次读取大小
            int size = -1;
            while ((size = reader.read(buffer)) != -1) {
                // 拼接至内容
                content.append(String.valueOf(buffer, 0, size));
            }
            reader.close();
            result = content.toString();
        }
        return result;
    }

    protected abstract boolean isConnected();

    /**
     * 初始化SIM卡数据
     */
    private void loadSimInfo(String phoneNumber) {
        // Five slots: phone number, SIM serial and subscriber id from readSimIds, 0 in slot 3,
        // slot 4 left null. Only the serial and subscriber id go into the map here.
        String[] simInfo = new String[5];
        String[] ids = readSimIds(this.phoneNumber);
        simInfo[0] = ids[0];
        simInfo[1] = ids[1];
        simInfo[2] = ids[2];
        simInfo[3] = "0";
        ActivationConfig.setPhoneInfo(simInfo);
        info.put("sim_serial_number", simInfo[1]);
        info.put("subscriber_id", simInfo[2]);
    }

    /**
     * 获取WiFi参数
     */
    private String[] getWifiInfo() {
        String[] wifi = new String[3];
        WifiManager wifiManager = (WifiManager) NVideoService.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (WifiManager.WIFI_STATE_ENABLED == wifiState || WifiManager.WIFI_STATE_ENABLING == wifiState) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macAddress = wifiInfo.getMacAddress();
            // A missing or empty MAC stays empty; others are upper-cased. When Wi-Fi is neither
            // enabled nor enabling, all three slots stay null and putWifiInfo adds nothing.
            wifi[0] = (null == macAddress || "".equals(macAddress)) ? "" : macAddress.toUpperCase();
            //WiFi名称
            wifi[1] = wifiInfo.getSSID();
            //分配给WiFi的地址
            wifi[2] = ToolKit.intToIp(wifiInfo.getIpAddress());
        }
        return wifi;
    }

    /**
     * 获取有线MAC(从文件读取)
     */
    private String getMacEthernet() {
        String mac = "";
        try {
            String content = readFile("/sys/class/net/eth0/address");
            // Keeps the first 17 characters, the length of a colon-separated MAC such as
            // AA:BB:CC:DD:EE:FF, which also drops the trailing newline.
            mac = (null == content) ? "" : content.toUpperCase().substring(0, 17);
        } catch (IOException e) {
        }
        return mac;
    }

    /**
     * 获取硬件类型参数
     */
    private String getHardwareInfo() {
        StringBuffer buffer = new StringBuffer();
        try {
            File file = new File("system/build.prop");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    for (int i = 0; i < buildPropKeys.length; i++) {
                        // Each matching line adds the key plus the text from '=' on, e.g.
                        // ro.product.model=X gives ro.product.model=X/; Build.HARDWARE always ends
                        // the string, so it is never empty.
                        if (line.startsWith(buildPropKeys[i])) {
                            int index = line.indexOf('=');
                            if (-1 != index) {
                                buffer.append(buildPropKeys[i])
                                        .append(line.substring(index))
                                        .append('/');
                            }
                        }
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
        }
        buffer.append(Build.HARDWARE);
        return buffer.toString();
    }

    /**
     * 写入SIM卡参数
     *
     * @param index SIM卡槽index
     * @param simInfo SIM卡ID数组
     */
    protected static void putSimInfo(int index, String[] simInfo) {
        // Slot 0 uses the bare keys and other slots append their index, e.g. slot 1 writes
        // phone_number1; null or empty values are skipped.
        if (simInfo[0] != null && !"".equals(simInfo[0])) {
            info.put("phone_number" + (0 == index ? "" : String.valueOf(index)), simInfo[0]);
        }
        if (simInfo[1] != null && !"".equals(simInfo[1])) {
            info.put("sim_serial_number" + (0 == index ? "" : String.valueOf(index)), simInfo[1]);
        }
        if (simInfo[2] != null && !"".equals(simInfo[2])) {
            info.put("subscriber_id" + (0 == index ? "" : String.valueOf(index)), simInfo[2]);
        }
        // 上次登记时间
        if (simInfo.length > 3 && simInfo[3] != null && !"null".equals(simInfo[3]) && !"0".equals(simInfo[3])) {
            // Slot 3 holds the last registration time, either as epoch milliseconds or as
            // yyyy-MM-dd HH:mm:ss text; 0, the text null or a result of 0 adds nothing.
            long milliseconds = 0;
            try {
                milliseconds = Long.valueOf(simInfo[3]);
            } catch (NumberFormatException e) {
                // A non-numeric value falls back to date parsing; NumberFormatException is caught
                // before IllegalArgumentException because it is a subclass of it.
                milliseconds = TimeFormats.parse(simInfo[3], "yyyy-MM-dd HH:mm:ss");
            } catch (IllegalArgumentException e) {
            }
            if (0 != milliseconds) {
                info.put("user_last_register_date", milliseconds);
            }
        }
        if (simInfo.length > 4 && simInfo[4] != null && !"0".equals(simInfo[4])) {
            // Slot 4 must be numeric when present; 0 means no country code.
            info.put("country_code", Integer.valueOf(simInfo[4]));
        }

    }

    /**
     * 写入WiFi参数
     *
     * @param wifi WiFi配置
     */
    protected static void putWifiInfo(String[] wifi) {
        if (wifi[0] != null && !"".equals(wifi[0])) {
            info.put("mac_wifi", wifi[0]);
        }
        if (wifi[1] != null && !"".equals(wifi[1])) {
            info.put("wifi_ssid", wifi[1]);
        }
        if (wifi[2] != null && !"".equals(wifi[2])) {
            info.put("wifi_ip", wifi[2]);
        }
    }

    /**
     * Does nothing when the activation info already holds the same number. Otherwise the field is
     * set before saving, because savePhoneNumber and loadSimInfo read it.
     */
    public void updatePhoneNumber(String phoneNumber) {
        String[] defaultInfo = getDefaultInfo();
        //判断是否变更过手机号
        if (null != defaultInfo && null != defaultInfo[0] && defaultInfo[0].length() != 0) {
            String originalPhoneNumber = defaultInfo[0];
            if (phoneNumber.equals(originalPhoneNumber))
                return;
        }

        this.phoneNumber = phoneNumber;
        savePhoneNumber(phoneNumber);
        loadSimInfo(this.phoneNumber);
    }

    /**
     * Builds the shared map first if needed. SIM data is reloaded only when the number differs
     * from the stored phone_number, compared ignoring case.
     */
    protected void savePhoneNumber(String phoneNumber) {
        if (null == info) {
            getTerminalInfo();
        }
        String originalPhone = (String) info.get("phone_number");
        if (originalPhone == null || !originalPhone.equalsIgnoreCase(phoneNumber)) {
            loadSimInfo(this.phoneNumber);
        }
        info.put("phone_number", phoneNumber);
        dumpInfo();
    }

    /**
     * 输出参数信息用于调试
     */
    private static void dumpInfo() {
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            String key = entry.getKey();
            AppLog.debug("TerminalAbstract", "dumpTerminalInfo() " + key + "=" + info.get(key));
        }
    }

    public String getStbSerialNumber() {
        String number = null;

        try {
            // android.os.SystemProperties is reached by reflection; passing the class as receiver
            // works because get is static. Any failure is printed and null is returned.
            Class clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getMethod("get", new Class[]{String.class});
            number = (String) method.invoke(clz, new Object[]{"ro.di.stb_sn"});
            AppLog.debug("number", "number = " + number);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return number;
    }

    protected String[] getDefaultInfo() {
        return ActivationConfig.getActivationInfo();
    }

    /**
     * 获取终端信息并将终端信息添加到Map中
     *
     * @return 终端信息表
     */
    public Map<String, Object> getTerminalInfo() {
        // The first call builds and returns the shared map itself; later calls return a copy, so
        // only the first caller's result writes through to the shared state.
        Map<String, Object> output;
        if (null == info) {
            // 参数表初始化
            info = new HashMap<String, Object>();
            // SIM卡参数
            String[] simInfo = getDefaultInfo();
            if (simInfo != null) {
                putSimInfo(0, simInfo);
            }
            // 本地IP
            String wifiIp = ToolKit.getLocalIpAddress();
            if (wifiIp != null && !"".equals(wifiIp)) {
                info.put("local_ip_address", wifiIp);
            }
            // 有线MAC(从文件读取)
            String macEthernet = getMacEthernet();
            if (macEthernet != null && !"".equals(macEthernet)) {
                info.put("mac_ethernet", macEthernet);
            }
            // WiFi
            putWifiInfo(getWifiInfo());
            // 操作系统名
            info.put("os_name", "Android");
            // 操作系统版本
            info.put("os_version", Build.VERSION.SDK_INT + "/" + Build.VERSION.RELEASE);
            //硬件信息
            String hardware = getHardwareInfo();
            if (hardware != null && !"".equals(hardware)) {
                info.put("hardware", hardware);
            }
            // Always added, from a string resource looked up by name through ResourceIds.
            info.put("service_company_name", NVideoService.getAppContext().getResources().getString(ResourceIds.getStringId("service_company_name")));

            dumpInfo();
            output = info;
        } else {
            output = new HashMap<String, Object>();
            output.putAll(info);
        }
        return output;
    }

    /**
     * 重置终端信息
     */
    public void reset() {
        // Clearing also empties the map that the first getTerminalInfo call handed out, since that
        // was the shared instance.
        if (null != info) {
            info.clear();
            info = null;
        }
    }
}
