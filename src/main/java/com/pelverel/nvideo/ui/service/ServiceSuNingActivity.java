/*
 * Web page activity for a fixed shopping address. On TV terminals it switches the web view's user
 * agent to "PC" before loading and restores the saved agent when the activity is destroyed.
 */
package com.pelverel.nvideo.ui.service;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.AppLog;

public class ServiceSuNingActivity extends WebViewActivity {
	
	/**
	 * Non-null only after the user agent has been replaced, which is what lets onDestroy know
	 * whether to restore it.
	 */
	private String savedUserAgent;
	
	@Override
	protected String getWebUrl() {
		String url = String.format("https://sucs.suning.com/visitor.htm?userId=SUNING_USER_ID&webSiteId=0&adInfoId=0&adBookId=0&channel=24&vistURL=https://www.suning.com/");
		AppLog.debug("", "got url:" + url);
		return url;
	}
	
	@Override
	protected void loadUrl(){
	    if(AppConfig.isTvTerminal()){
	        // Saved before the overwrite, and the parent load runs after it, so the request goes
	        // out with the new agent.
	        savedUserAgent = webView.getSettings().getUserAgentString();
	        webView.getSettings().setUserAgentString("PC");
	    }
	    super.loadUrl();
	}
	
	@Override
	protected int getTitleResId() {
		return ResourceIds.StringIds.shopping_name;
	}
	
	@Override
	protected void onDestroy(){
	    // Restores the agent only when loadUrl replaced it.
	    if(savedUserAgent != null){
	        webView.getSettings().setUserAgentString(savedUserAgent);
	        savedUserAgent = null;
	    }
	    super.onDestroy();
	}
}
