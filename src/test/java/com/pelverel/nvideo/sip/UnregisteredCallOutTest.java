/*
 * Dials a fresh number from the menu, then waits for the call-out screen to appear and for the
 * same menu to return after it.
 */
package com.pelverel.nvideo.sip;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.menu.MenuVideoActivity;

import org.junit.Test;

/** The dial pad, a number that the backend knows no TV for: its hint plays and the call screen
 * closes by itself when the hint ends. */
public class UnregisteredCallOutTest extends CallOutFromTheStart {

    @Test
    public void theHintEndsTheCall() throws Exception {
        // A number from newPhone that nothing in this test registers.
        MenuVideoActivity menu = dial(TestApp.newPhone());
        TestApp.waitFor(() -> TestApp.shown() instanceof NVideoSipCallOutActivity);
        TestApp.waitFor(() -> TestApp.shown() == menu);
    }
}
