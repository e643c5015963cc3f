/*
 * Opens a repair service page on the account server and lets the page start an outgoing call
 * through call(). setupWebView exposes this activity to page script as "interface", and call()
 * launches the call-out screen with the page's number and name.
 */
package com.pelverel.nvideo.plugins.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.NVideoCallOutActivityAbstract;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

/**
 * 卓睦鸟外接服务
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ServiceZhuoMuNiaoActivity extends WebViewActivity {

    @Override
    protected int getTitleId() {
        return R.string.service_weixiu;
    }

    @Override
    protected String getUrl() {
        String url = String.format("http://%s:%d/external_web_server/zhuomuniao/toServicePage?userId=%s",
                AccountConfig.getServerHost() ,AccountConfig.getServerPort(), AppConfig.userId);
        return url;
    }
    
    @Override
    protected void setupWebView(WebView view) {
        // Registered only on API 17 and above, where only methods marked @JavascriptInterface can
        // be reached from script; on older versions call() is not exposed.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            view.addJavascriptInterface(this, "interface");  
        }
    }
    
    @JavascriptInterface
    public void call(String number, String name) {
        // The screen title becomes the call's label next to the contact name from the page.
        NVideoCallOutActivityAbstract.launchCallOut(number, getString(getTitleId()), 8, -1, true, name);

    }

}
