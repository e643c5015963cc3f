/*
 * Launches with a registered number whose login answer asks SIP to stay online. It checks that the
 * start screen still runs three seconds after MQTT is up, and that the menu opens only once the
 * SIP service is run.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.ui.menu.MenuMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupSipTest {

    @Test
    public void anAlwaysOnlineAccountWaitsForSipBeforeTheMenu() throws Exception {
        // The login answer says SIP always online, at this machine.
        new TestApp().registeredDevice(TestApp.newPhone());
        TestApp.launch();
        TestApp.waitFor(() -> ServerMessageDispatcher.getInstance().isMqttConnected());
        // Three seconds after MQTT is up, the start screen must still be waiting, so MQTT alone is
        // not enough to open the menu.
        TestApp.idle(3000);
        assertTrue(StartupActivity.isRunning());

        // The SIP service that login started signs in; then the menu opens.
        TestApp.runService(NVideoSipConnection.class);
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);
    }
}
