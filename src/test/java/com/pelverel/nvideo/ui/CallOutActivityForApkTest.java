package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelverel.nvideo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another app asks for a call: the screen logs in and then places it. */
@RunWith(RobolectricTestRunner.class)
public class CallOutActivityForApkTest {

    @Test
    public void placesTheCallThatAnotherAppAsksFor() throws Exception {
        new TestApp().logIn();
        Application app = TestApp.app;
        Intent ask = new Intent(app, CallOutActivityForApk.class)
                .putExtra("user_name", "Grandma")
                .putExtra("user_phone", "13912345678")
                .putExtra("user_terminal", "0");
        final CallOutActivityForApk screen = Robolectric.buildActivity(CallOutActivityForApk.class, ask)
                .setup().get();
        TestApp.waitFor(screen::isFinishing);
        Intent call = shadowOf(app).getNextStartedActivity();
        while (call != null && call.getStringExtra("relative_qid") == null) {
            call = shadowOf(app).getNextStartedActivity();
        }
        // The terminal type is put after the number.
        assertEquals("139123456780", call.getStringExtra("relative_qid"));
        assertEquals("Grandma", call.getStringExtra("relative_name"));
        assertTrue(call.getBooleanExtra("video_call", false));
    }
}
