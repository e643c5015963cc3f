package com.pelverel.nvideo.sip;

import android.view.KeyEvent;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuVideoActivity;

import org.junit.Test;

/** The dial pad, a number that the backend knows no TV for: its hint plays and the call screen
 * closes by itself when the hint ends. */
public class UnregisteredCallOutTest extends CallOutFromTheStart {

    @Test
    public void theHintEndsTheCall() throws Exception {
        MenuVideoActivity menu = (MenuVideoActivity) TestApp.shown();
        for (char digit : TestApp.newPhone().toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + digit - '0';
            menu.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        menu.findViewById(R.id.dial_call).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof NVideoSipCallOutActivity);
        TestApp.waitFor(() -> TestApp.shown() == menu);
    }
}
