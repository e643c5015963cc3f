/*
 * Holds a payment's raw result string and, once parse() has been called, its three fields; until
 * then, or when the string is empty, all three are null.
 */
package com.pelverel.nvideo.ui.more;

import android.text.TextUtils;

/**
 * The result string of a payment, "resultStatus={9000};result={...};memo={...}", taken apart by
 * parse(): "9000" is paid, "8000" still in progress, anything else failed.
 */
public class PayResult {
	private final String rawResult;
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		this.rawResult = rawResult;
	}

	public void parse() {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// Parts without '=' are skipped, keys other than the three are ignored, and a repeated key
		// keeps its last value.
		for (String part : rawResult.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			// Only one pair of outer braces is removed: "resultStatus={9000}" gives the key
			// "resultStatus" and the value "9000".
			if (value.startsWith("{") && value.endsWith("}")) {
				value = value.substring(1, value.length() - 1);
			}
			if ("resultStatus".equals(key)) {
				resultStatus = value;
			} else if ("result".equals(key)) {
				result = value;
			} else if ("memo".equals(key)) {
				memo = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	@Override
	public String toString() {
		// A field that was never parsed prints as "null".
		return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
	}
}
