package com.pelverel.nvideo.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Before
    public void setUp() {
        TestApp.start();
    }

    /** The server entry of server_config_list_test: every host is this machine. */
    @Test
    public void readsServerSettingsFromResources() {
        assertTrue(AppConfig.isTvTerminal());
        assertEquals("TV", AppConfig.getTerminalTypeName());
        assertEquals("127.0.0.1", AppConfig.getServerHost());
        assertEquals(8443, AppConfig.getHttpsPort());
        assertEquals(1883, AppConfig.getMqttPort());
        assertEquals("127.0.0.1", AppConfig.getSipHost());
        assertEquals(50060, AppConfig.getSipPort());
        // An empty API host falls back to the server host; an empty path leaves only host:port.
        assertEquals("http://127.0.0.1:8080", AppConfig.getServerUrl());
        assertEquals("https://127.0.0.1:8443/sip_web_server/avatar/getAvatarById?relativeId=7"
                + "&lastModifyTime=9", AppConfig.getAvatarUrl(7, 9));
        // versionName "1.0.1": the build number is its last part.
        assertEquals(1, AppConfig.getBuildNumber());
        assertFalse(AppConfig.isServiceCompany("YTONG"));
    }

    /** Only the instance loaded last is saved; a fresh load sees what was saved. */
    @Test
    public void appStateSurvivesSaveAndLoad() {
        AppState state = AppState.load();
        state.relativeBookVersion = 12;
        state.noMobileDataTip = true;
        AppState.save();
        AppState.load().relativeBookVersion = 99;
        AppState again = AppState.load();
        assertEquals(12, again.relativeBookVersion);
        assertTrue(again.noMobileDataTip);
    }

    /** The older configuration, initialised in the order NVideoApp.onCreate uses. */
    @Test
    public void olderConfigurationReadsTheSameResources() {
        ResourceManager.init(RuntimeEnvironment.getApplication());
        ConfigOfApplication.init(RuntimeEnvironment.getApplication());
        assertTrue(ConfigOfApplication.isTv());
        assertEquals(AppConfig.isDebug(), ConfigOfApplication.isDebug());
        assertEquals("127.0.0.1", ConfigOfApplication.getTcpServerIp());
        assertEquals(8090, ConfigOfApplication.getTcpServerPort());
        assertEquals("http://127.0.0.1:8080/httpService/getHead?sendId=0&photoTime=5",
                ConfigOfApplication.getDownLoadAddress(null, 5L));
    }
}
