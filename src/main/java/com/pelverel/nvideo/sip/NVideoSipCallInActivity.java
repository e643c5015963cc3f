/*
 * Concrete incoming-call screen that shows only the video accept button, gives it focus and hides
 * the audio one.
 */
package com.pelverel.nvideo.sip;

import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.TerminalManager;

public class NVideoSipCallInActivity extends NVideoSipCallInActivityAbstract {

    @Override
    protected void setupButtonLayout(ViewGroup buttonContainer, View hangupButton,
                                     View acceptVideoButton, View acceptAudioButton) {
        acceptVideoButton.setVisibility(View.VISIBLE);
        acceptAudioButton.setVisibility(View.GONE);
        acceptVideoButton.requestFocus();
    }

    @Override
    protected void initViews() {
        TerminalManager tm = NVideoContext.getSettings();
        // When a settings object exists but is not logged in, isRegistered is called with its
        // result unused, before the parent builds the call screen.
        if (tm != null && !tm.isLoggedIn()) {
            tm.isRegistered();
        }
        super.initViews();
    }
}
