/*
 * Turns the system's close-system-dialogs broadcast into home-key callbacks. A lazily made
 * singleton receiver is registered with a context and keeps a list of listeners. When the
 * broadcast's reason extra is "homekey", it calls each listener. The list is changed under the
 * object's lock, and callbacks run on a copy outside it.
 */
package com.pelverel.nvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Receives ACTION_CLOSE_SYSTEM_DIALOGS and tells the listeners when its reason is the home key.
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    /** Told when the home key is pressed; by default onHomeKeyPressed calls onHomeKey. */
    public interface HomeKeyListener {
        default void onHomeKeyPressed() {
            onHomeKey();
        }

        default void onHomeKey() {
        }
    }

    private static final String REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";

    private static HomeKeyEventReceiver instance;

    private final ArrayList<HomeKeyListener> listeners = new ArrayList<HomeKeyListener>();

    /**
     * Synchronized, so concurrent first calls still make only one receiver.
     */
    public static synchronized HomeKeyEventReceiver getInstance() {
        if (instance == null) {
            instance = new HomeKeyEventReceiver();
        }
        return instance;
    }

    /** Registers this receiver with the context, for ACTION_CLOSE_SYSTEM_DIALOGS. */
    public void register(Context context) {
        // Undo with unregister on the same context, because Android ties a registration to the
        // context that made it.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public void unregister(Context context) {
        try {
            // Unregistering a receiver that this context does not hold throws
            // IllegalArgumentException. It is ignored here, so unregister may be called more than
            // once.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // not registered with this context
        }
    }

    public synchronized void addListener(HomeKeyListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per press.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(HomeKeyListener listener) {
        listeners.remove(listener);
    }

    public void removeHomeKeyListener(HomeKeyListener listener) {
        removeListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && REASON_HOME_KEY.equals(intent.getStringExtra(REASON))) {
            HomeKeyListener[] copy;
            synchronized (this) {
                // Copying under the lock lets a listener add or remove listeners from inside its
                // callback without a ConcurrentModificationException, and keeps the callbacks out
                // of the lock.
                copy = listeners.toArray(new HomeKeyListener[listeners.size()]);
            }
            for (HomeKeyListener listener : copy) {
                listener.onHomeKeyPressed();
            }
        }
    }
}
