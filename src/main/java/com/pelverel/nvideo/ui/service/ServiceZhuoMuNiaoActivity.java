/*
 * Web page activity for a repair service page addressed by ShareState.relativeId, which registers
 * itself with page script as "interface" so the page can start an outgoing call.
 */
package com.pelverel.nvideo.ui.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

@TargetApi(17)
public class ServiceZhuoMuNiaoActivity extends WebViewActivity{

    @Override
    protected String getWebUrl() {
        return String.format("http://%s:%d/external_web_server/zhuomuniao/toServicePage?userId=%s",
                AppConfig.getServerHost(), AppConfig.getHttpPort(), ShareState.relativeId);
    }

    @Override
    protected int getTitleResId() {
        return R.string.service_weixiu;
    }

    @Override
    protected void addJsInterface(WebView webView) {
        // The interface is registered only on API 17 and up, matching @TargetApi(17); older
        // devices get no script bridge.
        if (Build.VERSION.SDK_INT > 16) {
            webView.addJavascriptInterface(this, "interface");
        }
    }
    
    @JavascriptInterface
    public void call(String stationId,String osType) {
        // Passes the page's stationId and osType to launchCallOut, together with this screen's
        // title text, 8, -1 and true.
        NVideoSipCallOutActivityAbstract.launchCallOut(stationId, getString(getTitleResId()), 8,
                -1, true, osType);
    }
}
