/*
 * Feeds RelativeBookManager replies shaped like the dispatcher's and checks what reaches
 * RelativeBookTable, AppState's book version and the registered callback. relative() writes one
 * book entry as JSON, and reply() wraps entries with code 1 and a version, then adds the method
 * that dispatchRequest also receives. Each test seeds the table through a first dispatch before
 * checking later changes.
 */
package com.pelverel.nvideo.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelativeBookManagerTest {

    /**
     * Every entry has country code "86", type 1 and flags 0, and takes first_letter from the
     * name's first character; changeType decides how the manager applies it, and 1 is used here to
     * add entries.
     */
    private static String relative(int id, String qid, String name, int changeType) {
        return "{\"relative_id\":" + id + ",\"relative_qid\":\"" + qid + "\",\"country_code\":\"86\","
                + "\"relative_type\":1,\"relative_name\":\"" + name + "\",\"relative_nickname\":\"" + name
                + "\",\"flags\":0,"
                + "\"first_letter\":\"" + name.charAt(0) + "\",\"letters\":\"" + name + "\","
                + "\"avatar_last_modified_time\":1700000000000,\"change_type\":" + changeType + "}";
    }

    /** A reply as ServerMessageDispatcher makes it: the answer's JSON plus its method. */
    private static ServerMessage reply(int method, int version, String... relatives) {
        ServerMessage message = ServerMessage.fromJson("{\"code\":1,\"relative_book_version\":"
                + version + ",\"object\":[" + String.join(",", relatives) + "]}",
                ServerMessage.class);
        // The method is also stored inside the message, as the dispatcher's replies carry it.
        message.put("method", method);
        return message;
    }

    @Before
    public void setUp() {
        TestApp.start();
        // Empties the book so each test sees only the entries it dispatches.
        RelativeBookTable.clearAll();
    }

    @Test
    public void storesTheChangesOfTheBookAndItsVersion() {
        final List<String[]> updates = new ArrayList<String[]>();
        RelativeBookManager manager = RelativeBookManager.getInstance();
        manager.addCallback(new RelativeBookManager.RelativeBookCallback() {
            @Override
            public boolean onQidsUpdated(String[] qids) {
                updates.add(qids);
                // After this returns true the callback is not called again: the second dispatch
                // leaves updates with one entry.
                return true;
            }
        });

        manager.dispatchRequest(103, reply(103, 4, relative(1, "138000000001", "Anna", 1),
                relative(2, "139000000000", "Bert", 1)));
        HashMap<String, Object> anna = RelativeBookTable.getRelativeByQid("138000000001", "86");
        assertEquals("Anna", anna.get("relative_name"));
        // The id comes back from the table as a Long.
        assertEquals(1L, anna.get("relative_id"));
        assertEquals(4, AppState.load().relativeBookVersion);
        // The callback receives the reply's qids in the order the entries were listed.
        assertArrayEquals(new String[] {"138000000001", "139000000000"}, updates.get(0));
        assertTrue(manager.getNeedReset());

        // change_type 3 renames, 2 deletes; the callback was done after its first answer.
        manager.dispatchRequest(104, reply(104, 5, relative(1, "138000000001", "Anne", 3),
                relative(2, "139000000000", "Bert", 2)));
        assertEquals("Anne", RelativeBookTable.getRelativeByQid("138000000001", "86")
                .get("relative_name"));
        assertFalse(RelativeBookTable.hasRelative("139000000000", "86"));
        assertEquals(5, AppState.load().relativeBookVersion);
        assertEquals(1, updates.size());
    }

    @Test
    public void aFailedReplyChangesNothing() {
        RelativeBookManager.getInstance().dispatchRequest(103,
                reply(103, 4, relative(1, "138000000001", "Anna", 1)));
        ServerMessage failed = ServerMessage.fromJson("{\"code\":0,\"message\":\"no\"}",
                ServerMessage.class);
        failed.put("method", 12);
        // A reply with code 0 must leave both the stored entry and the version 4 set by the first
        // dispatch.
        RelativeBookManager.getInstance().dispatchRequest(12, failed);
        assertEquals("Anna", RelativeBookTable.getRelativeByQid("138000000001", "86")
                .get("relative_name"));
        assertEquals(4, AppState.load().relativeBookVersion);
    }
}
