// Stand-in for the ad SDK's native ad view (com.qq.e), which no registry serves. The stand-in
// never loads an ad, so none of these is ever handed out.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
	public NativeExpressADView(Context context) {
		super(context);
	}

	/**
	 * Renders nothing and reports nothing, unlike the SDK's view, which renders the ad and reports
	 * render success or failure.
	 */
	public void render() {
	}

	public void destroy() {
	}
}
