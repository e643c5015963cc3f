/*
 * Shows a web page in WebViewActivity and exposes a JavaScript bridge named "NVideo" through which
 * the page can start a call, play a video or close the screen. getWebUrl picks one of three page
 * URLs from an integer string extra and appends ShareState.relativeId. The bridge methods wrap
 * their arguments in a Message for mHandler, which starts an outgoing call, opens
 * VideoPlayerActivity or finishes. The back key and the static callEnd are forwarded to script
 * functions on the page.
 */
package com.pelverel.nvideo.ui.anyhealth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.widget.WebViewActivity;

public final class AnyHealthActivity extends WebViewActivity {
    private static final String TAG = "AnyHealthActivity";
    /**
     * Index into DOCTOR_WEB_URLS, set each time getWebUrl runs.
     */
    private int commandIndex;
    private static String WEB_URL_PREFIX = "http://www.anyhealth.net.cn/org/NWT/health";
    private static String WEB_URL_SUFFIX = ".aspx?app_id=YOUR_APP_ID&user_id=";
    /**
     * Array order defines the index read from the intent: 0 video, 1 advice, 2 record.
     */
    private static final String[] DOCTOR_WEB_URLS = new String[] {
        WEB_URL_PREFIX + "video" + WEB_URL_SUFFIX,
        WEB_URL_PREFIX + "advice" + WEB_URL_SUFFIX,
        WEB_URL_PREFIX + "record" + WEB_URL_SUFFIX,
    };
    private static final String BACK_KEY_PRESSED = "javascript:onBackKeyPressed();";
    private static final String HANG_UP = "javascript:HangUp();";
    /**
     * Static so that callEnd can reach the page without an instance; it holds the WebView of the
     * most recent initViews until onDestroy clears it.
     */
    private static WebView mCallbackWebView;
    
    private static final int MESSAGE_ANYHEALTH_CALL = 1;
    private static final int MESSAGE_ANYHEALTH_VIDEO = 2;
    private static final int MESSAGE_ANYHEALTH_EXIT = 3;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ANYHEALTH_CALL) {  // 呼叫
                CallModel callModel = (CallModel) msg.obj;
                // Only the recipient's qid and name from the page are passed on to start the
                // outgoing call.
                CallOutActivityAbstract.startCallOutgoing(callModel.getToQid(), callModel.getToName(),
                        false, "1", 0);
            } else if (msg.what == MESSAGE_ANYHEALTH_EXIT) {   // 返回视讯系统操作
                exitAnyHealth();
            } else if (msg.what == MESSAGE_ANYHEALTH_VIDEO) {    // 播放视频
                Intent video = new Intent(AnyHealthActivity.this, VideoPlayerActivity.class);
                video.putExtra("url", (String)msg.obj);
                startActivity(video);
            }
        }
    };
    
    /**
     * Carries the four strings from callUser to the handler inside Message.obj.
     */
    class CallModel {
        private String from_name;
        private String from_qid;
        private String to_name;
        private String to_qid;
        
        public CallModel(String from_name, String from_qid, String to_name, String to_qid) {
            this.from_name = from_name;
            this.from_qid = from_qid;
            this.to_name = to_name;
            this.to_qid = to_qid;
        }
        public String getFromName() {
            return from_name;
        }
        public void setFromName(String fromName) {
            this.from_name = fromName;
        }
        public String getFromQid() {
            return from_qid;
        }
        public void setFromQid(String fromQid) {
            this.from_qid = fromQid;
        }
        public String getToName() {
            return to_name;
        }
        public void setToName(String toName) {
            this.to_name = toName;
        }
        public String getToQid() {
            return to_qid;
        }
        public void setToQid(String toQid) {
            this.to_qid = toQid;
        }
        @Override
        public String toString() {
            return "CallModel [from_name=" + from_name + ", from_qid=" + from_qid + ", to_name="
                    + to_name + ", to_qid=" + to_qid + "]";
        }
    }
    
    class Function {
        @JavascriptInterface
        public void callUser(String from_name, String from_qid, String to_name, String to_qid) {
            Message message = new Message();
            message.what = MESSAGE_ANYHEALTH_CALL;
            message.obj = new CallModel(from_name, from_qid, to_name, to_qid);
            // dispatchMessage runs handleMessage straight away on the calling thread instead of
            // queuing the message; the other two bridge methods do the same.
            mHandler.dispatchMessage(message);
        }
        
        @JavascriptInterface
        public void exitAnyHealth() {
            Message message = new Message();
            message.what = MESSAGE_ANYHEALTH_EXIT;
            mHandler.dispatchMessage(message);
        }
        
        @JavascriptInterface
        public void playVideo(String url) {
            Message message = new Message();
            message.what = MESSAGE_ANYHEALTH_VIDEO;
            message.obj = url;
            mHandler.dispatchMessage(message);
        }
    }
    
    @Override
    protected void initViews() {
        super.initViews();
        // Scripts on the page reach the bridge under this name, for example NVideo.playVideo(url).
        webView.addJavascriptInterface(new Function(), "NVideo");
        mCallbackWebView = webView;
        // Every link loads in this same WebView instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient() {   
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {   
                view.loadUrl(url);   
                return true;   
            }   
        }); 
    }
    
    @Override
    protected int getBackgroundResId() {
        return R.drawable.audio_talk_background;
    }

    @Override
    protected String getWebUrl() {
        // The extra must be a decimal string from 0 to 2; for example "1" gives the advice URL
        // followed by relativeId. A missing extra or a value out of range makes this line throw.
        commandIndex = Integer.parseInt(getIntent().getStringExtra("doctor_web_url"));
        return DOCTOR_WEB_URLS[commandIndex] + ShareState.relativeId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown() keyCode=" + keyCode);
        boolean handled = false;
        switch(keyCode) {
        // Back does not close the screen; it runs onBackKeyPressed on the page, which can close it
        // by calling exitAnyHealth through the bridge.
        case KeyEvent.KEYCODE_BACK:
            handled = true;
            webView.loadUrl(BACK_KEY_PRESSED);
            break;
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }
    

    /**
     * Also reached from the bridge's exitAnyHealth through MESSAGE_ANYHEALTH_EXIT.
     */
    public void exitAnyHealth() {
        finish();
    }


    @Override
    protected int getTitleResId() {
        return R.string.menu_main_3_text_doctor;
    }
    
    /**
     * Runs HangUp on the page of the current instance; it does nothing when no instance has a live
     * WebView.
     */
    public static void callEnd() {
        Log.d(TAG, "callEnd()");
        if (mCallbackWebView != null) {
            mCallbackWebView.loadUrl(HANG_UP);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so callEnd no longer targets this WebView.
        mCallbackWebView = null;
        super.onDestroy();
    }
}
