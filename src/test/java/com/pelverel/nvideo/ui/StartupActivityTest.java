/*
 * Launches the app under the StartApp shadow against a TestApp backend listener and follows login
 * from the start screen. In one test a registered number logs in and reaches the menu with MQTT
 * and SIP up; in the other the same number registers twice before launch, so the TV's login is
 * refused and registration opens. Both then look through the backend's answers by their method and
 * code.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.StartApp;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.sip.SipManager;
import com.pelverel.nvideo.ui.menu.MenuMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// StartApp's host: the services run as the app starts and binds them.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Device.class)
public class StartupActivityTest {

    @Test
    public void registeredDeviceLogsInAndOpensTheMenu() throws Exception {
        TestApp.start();
        TestApp device = TestApp.listen();
        device.registeredDevice(TestApp.newPhone());
        StartupActivity startup = (StartupActivity) TestApp.launch();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);

        // The backend took its login; it waited for MQTT and for SIP (StartupSipTest), which
        // signed in with the login answer's settings.
        assertTrue(device.answers.stream().anyMatch(m -> m.getMethod() == 0 && m.getCode() == 1));
        assertTrue(ServerMessageDispatcher.getInstance().isMqttConnected());
        assertTrue(SipManager.isReady());
        // The start screen must be destroyed, not only hidden under the menu.
        assertTrue(startup.isDestroyed());
        assertFalse(StartupActivity.isRunning());
        // Not a registration: the menu does not open as just activated.
        assertEquals(false, TestApp.shown().getIntent().getBooleanExtra("just_activated", true));
    }

    @Test
    public void loginWithWhatAnEarlierRegistrationIssuedIsRefused() throws Exception {
        TestApp.start();
        TestApp device = TestApp.listen();
        String phone = TestApp.newPhone();
        device.registeredDevice(phone);
        // The number registers again (on another TV): what this TV holds is no longer issued.
        device.register(phone, null);
        TestApp.launch();
        // The app's failed login: the number is in use elsewhere, and the TV registers anew.
        TestApp.waitFor(() -> TestApp.shown() instanceof ActivateActivity);
        assertTrue(device.answers.stream().anyMatch(m -> m.getMethod() == 0 && m.getCode() == 0));
    }
}
