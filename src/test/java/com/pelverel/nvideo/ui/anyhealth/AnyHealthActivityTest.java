/*
 * Opens AnyHealthActivity with relativeId 42 in ShareState and a doctor_web_url of 2. It then
 * checks the page that was loaded, that Back is routed to the page's script, that a video request
 * through the NVideo interface starts VideoPlayerActivity, that the player closes when its video
 * ends, and that the page's exit call finishes the screen.
 */
package com.pelverel.nvideo.ui.anyhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnyHealthActivityTest {

    @Test
    public void doctorPageOfTheAccountPlaysItsVideos() {
        Application app = RuntimeEnvironment.getApplication();
        // relativeId is static and set before the build, so the activity reads it when it loads
        // the page, and the URL must end with user_id=42.
        ShareState.relativeId = "42";
        Intent intent = new Intent(app, AnyHealthActivity.class).putExtra("doctor_web_url", "2");
        AnyHealthActivity health = Robolectric.buildActivity(AnyHealthActivity.class, intent).setup().get();
        WebView page = (WebView) health.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the assertion's message, so a failing check shows what was loaded.
        assertTrue(url, url.contains("healthrecord.aspx") && url.endsWith("user_id=42"));

        // Back is first offered to the page's own script.
        assertTrue(health.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:onBackKeyPressed();", shadowOf(page).getLastLoadedUrl());
        assertFalse(health.isFinishing());

        // The page asks for a video through its "NVideo" interface.
        AnyHealthActivity.Function js = (AnyHealthActivity.Function) shadowOf(page).getJavascriptInterface("NVideo");
        js.playVideo("http://127.0.0.1:8080/video.mp4");
        // The player is started, not built, so the test takes its intent and builds it next.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        assertEquals("http://127.0.0.1:8080/video.mp4", shadowOf(video).getVideoURIString());
        // The player closes when the video ends.
        player.onCompletion(new MediaPlayer());
        assertTrue(player.isFinishing());

        js.exitAnyHealth();
        assertTrue(health.isFinishing());
    }
}
