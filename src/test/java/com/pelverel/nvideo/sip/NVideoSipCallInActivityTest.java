package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordDetailDao;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** An incoming call shown by the call-in screen, accepted, refused or given up by the caller. */
@RunWith(RobolectricTestRunner.class)
public class NVideoSipCallInActivityTest {
    private NgnAVSession session;
    private ActivityController<NVideoSipCallInActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestApp.sipLogIn("86_13900000011");
        session = TestApp.callFrom("86_13900000012");
        // The screen that the SIP service opened; without call data it is shown after 2 s.
        Intent shown = shadowOf(TestApp.app).getNextStartedActivity();
        screen = Robolectric.buildActivity(NVideoSipCallInActivity.class, shown).setup();
        TestApp.idle(2500);
    }

    @After
    public void tearDown() {
        screen.destroy();
        TestApp.stopService();
    }

    private void click(String id) {
        screen.get().findViewById(ResourceIds2.getIdId(id)).performClick();
        TestApp.idle(500);
    }

    @Test
    public void acceptingOpensTheTalkScreen() {
        click("accept_video_button");
        assertEquals(NgnInviteSession.InviteState.INCALL, session.getState());
        Intent talk = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NVideoContext.getInstance().getActivityClass(11).getName(),
                talk.getComponent().getClassName());
        assertTrue(talk.getBooleanExtra("call_in", false));
        assertTrue(talk.getBooleanExtra("video_answer", false));
        assertEquals(session.getId(), talk.getLongExtra("session_id", -1));
        assertEquals(1, ShareState.getState().getDirection());
    }

    @Test
    public void refusingHangsUpAndRecordsTheCall() {
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(4, 0).size();
        click("hangup_button");
        assertEquals(NgnInviteSession.InviteState.TERMINATED, session.getState());
        assertTrue(screen.get().isFinishing());
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(4, 0).size());
    }

    @Test
    public void callerGivingUpIsAMissedCall() {
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).size();
        session.remoteHangUp();
        TestApp.idle(500);
        assertTrue(screen.get().isFinishing());
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).size());
        // the caller's number, from its SIP address, names the record
        long record = CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).get(0).getEndTime();
        assertEquals("13900000012", CallRecordDao.getById(record).getDisplayName());
    }
}
