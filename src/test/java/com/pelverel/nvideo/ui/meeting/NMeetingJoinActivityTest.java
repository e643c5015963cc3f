/*
 * Tests NMeetingJoinActivity from the room and PIN fields through to the meeting screen. setUp
 * builds the screen, and join fills both fields and clicks OK. With a room, the screen starts
 * SipService, which the test runs to register, and then calls sip:room@meetingServer. Once TestApp
 * answers, the screen starts NMeetingMultiChannelActivity with the room, PIN and session id. With
 * an empty room nothing is started. tearDown stops the service and destroys the screen either way.
 */
package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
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
    /**
     * Kept so tearDown can end the screen's lifecycle.
     */
    private ActivityController<NMeetingJoinActivity> controller;
    private NMeetingJoinActivity screen;

    @Before
    public void setUp() throws Exception {
        new TestApp();
        controller = Robolectric.buildActivity(NMeetingJoinActivity.class,
                new Intent(TestApp.app, NMeetingJoinActivity.class)).setup();
        screen = controller.get();
        TestApp.idle(100);
    }

    @After
    public void tearDown() {
        TestApp.stopService();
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
        // The join only requests the service; running it here performs the registration.
        TestApp.runService(SipService.class);
        assertTrue(SipService.isSipRegistered());
        // Idle time for the screen to place its call after registration.
        TestApp.idle(600);
        // meetingServer is static on the join screen; the call's URI is the room number at that
        // host.
        NgnAVSession call = TestApp.callTo("sip:1234@" + NMeetingJoinActivity.meetingServer);
        assertNotNull(call);

        call.remoteAnswer();
        TestApp.idle(100);
        Intent meeting = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NMeetingMultiChannelActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals("1234", meeting.getStringExtra("room_id"));
        assertEquals("5678", meeting.getStringExtra("room_pin"));
        // -1 as default, so a missing extra fails against the real session id.
        assertEquals(call.getId(), meeting.getLongExtra("session_id", -1));
    }

    @Test
    public void withoutARoomNothingIsRegisteredOrCalled() {
        join("", "");
        TestApp.idle(1000);
        Intent started;
        // Drains every queued service start and fails if any of them is SipService.
        while ((started = shadowOf(TestApp.app).getNextStartedService()) != null) {
            assertFalse(SipService.class.getName().equals(started.getComponent().getClassName()));
        }
        // After the empty join the OK button must be disabled.
        assertFalse(screen.findViewById(ResourceIds2.getIdId("ok_button")).isEnabled());
        // No SIP session of any kind exists.
        assertTrue(NgnAVSession.getSessions().isEmpty());
    }
}
