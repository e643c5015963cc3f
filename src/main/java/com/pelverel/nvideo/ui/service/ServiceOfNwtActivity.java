/*
 * Web page activity for a provider page whose address carries the user id, an area, a category
 * from the intent and the device model.
 */
package com.pelverel.nvideo.ui.service;

import android.os.Build;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

public final class ServiceOfNwtActivity extends WebViewActivity {
    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected String getWebUrl() {
        // The area defaults to ShareState.phoneNumber and is replaced by the trimmed province
        // string when the configured sign type equals the sign_type_dezhou string.
        String area = ShareState.phoneNumber;
        if (AppConfig.getSignType().equals(getString(R.string.sign_type_dezhou))) {
            area = getString(R.string.province_shangdong).trim();
        }
        // The intent must carry a "category" extra, or trim throws NullPointerException.
        String category = getIntent().getStringExtra("category").trim();
        // The device model is lowercased before being sent as osType.
        String url = String.format(
                "http://%s:%d/external_web_server/smartliving/toProviderPage?userId=%s&area=%s&category=%s&osType=%s",
                AppConfig.getServerHost(), AppConfig.getHttpPort(), ShareState.relativeId, area, category, Build.MODEL.toLowerCase());
        return url;
    }

}
