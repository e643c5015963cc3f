package com.pelverel.nvideo.tup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;

import org.fenvavia.ngn.tup.PelverelTupSink;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The screen-projection sink: a source found on the LAN opens it, it plays the source's stream and
 * closes when the projection ends. The sink's native library is played by a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TupSinkActivityTest.NativeSink.class, instrumentedPackages = "org.fenvavia.ngn.tup")
public class TupSinkActivityTest {

    @Implements(PelverelTupSink.class)
    public static class NativeSink {
        static volatile String address;
        static volatile int port;
        static volatile int state;

        @Implementation
        protected int Tup_sink(String cfg, int notification, Object surface, Object s, Object r) {
            port = notification;
            state = 1;
            address = cfg;
            return 0;
        }

        @Implementation
        protected int Tup_getState() {
            return state;
        }

        @Implementation
        protected int Tup_release() {
            state = 0;
            return 0;
        }
    }

    @Test
    public void projectionPlaysUntilTheSourceStops() throws Exception {
        Application app = TestApp.start();
        // as the terminal discovery opens it for a source at remote_ip
        Intent intent = new Intent(app, NVideoContext.getInstance().getActivityClass(13))
                .putExtra("remote_ip", "127.0.0.1");
        ActivityController<TupSinkActivity> screen =
                Robolectric.buildActivity(TupSinkActivity.class, intent).setup();
        SurfaceView player = screen.get().findViewById(R.id.player_view);
        for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(player.getHolder(), 0, 1920, 1080);
        }
        TestApp.idle(1000);
        for (int i = 0; i < 100 && NativeSink.address == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("127.0.0.1", NativeSink.address);
        assertEquals(7236, NativeSink.port);
        TestApp.idle(6000);
        assertFalse(screen.get().isFinishing());
        NativeSink.state = 0;
        TestApp.idle(3000);
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
