/*
 * Broadcasts roster and presence changes to registered listeners through one process-wide
 * instance. Listeners are called on the thread that calls a notify method, in the order they were
 * added.
 */
package com.pelverel.nvideo.contact;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the roster of relatives or their presence (online state) changed.
 */
public final class RosterHelper {

    public interface RosterListener {
        void onRosterUpdated();

        void onPresenceUpdated();
    }

    private static final RosterHelper instance = new RosterHelper();

    /**
     * Copy-on-write lets a listener add or remove itself while a notification is running; the loop
     * sees the list as it was when it began.
     */
    private final CopyOnWriteArrayList<RosterListener> listeners =
            new CopyOnWriteArrayList<RosterListener>();

    private RosterHelper() {
    }

    public static RosterHelper getInstance() {
        return instance;
    }

    public void addListener(RosterListener listener) {
        // addIfAbsent keeps a listener that registers twice from hearing each change twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(RosterListener listener) {
        listeners.remove(listener);
    }

    public void notifyRosterUpdated() {
        for (RosterListener listener : listeners) {
            listener.onRosterUpdated();
        }
    }

    public void notifyPresenceUpdated() {
        for (RosterListener listener : listeners) {
            listener.onPresenceUpdated();
        }
    }
}
