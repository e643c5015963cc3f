/*
 * Web page activity that opens a fixed travel site address under the service_tongcheng_name title.
 */
package com.pelverel.nvideo.ui.service;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.AppLog;

public class ServiceTongChengActivity extends WebViewActivity {

	@Override
	protected String getWebUrl() {
		// Without arguments, format returns the address unchanged.
		String url = String.format("https://m.ly.com/?refid=LY_REF_ID");
		AppLog.debug("", "got url:" + url);
		return url;
	}

	@Override
	protected int getTitleResId() {
		return ResourceIds.StringIds.service_tongcheng_name;
	}
}
