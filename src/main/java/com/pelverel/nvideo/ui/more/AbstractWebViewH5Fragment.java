/*
 * Base for fragments that show a web page from getUrl in a WebView with JavaScript and DOM storage
 * on. onCreateView wires the views and clients and then calls loadPage, which calls loadUrl, so
 * subclasses can override either step. A load error hides the WebView and shows a focused error
 * view; clicking it restores the WebView and reloads. goBack lets the host step back through page
 * history.
 */
package com.pelverel.nvideo.ui.more;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.ToolKit;

abstract class AbstractWebViewH5Fragment extends Fragment implements View.OnClickListener {

    protected WebView webView;
    private View errorView;

    protected void loadPage() {
        loadUrl();
    }

    protected void addJsInterface(WebView myWebview) {
        // The fragment is exposed to page script under the name interface; only methods marked
        // @JavascriptInterface, such as showSoftKeyboard, can be called from the page.
        myWebview.addJavascriptInterface(this, "interface");
    }

    protected void loadUrl() {
        webView.loadUrl(getUrl());
    }

    protected abstract String getUrl();

    @JavascriptInterface
    public void showSoftKeyboard() {
        ToolKit.toggleSoftKeyboard();
    }

    /**
     * Returns true when a history step was taken and false when there is none, so the caller can
     * handle back itself.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The error state is undone only when the WebView was hidden; the page reloads in either
        // case.
        if (webView.getVisibility() == WebView.INVISIBLE) {
            webView.setVisibility(WebView.VISIBLE);
            webView.requestFocus();
            errorView.setVisibility(View.GONE);
        }
        webView.reload();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.os_webview_activity, null);
        errorView = view.findViewById(R.id.error);
        errorView.setOnClickListener(this);

        webView = (WebView) view.findViewById(ResourceIds2.getIdId("webview"));
        webView.setBackgroundResource(R.color.transparent);
        webView.setWebChromeClient(new WebChromeClient());
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The visibility check keeps repeated errors from moving focus to the error view
                // again.
                if (webView.getVisibility() == WebView.VISIBLE) {
                    webView.setVisibility(WebView.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.requestFocus();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels that load rather than proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // URLs with any of the three listed schemes go to an external activity instead
                    // of the WebView; if starting it throws, the catch still returns true so the
                    // WebView does not try to load them.
                    if (url.startsWith("tel:") || url.startsWith("alipays://") || url.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        addJsInterface(webView);

        WebSettings webSettings = webView.getSettings();
        // 设置WebView属性，能够执行JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        loadPage();
        return view;
    }
}
