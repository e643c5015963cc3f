/*
 * A single process-wide object through which the call and meeting screens reach shared state,
 * mostly by handing calls on to NVideoContext, SipRegistry and AccountConfig. Its only state of
 * its own is the call-in switch. getActivityClass answers the call and meeting indexes itself and
 * passes every other index to NVideoContext. callOut starts the outgoing call screen with the
 * number, name, type and country code as extras.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.ui.call.NVideoCallInActivity;
import com.pelverel.nvideo.ui.call.NVideoCallOutActivity;
import com.pelverel.nvideo.ui.call.NVideoVideoActivity;
import com.pelverel.nvideo.ui.meeting.NMeetingMultiChannelActivity;
import com.pelverel.nvideo.ui.meeting.NMeetingSingleChannelActivity;

/**
 * The process state that the call and meeting screens of ui/call and ui/meeting ask for: a view of
 * NVideoContext (activities, call state, library path) with the screens of these calls by index:
 * 9 call in, 10 call out, 11 talk, 15 and 16 the single and multi channel meeting. Other indexes
 * are NVideoContext's.
 */
public final class ActivityStack {

    /**
     * Made eagerly; getInstance, getCurrent and getRegistry all return this one object.
     */
    private static final ActivityStack instance = new ActivityStack();

    /**
     * Held only in memory and starts true, so it is true again in a new process.
     */
    private boolean callinEnabled = true;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    /** The same object as getInstance, for the number prefix of this terminal. */
    public static ActivityStack getCurrent() {
        return instance;
    }

    /** The terminal settings of the bound service (monitor power, ...), or null before binding. */
    public static TerminalManager current() {
        return NVideoContext.getSettings();
    }

    public static ActivityStack getRegistry() {
        return instance;
    }

    public static SipRegistry getSipRegistry() {
        return SipRegistry.getInstance();
    }

    public static Context getContext() {
        return NVideoContext.getContext();
    }

    /** Places a call to the number (a phone number and its terminal digit) as screen 10 does. */
    public static void callOut(String name, String number, int terminalType) {
        Context context = getContext();
        // The target class comes from NVideoContext's mapping for index 10.
        Intent intent = new Intent(context, NVideoContext.getInstance().getActivityClass(10));
        // Needed because the context may not be an activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relative_qid", number);
        intent.putExtra("relative_name", name);
        intent.putExtra("relative_type", terminalType);
        // "86" while no SipRegistry exists.
        intent.putExtra("country_code", instance.getCountryCode());
        intent.putExtra("video_call", true);
        context.startActivity(intent);
    }

    public Class<?> getActivityClass(int option) {
        switch (option) {
        case 9:
            return NVideoCallInActivity.class;
        case 10:
            return NVideoCallOutActivity.class;
        case 11:
            return NVideoVideoActivity.class;
        case 15:
            return NMeetingSingleChannelActivity.class;
        case 16:
            return NMeetingMultiChannelActivity.class;
        default:
            // Every index other than 9, 10, 11, 15 and 16 is answered by NVideoContext.
            return NVideoContext.getInstance().getActivityClass(option);
        }
    }

    public Class<?> activityFor(int option) {
        return getActivityClass(option);
    }

    public int getActivityCount() {
        return NVideoContext.getInstance().getActivityCount();
    }

    public boolean isInBackground() {
        // Background means that NVideoContext reports no resumed activity.
        return !NVideoContext.getInstance().hasResumedActivity();
    }

    public void setInCall(boolean inCall) {
        // Reports a call's start or end to NVideoContext; this object keeps no call flag of its
        // own.
        NVideoContext.getInstance().onCallChanged(inCall);
    }

    public boolean isCallinEnabled() {
        return callinEnabled;
    }

    public void setCallinEnabled(boolean enabled) {
        callinEnabled = enabled;
    }

    public void setLibraryPath(String path) {
        NVideoContext.getInstance().setLibraryPath(path);
    }

    /** The audio streams of a call; the first one carries the call's volume. */
    public int[] getAudioStreamTypes() {
        return NVideoContext.getInstance().getRecordSourceOptions();
    }

    public boolean isUsingBluetooth() {
        AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Either a SCO or an A2DP Bluetooth route counts.
        return audio != null && (audio.isBluetoothScoOn() || audio.isBluetoothA2dpOn());
    }

    /** The phone number of this terminal, without its terminal digit; null before it is known. */
    public String getNumberPrefix() {
        SipRegistry registry = SipRegistry.getInstance();
        // The account that SipRegistry holds, or null while there is no registry.
        return registry == null ? null : registry.getAccount();
    }

    public String getPrefix() {
        return getNumberPrefix();
    }

    public String getCountryCode() {
        SipRegistry registry = SipRegistry.getInstance();
        // With no registry, the country code is "86".
        return registry == null ? "86" : registry.getCountryCode();
    }

    /** This terminal's account: its number prefix followed by its terminal digit. */
    public String getAccount() {
        String prefix = getNumberPrefix();
        // Null while the prefix is unknown; otherwise AccountConfig's suffix is appended to the
        // prefix.
        return prefix == null ? null : prefix + AccountConfig.getNumberSuffix();
    }
}
