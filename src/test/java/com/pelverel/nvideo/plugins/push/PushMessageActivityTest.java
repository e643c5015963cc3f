/*
 * Opens PushMessageActivity after a login and checks that it reports its SIP state, is still open
 * once that shows, and finishes after 20 s more of idle time. It also checks that a push screen
 * finishes at once when another screen of the app is already in front.
 */
package com.pelverel.nvideo.plugins.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.service.ServiceAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A push wakes the app in the background: the screen signs in, shows how far it got, and times out. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageActivityTest {

    @Test
    public void showsItsProgressAndClosesAfterTheTimeout() throws Exception {
        new TestApp().logIn();
        ActivityController<PushMessageActivity> controller = Robolectric.buildActivity(PushMessageActivity.class)
                .setup();
        final PushMessageActivity push = controller.get();
        final TextView status = (TextView) push.findViewById(R.id.status_view);
        assertEquals(View.VISIBLE, status.getVisibility()); // the debug build shows it
        // Waits until the status text reports the SIP state.
        TestApp.waitFor(() -> status.getText().toString().contains("SIP="));
        assertFalse(push.isFinishing());

        TestApp.idle(20000);
        assertTrue(push.isFinishing());
        // The first push screen is torn down before the second part, so only ServiceAddActivity is
        // in front when the next push screen opens.
        controller.pause().stop().destroy();

        // While a screen of the app is in front, a push opens nothing.
        Robolectric.buildActivity(ServiceAddActivity.class).setup();
        assertTrue(Robolectric.buildActivity(PushMessageActivity.class).setup().get().isFinishing());
    }
}
