/*
 * Web page activity whose address carries ShareState.relativeId and a station name string, and
 * which offers play to page script for starting video playback.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.VideoViewActivity;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

public class ServiceChunYuVideoActivity extends WebViewActivity {

	
	@Override
	protected int getTitleResId() {
		return R.string.service_jiankang;
	}

	@Override
	protected String getWebUrl() {
	    // The service_company_name string is sent as the osType query value.
	    String stationId = getResources().getString(R.string.service_company_name);
        String url = String.format("http://%s:%d/external_web_server/chunyu/toVideoPage?userId=%s&osType=%s", 
                AppConfig.getServerHost(), 
                AppConfig.getHttpPort(),
                ShareState.relativeId,
                stationId);
        return url;
	}

    @JavascriptInterface
    public void play(String url){
        // Opens VideoViewActivity with the page-supplied address in the video_url extra, without
        // checking it.
        Intent intent =  new Intent(this,VideoViewActivity.class);
        intent.putExtra("video_url", url);
        startActivity(intent);
    }
}
