/*
 * Shows the bundled TV help page in a web view under the more_use title.
 */
package com.pelverel.nvideo.ui.more;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

public final class HelpActivity extends
		WebViewActivity {

	@Override
	protected int getTitleResId() {
		return R.string.more_use;
	}

	@Override
	protected String getWebUrl() {
		return "file:///android_asset/help/tv_help.html";
	}
}
