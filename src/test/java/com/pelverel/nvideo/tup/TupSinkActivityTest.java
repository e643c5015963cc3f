/*
 * Starts the app under the StartApp shadow, registers a device and waits for the main menu; then,
 * twice, a loopback client sends a projection request, and the test waits for TupSinkActivity and
 * for NativeTupSink to report its source. The first projection ends through
 * NativeTupSink.sourceStopped and the second through Back. Each time the menu must return, and
 * after the second the sink's source must be cleared.
 */
package com.pelverel.nvideo.tup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.NativeTupSink;
import com.pelverel.nvideo.StartApp;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.menu.MenuMain;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screen-projection sink from the start command's app (StartApp's host) on a registered TV: a
 * LAN source's request on the discovery port opens it, it plays the source's stream on the
 * native library's stand-in, and closes when the projection ends or on BACK, releasing the sink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartApp.Device.class)
public class TupSinkActivityTest {

    @Test
    public void aLanRequestOpensTheSinkUntilTheSourceStopsOrBack() throws Exception {
        TestApp.start();
        TestApp.listen().registeredDevice(TestApp.newPhone());
        TestApp.launch();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);

        // Each project call leaves the sink shown, so both ways of ending start from the same
        // state.
        project();
        // The source ends its projection: the screen closes.
        NativeTupSink.sourceStopped();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);

        project();
        TestApp.shown().onBackPressed();
        TestApp.waitFor(() -> TestApp.shown() instanceof MenuMain);
        // A null source shows the sink itself was released, not only its screen closed.
        assertNull(NativeTupSink.source());
    }

    /** A phone on the LAN asks to project (message 3, with its terminal's details as a discovery
     * message carries them): the sink plays its stream. */
    private static void project() throws Exception {
        // try-with-resources closes the socket right after the write; the test reads no reply and
        // relies on the screen and the sink's source instead.
        try (Socket source = new Socket(InetAddress.getLoopbackAddress(), 8341)) {
            OutputStream out = source.getOutputStream();
            out.write(("{\"message_id\":3,\"terminal_type\":0,\"devices_build_model\":\"Phone\","
                    + "\"relative_qid\":\"139000000010\"}").getBytes(StandardCharsets.UTF_8));
        }
        TestApp.waitFor(() -> TestApp.shown() instanceof TupSinkActivity);
        TestApp.waitFor(() -> NativeTupSink.source() != null);
        // The reported source must be the loopback host with port 7236, as one string.
        assertEquals("127.0.0.1:7236", NativeTupSink.source());
        // Six seconds of idling check that the sink stays shown once it plays, rather than closing
        // soon after.
        TestApp.idle(6000);
        assertTrue(TestApp.shown() instanceof TupSinkActivity);
    }
}
