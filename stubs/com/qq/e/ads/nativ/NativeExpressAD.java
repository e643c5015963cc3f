// Stand-in for the ad SDK's native ads (com.qq.e), which no registry serves. An ad service is not
// rebuilt: loadAD() always finds no ad and tells the listener so (onNoAD) on the main thread.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
	public interface NativeExpressADListener {
		void onNoAD(AdError error);

		void onADLoaded(List<NativeExpressADView> adList);

		void onRenderFail(NativeExpressADView adView);

		void onRenderSuccess(NativeExpressADView adView);

		void onADExposure(NativeExpressADView adView);

		void onADClicked(NativeExpressADView adView);

		void onADClosed(NativeExpressADView adView);

		void onADLeftApplication(NativeExpressADView adView);

		void onADOpenOverlay(NativeExpressADView adView);
	}

	private final NativeExpressADListener mListener;

	public NativeExpressAD(Context context, ADSize size, String appId, String positionId,
			NativeExpressADListener listener) {
		mListener = listener;
	}

	public void loadAD(int count) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mListener.onNoAD(new AdError(5004, "no ad"));
			}
		});
	}
}
