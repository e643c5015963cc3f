/*
 * Checks SIP sign-in and incoming-call handling through a SipSignStatus listener that is added
 * before each test and removed after it, so a listener from one test never sees another's events.
 * Each test logs in through TestApp, then reads the listener's result or has a peer call in and
 * checks which screen starts and what it carries.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.TestApp;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SIP registration after login, and incoming INVITEs handed to the call-in screen. */
@RunWith(RobolectricTestRunner.class)
public class NVideoSipConnectionTest {
    private final NVideoSipConnection.SipSignStatus status = new NVideoSipConnection.SipSignStatus("test");

    @Before
    public void setUp() {
        NVideoSipConnection.addListener(status);
    }

    @After
    public void tearDown() {
        NVideoSipConnection.removeListener(status);
        TestApp.stopService();
    }

    @Test
    public void loginRegistersAndTellsTheScreens() {
        TestApp.sipLogIn("86_13900000001");
        // Comparing with Boolean.TRUE fails both on a false result and when no result was set.
        assertEquals(Boolean.TRUE, status.signResult);
        assertTrue(SipManager.isReady());
    }

    @Test
    public void incomingCallOpensTheCallInScreen() {
        TestApp.sipLogIn("86_13900000001");
        NgnAVSession session = TestApp.callFrom("86_13900000002");
        Intent shown = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NVideoContext.getInstance().getActivityClass(9).getName(),
                shown.getComponent().getClassName());
        // The session's id must come through as session_id; the -1 default makes a missing extra
        // fail.
        assertEquals(session.getId(), shown.getLongExtra("session_id", -1));
    }

    @Test
    public void secondCallerDuringACallIsHungUp() {
        TestApp.sipLogIn("86_13900000001");
        // With a call marked as in progress, the next INVITE must be ended and no screen started.
        NVideoContext.getInstance().onCallChanged(true);
        NgnAVSession session = TestApp.callFrom("86_13900000003");
        assertEquals(NgnInviteSession.InviteState.TERMINATED, session.getState());
        assertNull(shadowOf(TestApp.app).getNextStartedActivity());
    }
}
