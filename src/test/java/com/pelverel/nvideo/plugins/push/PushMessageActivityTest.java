package com.pelverel.nvideo.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.CoreStart;
import com.pelverel.nvideo.NVideoAppTv;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.service.ServiceAddActivity;
import com.pelverel.nvideo.ui.BackendSession;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A push wakes the app in the background: the screen signs in, shows how far it got, and times out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NVideoAppTv.class)
public class PushMessageActivityTest {

    @Test
    public void showsItsProgressAndClosesAfterTheTimeout() throws Exception {
        CoreStart.start();
        new BackendSession();
        ActivityController<PushMessageActivity> controller = Robolectric.buildActivity(PushMessageActivity.class)
                .setup();
        final PushMessageActivity push = controller.get();
        final TextView status = (TextView) push.findViewById(R.id.status_view);
        assertEquals(View.VISIBLE, status.getVisibility()); // the debug build shows it
        BackendSession.waitFor(() -> status.getText().toString().contains("SIP="));
        assertFalse(push.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(push.isFinishing());
        controller.pause().stop().destroy();

        // While a screen of the app is in front, a push opens nothing.
        Robolectric.buildActivity(ServiceAddActivity.class).setup();
        assertTrue(Robolectric.buildActivity(PushMessageActivity.class).setup().get().isFinishing());
    }
}
