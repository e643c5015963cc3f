package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ui.call.CallTestSupport;
import com.pelverel.nvideo.ui.call.SipService;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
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
        CallTestSupport.stopSipService();
    }

    @Test
    public void registersOnTheServerAndShowsTheCallIn() throws Exception {
        CallTestSupport.startApp();
        NMeetingWaitCallInActivity screen = Robolectric.buildActivity(NMeetingWaitCallInActivity.class,
                new Intent(CallTestSupport.app, NMeetingWaitCallInActivity.class)).setup().get();
        String number = NMeetingWaitCallInActivity.localNumber;
        assertEquals(number, ((TextView) screen.findViewById(ResourceIds2.getIdId("meeting_local_info")))
                .getText().toString());

        CallTestSupport.runSipService();
        assertTrue(SipService.isSipRegistered());
        assertEquals("127.0.0.1", SipService.getInstance().getSipServerHost());

        NgnAVSession call = NgnAVSession.receiveCall(NgnEngine.getInstance().getSipService().getSipStack(),
                "sip:room@127.0.0.1", NgnMediaType.AudioVideo);
        assertNotNull(call);
        CallTestSupport.idle(500);
        Intent callIn = shadowOf(CallTestSupport.app).getNextStartedActivity();
        assertEquals(ActivityStack.getInstance().getActivityClass(9).getName(),
                callIn.getComponent().getClassName());
        assertEquals(call.getId(), callIn.getLongExtra("session_id", -1));
    }
}
