/*
 * Switches the platform audio between communication mode and normal mode, and turns the
 * speakerphone on or off, through the AudioManager of the NgnContext context. While that context
 * is null, every call here does nothing.
 */
package com.pelverel.audio;

import android.content.Context;
import android.media.AudioManager;

import org.fenvavia.ngn.NgnContext;

/**
 * Routes the audio of a call: while enabled the audio manager is in communication mode, and the
 * speaker may be switched on for it.
 */
public final class AudioRouter {

    private AudioRouter() {
    }

    /**
     * Null when NgnContext has no context yet, so both setters skip their work.
     */
    private static AudioManager audioManager() {
        Context context = NgnContext.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void setEnabled(boolean enabled) {
        AudioManager audio = audioManager();
        if (audio != null) {
            audio.setMode(enabled ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        }
    }

    /** Puts the call into communication mode with the speaker on, or the speaker off. */
    public static void setSpeakerEnabled(boolean enabled) {
        AudioManager audio = audioManager();
        if (audio != null) {
            // Turning the speaker on also enters communication mode; turning it off leaves the
            // mode as it was.
            if (enabled) {
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            audio.setSpeakerphoneOn(enabled);
        }
    }
}
