/*
 * Opens the doctor web page on the configured account server, built from its host and port each
 * time getUrl is called.
 */
package com.pelverel.nvideo.plugins.service;

import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 春雨
 */
public final class ServiceChunYuActivity extends WebViewActivity {
    
    @Override
    protected int getTitleId() {
        return R.string.service_jiankang;
    }

    @Override
    protected String getUrl() {
        return String.format("http://%s:%d/doctor/index.html",
                             AccountConfig.getServerHost(),
                             AccountConfig.getServerPort());
    }

}
