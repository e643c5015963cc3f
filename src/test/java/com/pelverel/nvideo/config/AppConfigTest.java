/*
 * Checks that AppState persists only through save(): values set on a loaded instance and then
 * saved come back from a new load, while a later change that is never saved is lost.
 */
package com.pelverel.nvideo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** Only the instance loaded last is saved; a fresh load sees what was saved. */
    @Test
    public void appStateSurvivesSaveAndLoad() {
        AppState state = AppState.load();
        state.relativeBookVersion = 12;
        state.noMobileDataTip = true;
        AppState.save();
        // This instance is never saved, so the next load still reads 12.
        AppState.load().relativeBookVersion = 99;
        AppState again = AppState.load();
        assertEquals(12, again.relativeBookVersion);
        assertTrue(again.noMobileDataTip);
    }
}
