/*
 * initViews inflates the layout, wires a WebViewClient, registers the JavaScript bridge, and
 * enables JavaScript and DOM storage before calling loadInitialUrl, which subclasses may override.
 * JavaScript calls to show and hide post messages to messageHandler, which changes the account
 * views. Those views are looked up only on non-phone terminals; on phones they stay null and the
 * handler ignores the messages.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

/**
 * Base for screens showing the page from getWebUrl(). A load failure swaps in an error view, JS
 * sees this activity as "interface", and back and finish step through web history first.
 */
public abstract class WebViewActivity extends AbstractStandardActivity implements View.OnClickListener {

    protected abstract String getWebUrl();

    protected WebView webView;

    private View errorView;

    /**
     * 0 keeps the WebView's own background; any other id makes the WebView transparent and puts
     * that resource behind the page.
     */
    protected int getBackgroundResId() {
        return 0;
    }

    /**
     * Subclasses can override this to expose another object; by default only the methods annotated
     * with JavascriptInterface are callable from the page.
     */
    protected void addJsInterface(WebView webView) {
        webView.addJavascriptInterface(this, "interface");
    }

    /**
     * Called once at the end of setup, after JavaScript is enabled.
     */
    protected void loadInitialUrl() {
        loadUrl();
    }

    protected void loadUrl() {
        AppLog.debug("WebViewActivity", "getWebUrl()===" + getWebUrl());

        // getWebUrl is called twice, for the log and for the load, so it should return the same
        // value each time.
        webView.loadUrl(getWebUrl());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews() {
        if (AppConfig.isPhoneTerminal()) {
            setStatusBarColor();
        }
        setContentView(ResourceIds2.getLayoutId("os_webview_activity"));
        webView = (WebView) findViewById(ResourceIds2.getIdId("webview"));
        errorView = findViewById(ResourceIds2.getIdId("error"));
        errorView.setOnClickListener(this);
        // The account views exist only for non-phone terminals; on phones they stay null.
        if (!AppConfig.isPhoneTerminal()) {
            accountLayout = (LinearLayout) findViewById(ResourceIds2.getIdId("layout"));
            accountAvatar = (ImageView) findViewById(ResourceIds2.getIdId("account_avatar"));
            accountName = (TextView) findViewById(ResourceIds2.getIdId("account_name"));
        }
        int bgResId = getBackgroundResId();
        if (0 != bgResId) {
            // Made transparent first so the background resource shows behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(bgResId);
        }
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url.startsWith("tel:") || url.startsWith("alipays://")
                            || url.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // The visibility check swaps in the error view only once, even when several errors
                // arrive for one load.
                if (webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.requestFocus();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Only main-frame failures show the error view; a failed image or script leaves
                // the page visible.
                if (request.isForMainFrame() && webView.getVisibility() == View.VISIBLE) {
                    webView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.requestFocus();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }
        });
        addJsInterface(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);

        loadInitialUrl();

        // bt2 is optional in the layout. It calls super.finish to close at once, skipping this
        // class's finish, which would step back through web history.
        View bt2 = findViewById(ResourceIds2.getIdId("bt2"));
        if (bt2 != null) {
            bt2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WebViewActivity.super.finish();
                }
            });
        }
    }

    /**
     * Created with the activity, so it runs on the thread that created it. Message 1000 shows the
     * avatar and name views and 1001 hides all three.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (accountLayout == null) {
                return;
            }
            switch (msg.what) {
            case 1000:
                accountLayout.setVisibility(View.VISIBLE);
                AvatarManager.showAvatar(accountAvatar, null, ShareState.relativeQid, 0, -1);
                accountAvatar.setVisibility(View.VISIBLE);
                accountName.setText(ShareState.errorLog); //这里写入用户名
                accountName.setVisibility(View.VISIBLE);
                break;
            case 1001:
                accountLayout.setVisibility(View.GONE);
                accountAvatar.setVisibility(View.GONE);
                accountName.setVisibility(View.GONE);
                break;
            }
        }
    };

    // 显示账户信息
    @JavascriptInterface
    public void show() {
        messageHandler.sendEmptyMessage(1000);
    }

    @JavascriptInterface
    public void hide() {
        messageHandler.sendEmptyMessage(1001);
    }

    //用于显示软键盘，以便输入
    @JavascriptInterface
    public void showSoftKeyboard() {
        ToolKit.toggleSoftKeyboard();
    }

    /**
     * Clicking the error view restores the WebView, gives it focus and reloads the failed page; if
     * the WebView is already visible it only reloads.
     */
    @Override
    public void onClick(View v) {
        if (webView.getVisibility() == View.INVISIBLE) {
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            errorView.setVisibility(View.GONE);
        }
        webView.reload();
    }

    /**
     * Back steps back through web history, and only reaches the default handling once there is
     * none.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && goBackInWebView()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean goBackInWebView() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With web history, one finish call only goes back one page; the activity closes on a call
     * made when there is no history left.
     */
    @Override
    public void finish() {
        if(!goBackInWebView()) {
            super.finish();
        }
    }

    /**
     * Assigned in initViews only on non-phone terminals.
     */
    protected LinearLayout accountLayout;
    protected ImageView accountAvatar;
    protected TextView accountName;
}
