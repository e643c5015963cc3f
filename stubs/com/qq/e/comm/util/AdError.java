// Stand-in for the ad SDK's error (com.qq.e), which no registry serves.
package com.qq.e.comm.util;

public class AdError {
	private final int mErrorCode;
	private final String mErrorMsg;

	public AdError(int errorCode, String errorMsg) {
		mErrorCode = errorCode;
		mErrorMsg = errorMsg;
	}

	@Override
	public String toString() {
		return "AdError(" + mErrorCode + ", " + mErrorMsg + ")";
	}
}
