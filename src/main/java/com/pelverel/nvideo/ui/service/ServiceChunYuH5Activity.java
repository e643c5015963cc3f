/*
 * Web page activity that gets login-derived values from the server before it loads its page. If
 * ShareState.relativeQid is set, loadInitialUrl sends code 300 at once. Otherwise the handler
 * polls until the dispatcher service is ready and then logs in, and the login reply (code 0) sends
 * code 300. The code 300 reply stores partner, atime and sign and calls loadUrl, and getWebUrl
 * fills urlTemplate with those values.
 */
package com.pelverel.nvideo.ui.service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.widget.WebViewActivity;
import com.pelverel.nvideo.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class ServiceChunYuH5Activity extends WebViewActivity {

	/**
	 * Request code returned by login, used to accept only the code 0 reply that answers that
	 * request.
	 */
	private int userId;
	private String relativeQid;
	
	private String atime;
	private String partner;
	private String sign;
	private static final String urlTemplate = AppConfig.release ? "https://www.chunyuyisheng.com" : "https://test.chunyu.mobi/cooperation/wap/login/?user_id=%s&atime=%s&partner=%s&sign=%s";
	
	/**
	 * Message 10000 reposts itself straight away until isServiceReady is true, then logs in once.
	 * onDestroy clears the queue and nulls the field, and the null check stops any later handling.
	 */
	private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (handler != null) {
                switch (msg.what) {
                case 10000:
                    if(ServerMessageDispatcher.getInstance().isServiceReady()){
                        userId = ServerMessageDispatcher.getInstance().login();
                    }else{
                        handler.sendEmptyMessage(10000);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };
    
	@Override
	public void onServerMessage(int resultCode, ServerMessage msg) {
		switch (resultCode) {
		case 0:
		    // Code 0 replies to other requests are ignored.
		    if(userId == msg.getRequestCode()){
		        StartupActivity.applyLoginInfo(msg.getObjectAsMap(), this);
                // Read after applyLoginInfo, so any value it stored in ShareState is picked up.
                relativeQid = ShareState.relativeQid;
		        goBackInWebView();		   
		    }
			break;

		case 300:			
		    // Each of the three values must be a String or absent, or the cast throws.
		    Map<String, Object> item = msg.getObjectAsMap();		  		    
		    partner = (String)item.get("partner");
		    atime = (String)item.get("atime");
		    sign = (String)item.get("sign");
		    // The page loads only here, after partner, atime and sign are all set.
		    loadUrl();
			break;
			
		default:
			super.onServerMessage(resultCode, msg);
			break;
		}
	}

	@Override
	public int[][] getMethodCodes() {
		// Places codes 300 and 0 ahead of the rows inherited from the parent through concatRows.
		return concatRows(new int[][] {
		        {300, 0, 0},
				{0, 0, 0},
				}, super.getMethodCodes());
	}
    	
    /**
     * Asks the server for partner, atime and sign for the current relativeQid, and the answer
     * arrives as code 300 in onServerMessage.
     */
    private void goBackInWebView(){
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("relative_qid", relativeQid);
        ServerMessageDispatcher.sendMessage(300, hashMap);
    }
    
	@Override
	protected int getTitleResId() {
		return ResourceIds.StringIds.service_docotor_name;
	}

	@Override
	protected void loadInitialUrl() {			
	    // A null or empty qid takes the login path instead.
	    if(TextUtils.isEmpty(ShareState.relativeQid)){
	        handler.sendEmptyMessage(10000);
	    }else{
	        relativeQid = ShareState.relativeQid;
	        goBackInWebView();
	    }				
	} 

	@Override
	protected String getWebUrl() {
		// Arguments fill the template in order: relativeQid, atime, partner, sign. A template
		// without placeholders ignores them.
		String url = String.format(urlTemplate,relativeQid,atime,partner,sign);
        AppLog.debug("ServiceChunYuH5Activity", "got url:" + url);
        return url;
	}

    @Override
    protected void onDestroy() {
        // Dropping pending 10000 messages stops the readiness loop once the activity is gone.
        if (handler != null) {
        	handler.removeMessages(10000);
        	handler = null;
        }
        super.onDestroy();
    }
    
}
