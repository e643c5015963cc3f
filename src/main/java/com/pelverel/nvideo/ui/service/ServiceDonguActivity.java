/*
 * Web page activity that opens a fixed shopping site address under the shopping_name title.
 */
package com.pelverel.nvideo.ui.service;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.AppLog;

public class ServiceDonguActivity extends WebViewActivity {

	@Override
	protected int getTitleResId() {
		return R.string.shopping_name;
	}

	/**
	 * 需要显示的页面地址
	 */
	@Override
	protected String getWebUrl() {
		// Without arguments, format returns the address unchanged.
		String url = String.format("http://www.dongguyun.com/");
		AppLog.debug("", "got url:" + url);
		return url;
	}

}
