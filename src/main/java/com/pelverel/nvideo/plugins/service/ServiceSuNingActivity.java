/*
 * Opens a fixed shopping page and, when the account config asks for it, sets the web view's user
 * agent to "PC" for this screen and restores the saved one on destroy.
 */
package com.pelverel.nvideo.plugins.service;

import com.pelverel.nvideo.StringResources;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.Logger;

/**
 * 服务：苏宁
 * 
 */
public class ServiceSuNingActivity extends WebViewActivity {

	private String originalUserAgent;
	
    @Override
    protected String getUrl() {
        final String ret = String.format("https://sucs.suning.com/visitor.htm?userId=YOUR_USER_ID&webSiteId=0&adInfoId=0&adBookId=0&channel=24&vistURL=https://www.suning.com/");
        Logger.log("", "got url:" + ret);
        return ret;
    }
    
    @Override
    protected void loadPage() {
        if (AccountConfig.isPcUserAgentRequired()) {
            // Saves the agent before the first override so onDestroy can put it back.
            originalUserAgent = webView.getSettings().getUserAgentString();
        	webView.getSettings().setUserAgentString("PC");
        }
        super.loadPage();
    }

    @Override
    protected int getTitleId() {
        return StringResources.StringIds.shopping_name;
    }

    @Override
    protected void onDestroy() {
    	// Only restores when loadPage changed the agent; null means nothing was changed.
    	if (originalUserAgent != null) {
            webView.getSettings().setUserAgentString(originalUserAgent);
            originalUserAgent = null;
    	}
        super.onDestroy();
    }
    
}
