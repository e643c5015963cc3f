/*
 * Dials the callee from the menu's dial pad and lets it ring, then moves the app's clock on by 50
 * s in steps of 100 ms, and expects the same menu to be shown again once the call screen has
 * closed.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.menu.MenuVideoActivity;

import org.junit.Test;

/** The dial pad, an online TV that is ready and rings, but nobody answers: the ring plays on for
 * the call's 50 s, then the busy hint plays and the call screen closes by itself. */
public class UnansweredCallOutTest extends CallOutFromTheStart {

    @Test
    public void theRingRunsOut() throws Exception {
        MenuVideoActivity menu = dial(callee);
        calleeRings();
        // The app's clock runs in steps, so that a ring which costs the looper more on each pass
        // fails the test when the app's time falls behind the wall clock, rather than hanging it.
        long end = System.currentTimeMillis() + 15000;
        // 500 steps of 100 ms make the 50 s of ringing; each step checks the 15 s wall-clock limit
        // before it idles.
        for (int step = 0; step < 500; step++) {
            assertTrue("the app's time fell behind", System.currentTimeMillis() < end);
            TestApp.idle(100);
        }
        // Waiting for the very same menu instance shows the call screen closed and the old menu
        // returned, not a new one opened.
        TestApp.waitFor(() -> TestApp.shown() == menu);
    }
}
