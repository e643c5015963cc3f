/*
 * Exercises the two meeting screens on an answered call to ROOM. setUp registers SipService. open
 * places and answers the room call, then starts the wanted screen with the join screen's extras,
 * keeping its controller for tearDown. TestApp.mqtt then feeds meeting-server messages. Message
 * 1015 lists secondary channels: the multi channel screen calls ROOM once per listed channel,
 * hangs up channels that drop out, and holds one view per answered secondary. Message 1001 gives a
 * grid and an index for the single channel screen's own picture.
 */
package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.call.SipService;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The meeting screens on a call to a room: the channels of the multi channel screen, the cell of
 * the single channel one, as the meeting server's MQTT messages lay them out. */
@RunWith(RobolectricTestRunner.class)
public class NMeetingChannelScreensTest {
    /**
     * Every channel call, main and secondary, goes to this URI, so TestApp.calls(ROOM) counts them
     * all.
     */
    private static final String ROOM = "sip:4321@127.0.0.1";
    /**
     * The screen under test; tearDown takes it through pause, stop and destroy.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        new TestApp();
        // Registers as user tv on port 50060 of the local host before any call is made.
        SipService.startSipService(TestApp.app, "86", "tv", "1234", null, "127.0.0.1", 50060,
                false, null);
        TestApp.runService(SipService.class);
    }

    @After
    public void tearDown() {
        TestApp.stopService();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** The room's call, answered, opened on the meeting screen as the join screen opens it. */
    private <T extends Activity> T open(Class<T> screen) {
        // The join screen's user id: this terminal's id in the room.
        AppConfig.userId = "5ca1ab1e0ddba11";
        // The room call is made and answered here, so the screen starts on an already answered
        // session.
        NgnAVSession call = SipService.getInstance().createOutgoingAVSession(NgnMediaType.AudioVideo);
        call.makeCall(ROOM);
        call.incRef();
        call.remoteAnswer();
        TestApp.idle(100);
        // session_id ties the screen to the session made above.
        Intent intent = new Intent(TestApp.app, screen).putExtra("call_in", false)
                .putExtra("session_id", call.getId()).putExtra("relative_qid", "86_tv")
                .putExtra("country_code", "86").putExtra("meeting_server", "127.0.0.1")
                .putExtra("room_id", "4321");
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        controller = c;
        TestApp.idle(100);
        return c.get();
    }

    @Test
    public void multiChannelCallsAndDropsTheSecondaryChannels() throws Exception {
        NMeetingMultiChannelActivity screen = open(NMeetingMultiChannelActivity.class);
        // Only the main call exists before any channel message.
        assertEquals(1, TestApp.calls(ROOM).size());

        TestApp.mqtt("{\"message_id\":1015,\"channel_main\":\"room\",\"channel_secondary_list\":[\"a\",\"b\"]}");
        // Main plus a and b: 1 + 2 = 3 calls.
        assertEquals(3, TestApp.calls(ROOM).size());
        for (NgnAVSession call : TestApp.calls(ROOM)) {
            call.remoteAnswer();
        }
        TestApp.idle(100);
        ViewGroup channels = (ViewGroup) screen.findViewById(ResourceIds2.getIdId("video_channel_container"));
        // Only the two secondary channels get views in this container.
        assertEquals(2, channels.getChildCount());

        TestApp.mqtt("{\"message_id\":1015,\"channel_main\":\"room\",\"channel_secondary_list\":[\"a\"]}");
        // b dropped: its call ends and its view goes, leaving main plus a.
        assertEquals(2, TestApp.calls(ROOM).size());
        assertEquals(1, channels.getChildCount());
    }

    @Test
    public void multiChannelDropsASecondaryChannelNotYetAnswered() throws Exception {
        NMeetingMultiChannelActivity screen = open(NMeetingMultiChannelActivity.class);
        ViewGroup channels = (ViewGroup) screen.findViewById(ResourceIds2.getIdId("video_channel_container"));

        // The channel's call is not answered yet, so it has no view when the room drops it.
        TestApp.mqtt("{\"message_id\":1015,\"channel_main\":\"room\",\"channel_secondary_list\":[\"a\"]}");
        // The channel's call is placed even though it is not answered.
        assertEquals(2, TestApp.calls(ROOM).size());
        TestApp.mqtt("{\"message_id\":1015,\"channel_main\":\"room\",\"channel_secondary_list\":[]}");
        // Dropping it hangs the call up with no view to remove, and the screen stays open.
        assertEquals(1, TestApp.calls(ROOM).size());
        assertEquals(0, channels.getChildCount());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void singleChannelMovesTheOwnPictureToItsCell() throws Exception {
        NMeetingSingleChannelActivity screen = open(NMeetingSingleChannelActivity.class);
        FrameLayout local = (FrameLayout) screen.findViewById(ResourceIds2.getIdId("local_layout"));
        // The cell size is checked against the display width.
        int width = screen.getResources().getDisplayMetrics().widthPixels;

        // A 2 by 2 grid makes each cell half the width: on a 320 px wide display the local picture
        // becomes 160 px wide.
        TestApp.mqtt("{\"message_id\":1001,\"rows\":2,\"cols\":2,\"index\":3}");
        FrameLayout.LayoutParams cell = (FrameLayout.LayoutParams) local.getLayoutParams();
        assertEquals(width / 2, cell.width);
        // For index 3 its right margin is zero.
        assertEquals(0, cell.rightMargin);
        assertFalse(screen.isFinishing());
    }
}
