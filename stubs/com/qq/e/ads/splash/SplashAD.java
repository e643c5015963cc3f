// Stand-in for the ad SDK's splash ad (com.qq.e), which no registry serves. An ad service is not
// rebuilt: there is never an ad, so the listener is told so (onNoAD) on the main thread, and the
// caller's no-ad path runs.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
	public SplashAD(Activity activity, ViewGroup container, View skipView, String appId,
			String positionId, final SplashADListener listener, int fetchDelay) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNoAD(new AdError(5004, "no ad"));
			}
		});
	}
}
