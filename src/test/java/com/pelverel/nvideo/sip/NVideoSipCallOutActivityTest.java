/*
 * Places a video call to one relative, as a logged-in SIP user, and follows it through the
 * screens. setUp logs in, calls startCallOut, checks that the started intent names activity class
 * 10, and builds the call-out screen from that same intent. Each test first sends an MQTT message
 * 8 giving the callee's is_busy flag, then calls the callee's SIP URI, which is "sip:86_" plus
 * QID. When the callee is free, the answered session leads to the video screen (activity class
 * 11). When the callee is busy, no session is made. Either way, the count of call records for the
 * matching state grows by one.
 */
package com.pelverel.nvideo.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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
     * Relative's qid; the call and the MQTT messages address it with the "86" prefix of its
     * display label.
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
        NVideoSipCallOutActivityAbstract.startCallOut(relative, true);
        Intent start = shadowOf(TestApp.app).getNextStartedActivity();
        // NVideoContext maps number 10 to the activity class that startCallOut launches.
        assertEquals(NVideoContext.getInstance().getActivityClass(10).getName(),
                start.getComponent().getClassName());
        // The screen is built from the intent startCallOut produced, so it gets that intent's
        // extras.
        screen = Robolectric.buildActivity(NVideoSipCallOutActivity.class, start).setup();
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the service stops; each test relies on setUp making a
        // fresh screen and login.
        screen.destroy();
        TestApp.stopService();
    }

    @Test
    public void callConnectsToTheVideoScreenAndHangUpIsRecorded() throws Exception {
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + QID + "\",\"is_busy\":0}");
        NgnAVSession session = TestApp.callTo("sip:86_" + QID + "@127.0.0.1");
        assertNotNull(session);
        // Simulates the callee picking up; the following 500 ms idle lets the app react and start
        // the video screen.
        session.remoteAnswer();
        TestApp.idle(500);
        Intent talk = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(NVideoContext.getInstance().getActivityClass(11).getName(),
                talk.getComponent().getClassName());
        // The default of true means the app has to set call_in to false itself for an outgoing
        // call.
        assertFalse(talk.getBooleanExtra("call_in", true));
        assertTrue(screen.get().isFinishing());

        // Counted before the hang-up, so the test does not depend on records left in the table.
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(2, 0).size();
        ActivityController<NVideoSipVideoActivity> video =
                Robolectric.buildActivity(NVideoSipVideoActivity.class, talk).setup();
        video.get().findViewById(ResourceIds2.getIdId("hungupBtn")).performClick();
        // Three seconds of idling let the hang-up finish, so the session reaches TERMINATED and
        // the record is written.
        TestApp.idle(3000);
        assertEquals(NgnInviteSession.InviteState.TERMINATED, session.getState());
        assertTrue(video.get().isFinishing());
        video.destroy();
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(2, 0).size());
    }

    @Test
    public void busyCalleeIsNotCalledAndTheAttemptIsRecorded() throws Exception {
        int before = CallRecordDetailDao.listDetailsByStateAndReaded(5, 0).size();
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + QID + "\",\"is_busy\":1}");
        // With is_busy 1, callTo returns null instead of a session.
        assertEquals(null, TestApp.callTo("sip:86_" + QID + "@127.0.0.1"));
        assertEquals(before + 1, CallRecordDetailDao.listDetailsByStateAndReaded(5, 0).size());
    }

    /** Two layout elements with one picture both show it, though the second asks for it while
     * the first one's download still runs. */
    @Test
    public void twoLayoutElementsWithOneMediaUrlBothShowIt() throws Exception {
        TestApp.mqtt("{\"message_id\":8,\"relative_qid\":\"" + QID + "\",\"is_busy\":0}");
        TestApp.callTo("sip:86_" + QID + "@127.0.0.1").remoteAnswer();
        TestApp.idle(500);
        ActivityController<NVideoSipVideoActivity> video = Robolectric.buildActivity(
                NVideoSipVideoActivity.class, shadowOf(TestApp.app).getNextStartedActivity()).setup();
        // Reset to null at the end, but only when the test gets that far.
        ShareState.relativeQid = "139000000201"; // the device's own number, as its account gives it
        // A picture server that answers only when the test lets it.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Each future completes by itself after 15 s, so a stalled handshake cannot block the
        // server thread or the main thread forever.
        CompletableFuture<Void> asked = new CompletableFuture<Void>().completeOnTimeout(null, 15, TimeUnit.SECONDS);
        CompletableFuture<Void> answer = new CompletableFuture<Void>().completeOnTimeout(null, 15, TimeUnit.SECONDS);
        HttpServer pictures = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Signals that a request arrived, then holds the response until the test completes answer.
        pictures.createContext("/", exchange -> {
            asked.complete(null);
            answer.join();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        // The second element is read once the first one's download has asked, as on a slow network.
        ViewGroup room = (ViewGroup) video.get().findViewById(ResourceIds2.getIdId("video_room_layout"));
        // Blocks every child added to the room until the server has been asked, so the second
        // element is laid out while the first download is still waiting.
        room.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                asked.join();
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Children present before the layout; the two new image views are at index before and
        // before + 1.
        int before = room.getChildCount();
        // Fields are separated by ";", the data_splitor given in the message, and both elements
        // carry the same URL and modified time.
        String element = "type=image;content=http://127.0.0.1:" + pictures.getAddress().getPort()
                + "/picture.png;ads_last_modified_time=1";
        video.get().onServerMessage(174, ServerMessage.fromJson("{\"code\":1,\"object\":{\"data_splitor\":\";\","
                + "\"list_of_screen_layout\":[\"" + element + "\",\"" + element + "\"]}}", ServerMessage.class));
        TestApp.idle(1000); // the layout, and 300 ms on while the picture still downloads
        // Only now does the server send the PNG, after both elements have asked for it.
        answer.complete(null);
        TestApp.waitFor(() -> ((ImageView) room.getChildAt(before)).getDrawable() != null);
        assertNotNull("the second element shows it too", ((ImageView) room.getChildAt(before + 1)).getDrawable());
        pictures.stop(0);
        video.destroy();
        ShareState.relativeQid = null;
    }
}
