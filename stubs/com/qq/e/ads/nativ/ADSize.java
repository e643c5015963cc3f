// Stand-in for the ad SDK's ad size (com.qq.e), which no registry serves.
package com.qq.e.ads.nativ;

public class ADSize {
	private final int mWidth;
	private final int mHeight;

	public ADSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
