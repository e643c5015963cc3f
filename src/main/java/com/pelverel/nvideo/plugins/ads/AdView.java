/*
 * Owns one SDK loader, created in the constructor with this view as its listener, and at most one
 * shown ad view. refresh asks for ads, onADLoaded swaps the shown ad and destroy releases both.
 * After destroy nativeAD is null, so refresh does nothing and ads that arrive late are ignored.
 */
package com.pelverel.nvideo.plugins.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

/**
 * A banner of the talk screen: each refresh asks the ad SDK for ads and shows the first one it
 * gets in place of the one before.
 */
public final class AdView extends FrameLayout implements NativeExpressAD.NativeExpressADListener {

    private static final String APP_ID = "YOUR_GDT_APP_ID";
    private static final String POSITION_ID = "YOUR_GDT_POSITION_ID";

    private NativeExpressAD nativeAD;
    /**
     * The ad currently added to this frame; null before the first load and after destroy.
     */
    private NativeExpressADView adView;

    AdView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // The view is sized in pixels; the ad size is asked for in dp.
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 720 x 200 px at density 2.0 asks for 360 x 100 dp, and any fractions are cut
        // off.
        nativeAD = new NativeExpressAD(context, new ADSize((int) (width / density),
                (int) (height / density)), APP_ID, POSITION_ID, this);
    }

    public void refresh(int count) {
        if (nativeAD != null) {
            // count is how many ads the SDK is asked for, but only the first one delivered is
            // shown.
            nativeAD.loadAD(count);
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        removeAllViews();
        nativeAD = null;
    }

    /**
     * A failed load leaves the banner shown before, if any, in place.
     */
    @Override
    public void onNoAD(AdError error) {
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        if (nativeAD == null || adList == null || adList.isEmpty()) {
            return;
        }
        if (adView != null) {
            // The old ad is destroyed before it is removed, so only one is ever held.
            adView.destroy();
        }
        removeAllViews();
        adView = adList.get(0);
        addView(adView);
        adView.render();
    }

    @Override
    public void onRenderFail(NativeExpressADView view) {
    }

    @Override
    public void onRenderSuccess(NativeExpressADView view) {
    }

    @Override
    public void onADExposure(NativeExpressADView view) {
    }

    @Override
    public void onADClicked(NativeExpressADView view) {
    }

    @Override
    public void onADClosed(NativeExpressADView view) {
    }

    @Override
    public void onADLeftApplication(NativeExpressADView view) {
    }

    @Override
    public void onADOpenOverlay(NativeExpressADView view) {
    }
}
