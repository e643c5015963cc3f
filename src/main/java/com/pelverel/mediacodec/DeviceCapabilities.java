/*
 * Identifies the device by reading five build properties from /system/build.prop and matching them
 * against a fixed table whose last column is a feature bitmask. hasFeature runs detection once,
 * caches the mask and tests the requested bits against it.
 */
package com.pelverel.mediacodec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

public final class DeviceCapabilities {
	private final static String TAG = DeviceCapabilities.class.getCanonicalName();
	private static final String[] PROPERTY_KEYS = {
		"ro.product.brand",
		"ro.product.device",
		"ro.product.model",
		"ro.product.name",
		"ro.board.platform",
	};
	// Each row: property values to match, last entry is the feature flags
	private static final String[][] DEVICE_TABLE = {
		{
			"NVideo",
			"rk3188",
			"HD6r",
			"rk3188",
			"rk3188",
			"257"
		},
		{
			"LTT",
			"elite1000",
			"WMT-MID",
			"elite1000",
			"elite",
			"1"
		},
		{
			"ZHAOXIN",
			"elite1000",
			"elite1000-STB",
			"elite1000",
			"elite",
			"1"
		},
		{
			"Android",
			"zx2000",
			"zx2000",
			"ocn_lj",
			"zx2000",
			"257"
		},
		{
			"MStar",
			"orange",
			"IPBS8400",
			"shandong",
			"clippers",
			"257"
		},
		{
			"HiSTBAndroidV5",
			"Hi3796MV100",
			"96D1A621",
			"Hi3796MV100",
			"bigfish",
			"257"
		},
		{
			"MStar",
			"orange",
			"CCDT_606V367",
			"aosp_orange",
			"clippers",
			"257"
		},
		{
			"HiSTBAndroidV5",
			"Hi3798MV100",
			"SZT8",
			"Hi3798MV100",
			"bigfish",
			"257"
		},
		{
			"YINHE_G2-40F",
			"p201_iptv",
			"G2-40F",
			"p201_iptv",
			"gxl",
			"257"
		},
		{
			"Android",
			"p200",
			"NTB-500A",
			"p200",
			"gxbaby",
			"257"
		},
		{
			"Android",
			"generic",
			"AOSP on ARM Emulator",
			"aosp_arm",
			"bigfish",
			"1024"
		}
	};
	private static boolean detected = false;
	private static int features = 0;
	/**
	 * Returns the mask of the first matching row in table order, or 0 when no row matches or
	 * reading or parsing throws.
	 */
	public static int detectFeatures() {
		int count = DEVICE_TABLE.length;
		int i;
		boolean contains;
		try {
			BufferedReader br = new BufferedReader(new FileReader("/system/build.prop"));
			String line;
			String s;
			int j;
			HashMap<String, String> map = new HashMap<String, String>();
			while ((line = br.readLine()) != null) {
				s = line.trim();
				if (s.length() == 0 || s.charAt(0) == '#') {
					continue;
				}
				for (j = 0; j < PROPERTY_KEYS.length; j++) {
					// Requiring '=' right after the key stops longer keys that share the prefix
					// from matching.
					if (s.startsWith(PROPERTY_KEYS[j])
							&& (s.charAt(PROPERTY_KEYS[j].length()) == '=')) {
						map.put(PROPERTY_KEYS[j], s.substring(PROPERTY_KEYS[j].length() + 1));
					}
				}
			}
			br.close();
			for (i = 0; i < count; i++) {
				String[] values = DEVICE_TABLE[i];
				contains = true;
				for(j = 0; j < values.length - 1; j++) {
					// containsValue searches every collected property, not the one in the same
					// column, so a row matches when each of its five values appears under any key.
					if(!map.containsValue(values[j])) {
						contains = false;
						break;
					}
				}
				if(contains) {
					DebugLog.debug(TAG, "i=" + i + ", features=" + values[values.length - 1]);
					return Integer.parseInt(values[values.length - 1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public static boolean hasFeature(int flag) {
        // A result of 0 is cached too, so a failed read is not retried.
        if (!detected) {
        	features  = detectFeatures();
        	detected = true;
        }
        return hasFlags(flag, features);
    }
    private static boolean hasFlags(int flags, int availableFlags) {
        // Every bit of flags must be set: with features 257 (256 + 1), flags 1 and 256 pass and
        // 1024 fails, and a mask of 0 fails everything.
        return (availableFlags > 0) && ((availableFlags & flags) == flags);
    }
}
