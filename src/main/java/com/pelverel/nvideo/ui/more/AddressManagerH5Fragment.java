/*
 * Builds the URL of the address-management web page that is shown in the account page's address
 * panel.
 */
package com.pelverel.nvideo.ui.more;

import android.os.Build;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;

public final class AddressManagerH5Fragment extends
		AbstractWebViewH5Fragment {

	/**
	 * Host and port are read once, when the fragment is constructed.
	 */
	final String serverHost = AppConfig.getWebHost();
	final int serverPort = AppConfig.getWebPort();
	final String urlFormat = "http://%s:%d%s?userId=%s&osType=%s";

	@Override
	protected String getUrl() {
		String shortCompanyName = getResources().getString(R.string.service_company_name);
		// osType is the lower-cased device model, unless service_company_name equals the long_jing
		// string, in which case that name is sent.
		String osType = !shortCompanyName.equals(getString(R.string.long_jing)) ? Build.MODEL.toLowerCase() : shortCompanyName;
		return String.format(
				urlFormat, 
				serverHost, 
				serverPort, 
				"/external_web_server/address/toAddressManagePageForNew",
				ShareState.relativeId, osType);
	}

}
