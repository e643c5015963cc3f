/*
 * Drives one call out through the real start path: setUp logs a SIP account in, fills a relative's
 * record, calls startCallOut and builds the activity from the intent that call started, so each
 * test begins on the call-out screen. The tests then send an MQTT answer saying whether the callee
 * is busy, call the SIP address through TestApp, and check the screen that follows and the call
 * record counts kept by CallRecordDetailDao. tearDown destroys the screen before it stops the
 * service.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.RecordInfo;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A video call out to a relative, talked on the video screen and hung up. */
@RunWith(RobolectricTestRunner.class)
public class NVideoSipCallOutActivityTest {
    /**
     * The callee's number, used both as relative_qid in the MQTT answers and inside the SIP
     * address passed to TestApp.callTo.
     */
    private static final String QID = "139000000221";
    private ActivityController<NVideoSipCallOutActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestApp.sipLogIn("86_13900000020");
        RecordInfo relative = new RecordInfo();
        relative.setQid(QID);
        relative.setRelativeName("Grandma");
        relative.setRelativeType(1);
        relative.setDisplayLabel("86");
        // The screen is built from the intent this call starts, not from a hand-made one, so its
        // extras are the ones startCallOut puts there.
        NVideoSipCallOutActivityAbstract.startCallOut(relative, true);
        Intent start = shadowOf(TestApp.app).getNextStartedActivity();
        // The started intent must name the class the context maps to 10; this is checked before
        // the build, so a wrong route fails here rather than later.
        assertEquals(NVideoContext.getInstance().getActivityClass(10).getName(),
                start.getComponent().getClassName());
        screen = Robolectric.buildActivity(NVideoSipCallOutActivity.class, start).setup();
    }

    @After
    public void tearDown() {
        screen.destroy();
        TestApp.stopService();
    }

    @Test
    public void callConnectsToTheVideoScreenAndHangUpIsRecorded() throws Exception {
        // An is_busy of 0 lets the call go on; the busy test sends 1 instead.
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + QID + "\",\"is_busy\":0}");
        NgnAVSession session = TestApp.callTo("sip:86_" + QID + "@127.0.0.1");
        assertNotNull(session);
        // The remote answer moves the call-out screen on, and the idle gives the looper time to
        // start the next screen.
        session.remoteAnswer();
        TestApp.idle(500);
        Intent talk = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NVideoContext.getInstance().getActivityClass(11).getName(),
                talk.getComponent().getClassName());
        // The default is true, so this fails unless call_in is present and false.
        assertFalse(talk.getBooleanExtra("call_in", true));
        assertTrue(screen.get().isFinishing());

        // The count is taken before the hang-up, so the later check is relative and holds even
        // when unread records of state 2 are already stored.
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(2, 0).size();
        ActivityController<NVideoSipVideoActivity> video =
                Robolectric.buildActivity(NVideoSipVideoActivity.class, talk).setup();
        video.get().findViewById(ResourceIds2.getIdId("hungupBtn")).performClick();
        // Three seconds of idling give the hang-up time to reach the session and end it before the
        // checks.
        TestApp.idle(3000);
        assertEquals(NgnInviteSession.InviteState.TERMINATED, session.getState());
        assertTrue(video.get().isFinishing());
        video.destroy();
        // The count is read after destroy, so a record written while the video screen is torn down
        // is included too.
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(2, 0).size());
    }

    @Test
    public void busyCalleeIsNotCalledAndTheAttemptIsRecorded() throws Exception {
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(5, 0).size();
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + QID + "\",\"is_busy\":1}");
        // A busy callee yields no session, and exactly one more record of state 5 is stored.
        assertEquals(null, TestApp.callTo("sip:86_" + QID + "@127.0.0.1"));
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(5, 0).size());
    }
}
