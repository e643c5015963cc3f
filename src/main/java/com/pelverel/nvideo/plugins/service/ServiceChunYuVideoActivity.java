/*
 * Opens a video page on the account server and lets page script start native video playback. The
 * URL carries the user id and an os type taken from a string resource. play hands a URL to
 * VideoViewActivity.
 */
package com.pelverel.nvideo.plugins.service;

import android.content.Intent;
import android.content.res.Resources;
import android.webkit.JavascriptInterface;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.VideoViewActivity;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 健康：视频
 */
public class ServiceChunYuVideoActivity extends WebViewActivity {

    @Override
    protected int getTitleId() {
        return R.string.service_jiankang;
    }

    @Override
    protected String getUrl() {
        Resources res = getResources();
        // Read from resources at each call, so it follows the current locale and configuration.
        String osType = res.getString(R.string.service_company_name);
        return String.format("http://%s:%d/external_web_server/chunyu/toVideoPage?userId=%s&osType=%s",
                             AccountConfig.getServerHost(),
                             AccountConfig.getServerPort(),
                             AppConfig.userId,
                             osType);
    }
    
    /**
     * Can be called from page script where this object is exposed; it passes the URL unchanged as
     * the "video_url" extra.
     */
    @JavascriptInterface
    public void play(String url) {
        Intent it = new Intent(this, VideoViewActivity.class);
        it.putExtra("video_url", url);
        startActivity(it);
    }

}
