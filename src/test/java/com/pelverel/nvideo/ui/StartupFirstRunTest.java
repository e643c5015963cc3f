/*
 * Launches a fresh app with nothing stored, so the guide shows, and checks that the stored version
 * code matches the build. It then pages right past the guide's end and expects registration opened
 * while the start screen still runs, and then the country code list opened from its button.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.guide.GuideManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupFirstRunTest {

    @Test
    public void firstRunShowsTheGuideThenRegistration() throws Exception {
        new TestApp();
        TestApp.launch();
        TestApp.waitFor(() -> TestApp.shown() instanceof GuideManagerActivity);
        // The guide is shown once for each build.
        assertEquals(AppConfig.getBuildNumber(), AppState.load().versionCode);

        // Right past the last page ends the guide; login then fails for this unknown device.
        Activity guide = TestApp.shown();
        // Three right presses are enough to page past the end of the guide.
        for (int i = 0; i < 3; i++) {
            guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        TestApp.waitFor(() -> TestApp.shown() instanceof ActivateActivity);
        // It is opened for a result: the start screen waits for it.
        assertTrue(StartupActivity.isRunning());

        // Registration opens the country code list for its number.
        TestApp.shown().findViewById(R.id.get_country_code).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof CountryCodesListActivity);
    }
}
