/*
 * Feeds answers into the dispatcher through the service callback of the test application, then
 * checks where each lands: relative and system-message answers in their tables, and a personal
 * info (23) answer at a listener registered for that method. A country answer arriving while the
 * startup screen runs starts the activation screen with the new country code. ServiceUrls is
 * checked as a lookup from request id to server path, retry count and priority. Every test first
 * starts the test application and empties both tables, so results from one test do not carry into
 * the next.
 */
package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelverel.nvideo.api.ServiceUrls;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.StartupActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageDispatcherTest {

    /**
     * Filled by the listener below, one entry per delivered message, in arrival order.
     */
    private final List<ServerMessage> heard = new ArrayList<ServerMessage>();

    /** A screen listening for the personal info (23) replies. */
    private final ServerMessageDispatcher.MethodListener screen = new ServerMessageDispatcher.MethodListener() {
        public void onServerMessage(int method, ServerMessage message) {
            heard.add(message);
        }

        // One row per method the listener takes; its first entry, 23, is the method whose answers
        // should reach it.
        public int[][] getMethodCodes() {
            return new int[][] {{23, 0, 0}};
        }

        public boolean isPersistent() {
            return true;
        }

        public void onRequestFailed(int requestCode, int method, boolean isSystem) {
        }

        public void stop() {
        }

        public boolean isActive() {
            return true;
        }

        public boolean isInForeground() {
            return false;
        }
    };

    @Before
    public void setUp() {
        // The application has to be running before the tables are cleared.
        TestApp.start();
        RelativeBookTable.clearAll();
        SystemMessageTable.clearMessages();
    }

    /** The answer as the background service hands it back through its callback. */
    private static void answer(int requestCode, int method, String json) throws Exception {
        TestApp.callback().onMessage(requestCode, method, json);
        // Idles the main looper five times, so that work posted by the callback, and work that
        // work posts in turn, runs before the test asserts.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void answersGoToTheirTablesAndListeners() throws Exception {
        // The dispatcher comes from getInstance and is shared, so the listener is removed again at
        // the end of the test.
        ServerMessageDispatcher.getInstance().addListener(screen);
        answer(1, 12, "{\"code\":1,\"message\":\"added\",\"object\":[{\"relative_id\":3,"
                + "\"relative_qid\":\"138000000001\",\"country_code\":\"86\",\"relative_type\":1,"
                + "\"relative_name\":\"Anna\",\"flags\":0,\"change_type\":1}]}");
        // A list-form object whose entry has change_type 1 adds the relative under its qid and
        // country code.
        assertTrue(RelativeBookTable.hasRelative("138000000001", "86"));
        // An add reply that carries the relative as an object leaves it in the book.
        answer(4, 12, "{\"code\":1,\"object\":{\"relative_qid\":\"138000000001\",\"country_code\":86}}");
        assertTrue(RelativeBookTable.hasRelative("138000000001", "86"));

        // Both dates are one hour (3600000 ms) ahead of now.
        long later = System.currentTimeMillis() + 3600000L;
        answer(2, 176, "{\"code\":1,\"object\":[{\"system_message_id\":7,"
                + "\"system_message_title\":\"News\",\"system_message_publish_date\":" + later
                + ",\"system_message_invalid_date\":" + later + "}]}");
        assertEquals(1, SystemMessageTable.countUnreadMessages());

        // Request code 3 must come back unchanged on the delivered message, and the object must be
        // readable as a map.
        answer(3, 23, "{\"code\":1,\"object\":{\"relative_name\":\"Me\"}}");
        assertEquals(1, heard.size());
        assertEquals(3, heard.get(0).getRequestCode());
        assertEquals("Me", heard.get(0).getObjectAsMap().get("relative_name"));
        // Not in a finally block, so a failed assertion above leaves the listener registered.
        ServerMessageDispatcher.getInstance().removeListener(screen);
    }

    @Test
    public void aCountryChangeDuringStartupOpensTheActivation() throws Exception {
        // The server sends the new country's code as a number.
        ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).create();
        // The extra is checked below as the string "852", so the number 852 is turned into text on
        // the way to the intent.
        answer(5, 148, "{\"code\":1,\"object\":{\"country_code\":852,\"country_name\":\"Hong Kong\"}}");
        Intent activation = shadowOf(TestApp.app).getNextStartedActivity();
        // The started intent is read from the shadow of the test application, because the startup
        // screen starts the activity through it.
        assertEquals(ActivateActivity.class.getName(), activation.getComponent().getClassName());
        assertEquals("852", activation.getStringExtra("country_code"));
        startup.destroy();
    }

    @Test
    public void requestIdsMapToServerPaths() {
        // Ids map to paths under two different web server roots.
        assertEquals("/sip_web_server/contact/contactBookChange", ServiceUrls.getUrl(103));
        assertEquals("/sip_web_server/user/login", ServiceUrls.getUrl(0));
        assertEquals("/yuantong_web_server/yuantong/consultService", ServiceUrls.getUrl(184));
        // Each request id has its own retry count, for example 4 for id 102 and 1 for id 103.
        assertEquals(4, ServiceUrls.getRetryCount(102));
        assertEquals(1, ServiceUrls.getRetryCount(103));
        assertEquals(2, ServiceUrls.getPriority(12));
        // An id with no mapping, such as 999, must throw UnsupportedOperationException; fail()
        // runs only if getUrl returns.
        try {
            ServiceUrls.getUrl(999);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
