/*
 * Tests NVideoSipCallInActivity with a SIP account signed in before each test. callFrom() makes an
 * incoming session, builds the screen from the intent the service started, and waits for Answer to
 * show. The tests then accept, refuse, let the caller hang up or register the caller first, and
 * check the session state, the next started intent and the stored call details. The last test
 * places a call out, takes a call in, misses one, and reads all three back in the call record
 * list. Details are otherwise not cleared, so counts are compared with the count before.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.CallRecordListActivity;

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
    /**
     * Set by callFrom, which every test calls, so tearDown can destroy it.
     */
    private ActivityController<NVideoSipCallInActivity> screen;

    @Before
    public void setUp() {
        TestApp.sipLogIn("86_13900000011");
    }

    @After
    public void tearDown() {
        screen.destroy();
        TestApp.stopService();
    }

    /** A call from account on the screen that the SIP service opened, until the screen shows it
     * with Answer: with the caller's data as soon as the backend gives them, else after 2 s. */
    private View callFrom(String account) throws InterruptedException {
        session = TestApp.callFrom(account);
        // Built from the intent the service started, so the screen gets that intent's extras.
        screen = Robolectric.buildActivity(NVideoSipCallInActivity.class,
                TestApp.nextStarted(NVideoSipCallInActivity.class)).setup();
        // Views are looked up by resource name through ResourceIds2.
        View answer = screen.get().findViewById(ResourceIds2.getIdId("accept_video_button"));
        TestApp.waitFor(() -> answer.getVisibility() == View.VISIBLE);
        return answer;
    }

    private void click(String id) {
        screen.get().findViewById(ResourceIds2.getIdId(id)).performClick();
        // Half a second of idle time lets the click's work finish before the asserts.
        TestApp.idle(500);
    }

    @Test
    public void acceptingOpensTheTalkScreen() throws Exception {
        callFrom("86_13900000012");
        click("accept_video_button");
        assertEquals(NgnInviteSession.InviteState.INCALL, session.getState());
        Intent talk = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NVideoContext.getInstance().getActivityClass(11).getName(),
                talk.getComponent().getClassName());
        // The talk screen is told that the call came in, that it is answered with video, and which
        // session to use.
        assertTrue(talk.getBooleanExtra("call_in", false));
        assertTrue(talk.getBooleanExtra("video_answer", false));
        assertEquals(session.getId(), talk.getLongExtra("session_id", -1));
        assertEquals(1, ShareState.getState().getDirection());
    }

    @Test
    public void refusingHangsUpAndRecordsTheCall() throws Exception {
        callFrom("86_13900000012");
        // Details remain from other tests, so the check is one more than before.
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(4, 0).size();
        click("hangup_button");
        assertEquals(NgnInviteSession.InviteState.TERMINATED, session.getState());
        assertTrue(screen.get().isFinishing());
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(4, 0).size());
    }

    @Test
    public void callerGivingUpIsAMissedCall() throws Exception {
        callFrom("86_13900000012");
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).size();
        // The caller ends the call before it is answered.
        session.remoteHangUp();
        TestApp.idle(500);
        assertTrue(screen.get().isFinishing());
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).size());
        // the caller's number, from its SIP address, names the record
        long record = CallRecordDetailDao.listDetailsByStateAndReaded(0, 0).get(0).getRecordId();
        // The qid is the SIP user without its country prefix: "86_13900000012" gives
        // "13900000012".
        assertEquals("13900000012", CallRecordDao.getById(record).getQid());
    }

    @Test
    public void callerThatTheBackendHoldsIsShownWithAnswer() throws Exception {
        String caller = TestApp.newPhone();
        new TestApp().logIn(caller);
        // Once the caller is registered with the backend, the screen shows its phone number,
        // without the trailing "1" of its qid.
        assertEquals(View.VISIBLE, callFrom("86_" + caller + "1").getVisibility());
        assertEquals(caller, ((TextView) screen.get().findViewById(ResourceIds2.getIdId("callName")))
                .getText().toString());
    }

    @Test
    public void callRecordsListACallOutAndTheCallsInWithTheirKinds() throws Exception {
        String caller = TestApp.newPhone();
        TestApp device = new TestApp(new int[] {20, 0, 0}, new int[] {9, 0, 0}, new int[] {0, 0, 0},
                new int[] {174, 0, 0});
        device.logIn(caller);
        // Only this test's calls remain, so the list below holds exactly the caller's record.
        CallRecordDao.clearAll();
        RecordInfo relative = new RecordInfo();
        relative.setQid(caller + "1");
        relative.setRelativeType(1);
        relative.setDisplayLabel("86");
        // Starts the call out to the caller's qid; the next started intent builds its screen.
        NVideoSipCallOutActivityAbstract.startCallOut(relative, true);
        ActivityController<NVideoSipCallOutActivity> out = Robolectric.buildActivity(
                NVideoSipCallOutActivity.class, TestApp.nextStarted(NVideoSipCallOutActivity.class)).setup();
        // A ready message marking the callee busy; the call-out screen is destroyed right after.
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + caller + "1\",\"is_busy\":1}");
        out.destroy();

        callFrom("86_" + caller + "1");
        click("accept_video_button");
        screen.destroy();
        ActivityController<NVideoSipVideoActivity> video = Robolectric.buildActivity(
                NVideoSipVideoActivity.class, TestApp.nextStarted(NVideoSipVideoActivity.class)).setup();
        // The video screen's request for its layout has an answer in the shape that it reads.
        TestApp.waitFor(() -> device.answers.stream().anyMatch(m -> m.getMethod() == 174
                && m.getObjectAsMap().containsKey("list_of_screen_layout")));
        video.get().findViewById(ResourceIds2.getIdId("hungupBtn")).performClick();
        // Three seconds of idle time let the hang-up finish before the screen is destroyed.
        TestApp.idle(3000);
        video.destroy();
        callFrom("86_" + caller + "1");
        // This third call is given up by the caller, which makes it the missed call.
        session.remoteHangUp();
        TestApp.idle(500);

        CallRecordListActivity records = Robolectric.buildActivity(CallRecordListActivity.class).setup().get();
        TestApp.idle(500);
        // One record, the caller's, with its three calls, the latest first.
        assertEquals(1, ((ListView) records.findViewById(R.id.record_list_view)).getAdapter().getCount());
        int[] items = {R.id.call_record_detail_01, R.id.call_record_detail_02, R.id.call_record_detail_03};
        int[] kinds = {R.string.missedcall, R.string.callin, R.string.callout};
        // Each detail row's type text must match the string for its kind, position by position.
        for (int i = 0; i < 3; i++) {
            assertEquals(records.getString(kinds[i]), ((TextView) records.findViewById(items[i])
                    .findViewById(R.id.call_type_text)).getText().toString());
        }
    }
}
