package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.call.SipService;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The terminal waits for the meeting server's call: it registers on the chosen server and shows
 * the call that comes in. (The screen ends the process when it is closed, so it is left open.) */
@RunWith(RobolectricTestRunner.class)
public class NMeetingWaitCallInActivityTest {

    @After
    public void tearDown() {
        TestApp.stopService();
    }

    @Test
    public void registersOnTheServerAndShowsTheCallIn() throws Exception {
        new TestApp();
        NMeetingWaitCallInActivity screen = Robolectric.buildActivity(NMeetingWaitCallInActivity.class,
                new Intent(TestApp.app, NMeetingWaitCallInActivity.class)).setup().get();
        // localNumber is static on the screen and must match the text in meeting_local_info.
        String number = NMeetingWaitCallInActivity.localNumber;
        assertEquals(number, ((TextView) screen.findViewById(ResourceIds2.getIdId("meeting_local_info")))
                .getText().toString());

        // The screen requests the service; running it performs the registration.
        TestApp.runService(SipService.class);
        assertTrue(SipService.isSipRegistered());
        // The service registered on the host the screen chose.
        assertEquals("127.0.0.1", SipService.getInstance().getSipServerHost());

        NgnAVSession call = TestApp.callFrom("room");
        assertNotNull(call);
        Intent callIn = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(ActivityStack.getInstance().getActivityClass(9).getName(),
                callIn.getComponent().getClassName());
        // -1 as default, so a missing extra fails the check.
        assertEquals(call.getId(), callIn.getLongExtra("session_id", -1));
    }
}
