/*
 * Runs registration end to end on ActivateActivity. register fills in the phone number, asks for a
 * code, waits for the code the backend printed and types it, or one more than it when a wrong code
 * is wanted. The first test goes from launch through registration to the account page and then the
 * menu; the second builds the screen directly and leaves it with Back while it waits for its
 * connections. The registration from the first test stays for the process, so the order of the two
 * tests matters.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.StartApp;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuMain;
import com.pelverel.nvideo.ui.menu.MenuMoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// StartApp's host: the services run as the app starts and binds them (SIP signs in after login).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Device.class)
public class ActivateActivityTest {

    /** Types the number, asks for a code and types the one that the backend printed, or else
     * another one. */
    static void register(Activity activate, String phone, boolean printed) throws Exception {
        ((EditText) activate.findViewById(R.id.phone_number_edittext)).setText(phone);
        activate.findViewById(R.id.get_activate_code_button).performClick();
        // Waiting until a code is printed for this number keeps the code from being read before
        // the request has reached the backend.
        TestApp.waitFor(() -> TestApp.printedCode(phone) != null);
        // Adding 1 makes a wrong code: a printed 0041 becomes 42 and is typed as 0042, and a
        // printed 9999 becomes 10000, which the modulo and %04d turn into 0000, so the field
        // always holds four digits.
        int code = Integer.parseInt(TestApp.printedCode(phone)) + (printed ? 0 : 1);
        ((EditText) activate.findViewById(R.id.activate_code_edittext)).setText(
                String.format("%04d", code % 10000));
        activate.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void registersWithThePrintedCodeAndOpensTheMenu() throws Exception {
        // A TV that is not registered: the start screen opens registration for a result.
        TestApp.start();
        // Without guideSeen the guide opens first, as StartupFirstRunTest shows; here launch must
        // lead straight to registration.
        TestApp.guideSeen();
        TestApp.launch();
        TestApp.waitFor(() -> TestApp.shown() instanceof ActivateActivity);
        String phone = TestApp.newPhone();
        register(TestApp.shown(), phone, true);

        // Registered and logged in, it hands its result back to the start screen, which opens
        // the menu as just activated: the menu opens the account page to name the new number.
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMoreActivity);
        // The default is false, so this fails unless just_activated is present and true.
        assertTrue(TestApp.shown().getIntent().getBooleanExtra("just_activated", false));
        assertEquals(phone, ServerMessageDispatcher.getInstance().getPhoneNumber());
        assertTrue(ServerMessageDispatcher.getInstance().isMqttConnected());
        // The start screen must no longer run once it has handed its result on.
        assertFalse(StartupActivity.isRunning());
        // Back from there is the menu.
        TestApp.shown().finish();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);
    }

    // JUnit runs it after the test above: the registration it makes stays for the process.
    @Test
    public void backWhileTheConnectionWaitEndsTheChecks() throws Exception {
        TestApp.start();
        // The screen is built from the class the context maps to 5, not opened by the start
        // screen, so no result goes back to one.
        Intent intent = new Intent(TestApp.app, NVideoContext.getInstance().getActivityClass(5));
        ActivityController<ActivateActivity> screen =
                Robolectric.buildActivity(ActivateActivity.class, intent).setup();
        ActivateActivity activate = screen.get();
        register(activate, TestApp.newPhone(), true);

        // Logged in, it checks each second for MQTT and SIP; Back leaves it meanwhile.
        TestApp.waitFor(() -> activate.handler.hasMessages(5));
        activate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activate.isFinishing());
        // The lifecycle is driven to destroy by hand, because a Robolectric controller does not do
        // it when the activity finishes.
        screen.pause().stop().destroy();

        // The checks end with the screen, also once MQTT is up.
        TestApp.waitFor(() -> ServerMessageDispatcher.getInstance().isMqttConnected());
        // Three seconds span about three of the one-second checks, so a check that outlived the
        // screen would have posted message 5 again.
        TestApp.idle(3000);
        assertFalse(activate.handler.hasMessages(5));
    }
}
