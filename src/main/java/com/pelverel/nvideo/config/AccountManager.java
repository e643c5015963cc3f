/*
 * Holds three account settings in a lazily created singleton: two are read from the private
 * "account" preferences, and the video statistics switch is read from AppState. Callers change the
 * public fields of getInstance() and then call save, which writes both places. Changes that are
 * not saved live only in memory.
 */
package com.pelverel.nvideo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverel.nvideo.NVideoContext;

/**
 * The account settings that the call and meeting screens keep: the meeting server last chosen,
 * whether the talk screen shows its video statistics (AppState's showVideoDebugInfo) and the codec
 * features forced for this terminal. load/save keep them in the "account" preferences.
 */
public final class AccountManager {

    private static AccountManager instance;

    public String meetingServerHost;
    public boolean showVideoInfo;
    public int forcedFeatures;

    private AccountManager() {
    }

    private static SharedPreferences prefs() {
        return NVideoContext.getContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            SharedPreferences prefs = prefs();
            instance = new AccountManager();
            instance.meetingServerHost = prefs.getString("meeting_server_host", null);
            instance.forcedFeatures = prefs.getInt("forced_features", 0);
            // showVideoInfo is a copy of AppState's field taken once; save copies it back.
            instance.showVideoInfo = AppState.load().showVideoDebugInfo;
        }
        return instance;
    }

    public static synchronized void save() {
        AccountManager manager = getInstance();
        prefs().edit().putString("meeting_server_host", manager.meetingServerHost)
                .putInt("forced_features", manager.forcedFeatures).commit();
        AppState state = AppState.load();
        state.showVideoDebugInfo = manager.showVideoInfo;
        AppState.save();
    }

    /** The PelverelMediaCodec features to force, 0 for none. */
    public static int getForcedFeatures() {
        return getInstance().forcedFeatures;
    }
}
