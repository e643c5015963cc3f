/*
 * Gates and creates the talk screen's ad banners: isEnabled reads the account setting through the
 * app context, and createAdView is the only way to build an AdView, because its constructor is
 * package-private.
 */
package com.pelverel.nvideo.plugins.ads;

import android.content.Context;
import android.view.ViewGroup;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.config.AccountConfig;

/**
 * Ads of the talk screen, shown when the ad_enabled setting is on.
 */
public final class AdManager {

    private AdManager() {
    }

    public static boolean isEnabled() {
        return AccountConfig.isAdEnabled(NVideoContext.getContext());
    }

    /** Adds an ad banner of the given size to the container and returns it. */
    public static AdView createAdView(Context context, int width, int height, ViewGroup container) {
        AdView adView = new AdView(context, width, height);
        // The container must not be null; the banner stays empty until refresh loads an ad.
        container.addView(adView);
        return adView;
    }
}
