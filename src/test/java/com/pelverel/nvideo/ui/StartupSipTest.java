package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.ui.menu.MenuMain;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupSipTest {

    @Test
    public void anAlwaysOnlineAccountWaitsForSipBeforeTheMenu() throws Exception {
        // The server's account info says SIP always online, at this machine.
        Map<String, Object> sip = new TestApp().registeredDevice(TestApp.newPhone());
        sip.put("sip_always_online", true);
        sip.put("sip_server_domain", "127.0.0.1");
        sip.put("sip_server_port", "5060");
        sip.put("sip_server_protocol", "UDP");
        ServerMessageDispatcher.getInstance().saveRegisterInfo(sip);
        TestApp.launch();
        TestApp.waitFor(() -> ServerMessageDispatcher.getInstance().isMqttConnected());
        TestApp.idle(3000);
        assertTrue(StartupActivity.isRunning());

        // The SIP service that login started signs in; then the menu opens.
        TestApp.runService(NVideoSipConnection.class);
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);
    }
}
