/*
 * Opens a provider page on the account server for a category passed in the intent. The area is
 * filled from the stored value and the device model is sent as the os type.
 */
package com.pelverel.nvideo.plugins.service;

import android.os.Build;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 服务
 */
public final class ServiceOfNwtActivity extends WebViewActivity {

    @Override
    protected String getUrl() {

        String area = AppConfig.area;
        final String signId = AccountConfig.getSignType();

        // For this sign type the area is replaced by a fixed province string from resources,
        // trimmed.
        if (signId.equals(getString(R.string.sign_type_dezhou))) { //德州
            area = getString(R.string.province_shangdong).trim();
        }
        // The "category" extra is required; it is trimmed before use.
        String category = getIntent().getStringExtra("category").trim();

        final String ret = String.format("http://%s:%d/external_web_server/smartliving/toProviderPage?userId=%s&area=%s&category=%s&osType=%s",
                   AccountConfig.getServerHost(),
                   AccountConfig.getServerPort(),
                   AppConfig.userId,
                   area,
                   category,
                   Build.MODEL.toLowerCase());
        return ret;
    }

    @Override
    protected int getTitleId() {
        return 0;
    }

}
