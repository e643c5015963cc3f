/*
 * Opens a fixed shopping site in the shared web view screen and logs the URL it uses.
 */
package com.pelverel.nvideo.plugins.service;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.Logger;

/**
 * 东顾
 * 
 */
public class ServiceDonguActivity extends WebViewActivity {
    @Override
    protected int getTitleId() {
        return R.string.shopping_name;
    }

    @Override
    protected String getUrl() {
        final String ret = String.format("http://www.dongguyun.com/");
        Logger.log("", "got url:" + ret);
        return ret;
    }
}
