package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;

import java.util.List;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A call in over SipService: registration, the call-in screen, answered on the talk screen or
 * refused, each ending with its call record. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceCallTest {
    /**
     * Country code and qid joined by an underscore; records are later looked up by the qid part
     * with country code 86.
     */
    private static final String CALLER = "86_139000000091";
    private NgnAVSession call;
    /**
     * Kept so tearDown can destroy the call-in screen when a test did not.
     */
    private ActivityController<NVideoCallInActivity> callIn;

    @Before
    public void setUp() throws Exception {
        new TestApp();
        // callsOf expects exactly one record for the caller, so records from earlier tests must
        // go.
        CallRecordDao.clearAll();
        SipService.startSipService(TestApp.app, "86", "13900000080", "secret", null,
                "127.0.0.1", 5060, false, null);
        TestApp.runService(SipService.class);
        call = TestApp.callFrom(CALLER);
    }

    @After
    public void tearDown() {
        // The answered-call test destroys the screen itself, so the check keeps it from being
        // destroyed twice.
        if (callIn != null && !callIn.get().isDestroyed()) {
            callIn.destroy();
        }
        TestApp.stopService();
    }

    /** The call-in screen that SipService opened, shown once it gave up waiting for the server. */
    private NVideoCallInActivity showCallIn() {
        // The service's start request; it must target activity class 9 of the ActivityStack.
        Intent start = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(ActivityStack.getInstance().getActivityClass(9).getName(),
                start.getComponent().getClassName());
        callIn = Robolectric.buildActivity(NVideoCallInActivity.class, start).setup();
        // Idle time long enough for that wait to end before the screen is used.
        TestApp.idle(2100);
        return callIn.get();
    }

    private static List<CallStats> callsOf(String qid) {
        List<CallRecordData> records = CallRecordDao.queryRecords(qid, false, "86");
        assertEquals(1, records.size());
        // The record id is narrowed to int for the detail query.
        return CallRecordDetailDao.listDetailsByRecordId((int) records.get(0).getRecordId());
    }

    @Test
    public void registrationIsShownAsItsState() {
        assertTrue(SipService.isSipRegistered());
        assertEquals("SIP_STATE_REGISTED", SipService.getSipStatus());
    }

    @Test
    public void answeredCallTalksOnTheVideoScreenAndIsRecorded() {
        NVideoCallInActivity screen = showCallIn();
        screen.findViewById(ResourceIds2.getIdId("accept_video_button")).performClick();
        // After accept and a short idle, the SIP session must be in the INCALL state.
        TestApp.idle(200);
        assertEquals(NgnInviteSession.InviteState.INCALL, call.getState());

        assertTrue(screen.isFinishing());
        // The call-in screen is destroyed before the talk screen is built, so only one call screen
        // is live.
        callIn.pause().stop().destroy();
        // The talk screen must be activity class 11 of the ActivityStack.
        Intent talk = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(ActivityStack.getInstance().getActivityClass(11).getName(),
                talk.getComponent().getClassName());
        ActivityController<NVideoVideoActivity> video = Robolectric.buildActivity(NVideoVideoActivity.class,
                talk).setup();
        TestApp.idle(200);
        assertFalse(video.get().isFinishing());
        video.get().findViewById(ResourceIds2.getIdId("hungupBtn")).performClick();
        video.pause().stop().destroy();
        TestApp.idle(200);

        assertFalse(call.isActive());
        List<CallStats> calls = callsOf("139000000091");
        assertEquals(1, calls.size());
        // The answered call is stored with direction 1 and a positive video end time.
        assertEquals(1, calls.get(0).getDirection());
        assertTrue(calls.get(0).getVideoEndTime() > 0);
    }

    @Test
    public void refusedCallEndsAndIsRecorded() {
        NVideoCallInActivity screen = showCallIn();
        screen.findViewById(ResourceIds2.getIdId("hangup_button")).performClick();
        // A longer idle than in the answered case before the screen is checked as finishing.
        TestApp.idle(1500);
        assertTrue(screen.isFinishing());
        assertFalse(call.isActive());
        List<CallStats> calls = callsOf("139000000091");
        // The refused call is stored with direction 4.
        assertEquals(4, calls.get(0).getDirection());
    }

    /** A second call that comes in while the call-in screen shows takes the screen over: the
     * first call is hung up. */
    @Test
    public void secondCallHangsUpTheFirst() throws Exception {
        showCallIn();
        NgnAVSession second = TestApp.callFrom("86_139000000092");
        // waitFor polls until the first session is no longer active; the second must still be
        // active then.
        TestApp.waitFor(() -> !call.isActive());
        assertTrue(second.isActive());
    }
}
