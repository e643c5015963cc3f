// Stand-in for the ad SDK's splash ad listener (com.qq.e), which no registry serves.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
	void onADDismissed();

	void onNoAD(AdError error);

	void onADPresent();

	void onADClicked();

	void onADTick(long millisUntilFinished);
}
