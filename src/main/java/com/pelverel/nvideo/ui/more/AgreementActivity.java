/*
 * Shows the bundled agreement HTML in a web view, choosing a localized asset folder from the
 * configured country on phone terminals.
 */
package com.pelverel.nvideo.ui.more;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.AppLog;

public final class AgreementActivity extends
		WebViewActivity {
	private String languageSuffix = "";

	/**
	 * Joins the two strings and trims the result.
	 */
	private String concat(String o, String b){
		StringBuffer sb = new StringBuffer();
		sb.append(o).append(b);
		return sb.toString().trim();
	}

	@Override
	protected int getTitleResId() {
		return ResourceIds2.getStringId("agreement");
	}

	@Override
	protected String getWebUrl() {
		String language = getResources().getConfiguration().locale.getLanguage().toLowerCase();
		String country = AppConfig.getCountry().trim();
		AppLog.debug(
				"ConfigOfApplication.getSystemLanguage()",
				language + country);
		if(AppConfig.isPhoneTerminal() && country != null && !"".equals(country)) {
			 if("zh-rCN".endsWith(country.toUpperCase())) {
				 languageSuffix = concat("-", "zh-rCN");
			 } else if("zh-rTW".endsWith(country.toUpperCase())
					 || "zh-rHK".endsWith(country.toUpperCase())) {
				 languageSuffix = concat("-", "zh-rTW");
			 }
		}
		return concat(concat("file:///android_asset/help", languageSuffix), "/agreement.html");
	}
}
