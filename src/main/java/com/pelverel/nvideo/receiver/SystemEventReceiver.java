/*
 * Fans out system broadcasts for closing system dialogs, screen on, screen off and user present to
 * lists of registered listeners. A single instance, created lazily by getInstance, holds the
 * lists. onReceive routes by action to a private handler. A home-key press and screen-on also
 * start BackgroundService before listeners are told. The instance has to be registered for these
 * actions and listeners added through the add methods. The lists have no synchronization of their
 * own.
 */
package com.pelverel.nvideo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverel.nvideo.service.BackgroundService;

import java.util.LinkedList;

public class SystemEventReceiver extends BroadcastReceiver {
    private static final String HOMEKEY = "homekey";
    private static final String REASON = "reason";
    private LinkedList<HomeKeyListener> mHomeKeyListeners;
    private LinkedList<ScreenEventListener> mScreenEventListener;
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static SystemEventReceiver mSystemEventReceiver;

    /**
     * The first call builds the instance and both lists; every later call returns that same
     * object.
     */
    public static SystemEventReceiver getInstance() {
        if (mSystemEventReceiver == null) {
            mSystemEventReceiver = new SystemEventReceiver();
            mSystemEventReceiver.mHomeKeyListeners = new LinkedList<HomeKeyListener>();
            mSystemEventReceiver.mScreenEventListener = new LinkedList<ScreenEventListener>();
        }
        return mSystemEventReceiver;
    }

    /**
     * Private, so the two lists only exist on an instance built through getInstance.
     */
    private SystemEventReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than these four is ignored.
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            homeKey(context, intent);
        } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
            screenOn(context, intent);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff(context, intent);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            screenPresent(context, intent);
        }
    }

    public interface HomeKeyListener {
        void onHomeKeyPressed();
    }

    public interface ScreenEventListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }

    /**
     * Null is ignored; adding the same listener twice makes it notified twice, and one remove call
     * drops only its first occurrence.
     */
    public void addScreenEventListener(ScreenEventListener l) {
        if (l != null) {
            mScreenEventListener.add(l);
        }
    }

    public void removeScreenEventListener(ScreenEventListener l) {
        if (l != null) {
            mScreenEventListener.remove(l);
        }
    }

    public void addHomeKeyListener(HomeKeyListener l) {
        if (l != null) {
            mHomeKeyListeners.add(l);
        }
    }

    public void removeHomeKeyListener(HomeKeyListener l) {
        if (l != null) {
            mHomeKeyListeners.remove(l);
        }
    }

    private void homeKey(Context context, Intent intent) {
        // The "reason" extra tells a home-key press apart from other causes of closing system
        // dialogs; a missing extra does nothing.
        String reason = intent.getStringExtra(REASON);
        if (reason != null) {
            if (reason.equals(HOMEKEY)) {
                BackgroundService.startService(context);
                // Listeners are called in the order they were added.
                for (int i = 0; i < mHomeKeyListeners.size(); i++) {
                    mHomeKeyListeners.get(i).onHomeKeyPressed();
                }
            } else if (reason.equals("recentapps")) {

            }
        }
    }

    private void screenOn(Context context, Intent intent) {
        // Only screen-on starts the service; screen-off and user-present just notify the
        // listeners.
        BackgroundService.startService(context);
        for (int i = 0; i < mScreenEventListener.size(); i++) {
            mScreenEventListener.get(i).onScreenOn();
        }
    }

    private void screenOff(Context context, Intent intent) {
        for (int i = 0; i < mScreenEventListener.size(); i++) {
            mScreenEventListener.get(i).onScreenOff();
        }
    }

    private void screenPresent(Context context, Intent intent) {
        for (int i = 0; i < mScreenEventListener.size(); i++) {
            mScreenEventListener.get(i).onUserPresent();
        }
    }

}
