package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ui.call.CallTestSupport;
import com.pelverel.nvideo.ui.call.SipService;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Joining a meeting room with its PIN: SIP registration, the call to the room, the meeting screen. */
@RunWith(RobolectricTestRunner.class)
public class NMeetingJoinActivityTest {
    private ActivityController<NMeetingJoinActivity> controller;
    private NMeetingJoinActivity screen;

    @Before
    public void setUp() throws Exception {
        CallTestSupport.startApp();
        controller = Robolectric.buildActivity(NMeetingJoinActivity.class,
                new Intent(CallTestSupport.app, NMeetingJoinActivity.class)).setup();
        screen = controller.get();
        CallTestSupport.idle(100);
    }

    @After
    public void tearDown() {
        CallTestSupport.stopSipService();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void join(String room, String pin) {
        ((EditText) screen.findViewById(ResourceIds2.getIdId("meeting_room"))).setText(room);
        ((EditText) screen.findViewById(ResourceIds2.getIdId("meeting_room_pin"))).setText(pin);
        screen.findViewById(ResourceIds2.getIdId("ok_button")).performClick();
    }

    @Test
    public void roomAndPinJoinTheMeeting() {
        join("1234", "5678");
        CallTestSupport.runSipService();
        assertTrue(SipService.isSipRegistered());
        CallTestSupport.idle(600);
        NgnAVSession call = CallTestSupport.callTo("sip:1234@" + NMeetingJoinActivity.meetingServer);
        assertNotNull(call);

        call.remoteAnswer();
        CallTestSupport.idle(100);
        Intent meeting = shadowOf(CallTestSupport.app).getNextStartedActivity();
        assertEquals(NMeetingMultiChannelActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals("1234", meeting.getStringExtra("room_id"));
        assertEquals("5678", meeting.getStringExtra("room_pin"));
        assertEquals(call.getId(), meeting.getLongExtra("session_id", -1));
    }

    @Test
    public void withoutARoomNothingIsRegisteredOrCalled() {
        join("", "");
        CallTestSupport.idle(1000);
        Intent started;
        while ((started = shadowOf(CallTestSupport.app).getNextStartedService()) != null) {
            assertFalse(SipService.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(screen.findViewById(ResourceIds2.getIdId("ok_button")).isEnabled());
        assertTrue(NgnAVSession.getSessions().isEmpty());
    }
}
