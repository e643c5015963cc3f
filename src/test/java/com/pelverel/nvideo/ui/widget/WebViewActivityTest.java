/*
 * Robolectric tests of HelpActivity's web view, read through ShadowWebView, which records loads,
 * reloads, history and the JavaScript interface instead of rendering. setUp builds the activity to
 * resumed and takes its web view by id. The tests then act through the client the activity set and
 * through the shadow's history.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.more.HelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen, as the "help" item of the main menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The asset page the activity loads on start; the tests also pass it as the failing URL and
     * push it as the first history entry.
     */
    private static final String HELP_PAGE = "file:///android_asset/help/tv_help.html";

    private HelpActivity activity;
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webview);
        shadow = shadowOf(webView);
    }

    @Test
    public void loadsItsPageAndRetriesAFailedLoadOnOk() {
        assertEquals(HELP_PAGE, shadow.getLastLoadedUrl());
        assertSame(activity, shadow.getJavascriptInterface("interface"));

        // Calls the activity's own client as the web view would on a failed load.
        shadow.getWebViewClient().onReceivedError(webView, -2, "offline", HELP_PAGE);
        View error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Retrying hides the error view with GONE, not INVISIBLE as the web view was hidden, and
        // reloads exactly once.
        error.performClick();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void closingStepsBackThroughThePagesFirst() {
        // With two entries the view can go back once: the first finish() steps back and keeps the
        // activity, and the second finds no page behind and closes it.
        shadow.pushEntryToHistory(HELP_PAGE);
        shadow.pushEntryToHistory("file:///android_asset/help/more.html");

        activity.finish();
        assertFalse(activity.isFinishing());
        activity.finish();
        assertTrue(activity.isFinishing());
    }
}
