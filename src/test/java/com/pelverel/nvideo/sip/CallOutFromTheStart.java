/*
 * Base of the call-out tests: before each test it logs the callee's TV in, prepares the device,
 * launches the app and opens the video-call page, leaving callee set. A subclass places its call
 * by its own route, using dial() where needed, and ends with calleeAnswers(), which goes through
 * calleeRings(): the callee's ready message over MQTT, the INVITE reaching the callee's SIP
 * address, the remote answer and the video screen.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.pelverel.nvideo.StartApp;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuVideoActivity;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Calls out from the start command's app on a registered TV (StartApp's host: the services run as
 * the app starts and binds them): SIP signs in with the login answer's settings; the book, the
 * dial pad and another app each place a call that reaches the callee's TV over SIP. Only the
 * callee's side comes from outside: its "ready" message and its SIP answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Device.class)
public abstract class CallOutFromTheStart {
    protected String callee;

    @Before
    public void startOnARegisteredTv() throws Exception {
        TestApp.start();
        TestApp device = TestApp.listen();
        device.logIn(); // the callee's TV, online
        // Kept for the subclasses; the callee's SIP user is this phone plus "1" after the 86_
        // prefix.
        callee = device.phone;
        device.registeredDevice(TestApp.newPhone());
        TestApp.launch();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);
        // Signed in to SIP with the login answer's settings, as the start screen waits for.
        assertTrue(SipManager.isReady());
        TestApp.shown().findViewById(R.id.menu_item_shipintonghua).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuVideoActivity);
    }

    /** Types the number on the video-call page's pad with the remote and presses call. */
    protected static MenuVideoActivity dial(String number) {
        MenuVideoActivity menu = (MenuVideoActivity) TestApp.shown();
        for (char digit : number.toCharArray()) {
            // KEYCODE_0 to KEYCODE_9 are consecutive, so '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7.
            int key = KeyEvent.KEYCODE_0 + digit - '0';
            menu.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        menu.findViewById(R.id.dial_call).performClick();
        return menu;
    }

    /** The callee's TV says it is ready and an INVITE reaches it: the call rings there. */
    protected NgnAVSession calleeRings() throws Exception {
        TestApp.waitFor(() -> TestApp.shown() instanceof NVideoSipCallOutActivity);
        // Sent only once the call-out screen is showing, so that screen is there to receive it.
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + callee + "1\",\"is_busy\":0}");
        String uri = "sip:86_" + callee + "1@127.0.0.1";
        TestApp.waitFor(() -> TestApp.callTo(uri) != null);
        return TestApp.callTo(uri);
    }

    /** The callee's TV rings and answers: the video screen. */
    protected void calleeAnswers() throws Exception {
        calleeRings().remoteAnswer();
        TestApp.waitFor(() -> TestApp.shown() instanceof NVideoSipVideoActivity);
        // Releases every session so none is left over for the next test.
        NgnAVSession.releaseAllSessions();
    }
}
