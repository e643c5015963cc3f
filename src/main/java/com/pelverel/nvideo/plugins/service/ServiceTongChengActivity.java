/*
 * Opens a fixed travel site in the shared web view screen and logs the URL.
 */
package com.pelverel.nvideo.plugins.service;

import com.pelverel.nvideo.StringResources;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.Logger;

/**
 * 同城
 * 
 */
public class ServiceTongChengActivity extends WebViewActivity {
    
    @Override
    protected int getTitleId() {
        return StringResources.StringIds.service_tongcheng_name;
    }

    @Override
    protected String getUrl() {
        final String ret = String.format("https://m.ly.com/?refid=YOUR_REF_ID");
        Logger.log("", "got url:" + ret);
        return ret;
    }

}
