/*
 * Replaces PelverelTupSink's native methods with Java ones that keep the sink's state and source
 * in static fields, so every sink instance and the test code read the same values. Tup_sink sets
 * state 1 and records cfg:notification, and Tup_getState reports the state. Tup_release resets
 * both fields, while sourceStopped drops only the state.
 */
package com.pelverel.nvideo;

import org.fenvavia.ngn.tup.PelverelTupSink;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native screen-projection library behind PelverelTupSink (a device renderer,
 * not served anywhere), whose methods are native: a Robolectric shadow, so the host's part, which
 * robolectric.properties gives the start command's host (StartApp) and every test. It receives and
 * draws no stream; the sink's state moves as the app starts it (Tup_sink: playing, 1), asks it
 * (Tup_getState) and releases it (Tup_release: 0). sourceStopped() is the LAN source ending its
 * projection.
 */
@Implements(PelverelTupSink.class)
public class NativeTupSink {
    /**
     * Volatile so that a change made on one thread is seen by a reader on another.
     */
    private static volatile int state;
    private static volatile String source;

    @Implementation
    protected int Tup_sink(String cfg, int notification, Object surface, Object state, Object reserved) {
        // The returned 0 is the only result this method gives, so the app never takes the failure
        // path of a start. For example, cfg "h" with notification 5000 is stored as "h:5000".
        source = cfg + ":" + notification;
        NativeTupSink.state = 1;
        return 0;
    }

    @Implementation
    protected int Tup_getState() {
        return state;
    }

    @Implementation
    protected int Tup_release() {
        state = 0;
        source = null;
        return 0;
    }

    /** The source that the sink plays (address:port), or null when it plays none. */
    public static String source() {
        return source;
    }

    public static void sourceStopped() {
        // Leaves source set, so source() still names the ended projection while Tup_getState
        // reports 0.
        state = 0;
    }
}
