/*
 * Web page activity whose page address is built from the configured server host and HTTP port,
 * under a fixed title string.
 */
package com.pelverel.nvideo.ui.service;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

public final class ServiceChunYuActivity extends WebViewActivity {

	@Override
	protected String getWebUrl() {
        String url = String.format("http://%s:%d/doctor/index.html",
        		AppConfig.getServerHost(),
        		AppConfig.getHttpPort());
        return url;
	}

	@Override
	protected int getTitleResId() {
		return R.string.service_jiankang;
	}

}
