package com.pelverel.nvideo.sip;

import android.view.KeyEvent;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuVideoActivity;

import org.junit.Test;

/** Video call, the dial pad: the number typed with the remote calls that TV. */
public class DialPadCallOutTest extends CallOutFromTheStart {

    @Test
    public void callOnTheDialPad() throws Exception {
        MenuVideoActivity menu = (MenuVideoActivity) TestApp.shown();
        for (char digit : callee.toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + digit - '0';
            menu.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        menu.findViewById(R.id.dial_call).performClick();
        calleeAnswers();
    }
}
