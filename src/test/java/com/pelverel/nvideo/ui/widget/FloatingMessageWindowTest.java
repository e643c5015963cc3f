/*
 * Checks the floating message window, which is added straight to the window manager over whichever
 * screen is showing. floatingText scans every root view held by Robolectric's window-manager
 * shadow for the message text, so a null result means the window was removed, not just hidden.
 * tearDown releases the window after each test so that state held by FloatingMessageWindow does
 * not carry into the next test. TestApp.idle moves time forward so that the posted show and hide
 * work runs.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.more.HelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingMessageWindowTest {

    /** The text of the floating window among the windows on screen, or null. */
    private static TextView floatingText() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // getViews lists the root views added to the window manager. The first one that holds the
        // text id is returned.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View text = window.findViewById(R.id.floating_message_text);
            if (text != null) {
                return (TextView) text;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        FloatingMessageWindow.release();
    }

    @Test
    public void showsAMessageOverTheScreensAndHidesIt() {
        // The window shows over the app's screens.
        Robolectric.buildActivity(HelpActivity.class).setup();

        FloatingMessageWindow.show("Connecting to the server");
        // Idling 300 ms lets the posted show run before the window is looked for.
        TestApp.idle(300);
        TextView text = floatingText();
        assertEquals("Connecting to the server", text.getText().toString());
        // Visibility is checked on the text's parent, because that parent is the container being
        // shown.
        assertEquals(View.VISIBLE, ((View) text.getParent()).getVisibility());

        FloatingMessageWindow.hide();
        TestApp.idle(200);
        assertNull(floatingText());
    }

    @Test
    public void aLostServerConnectionShowsTheNoticeUntilItIsBack() {
        Robolectric.buildActivity(HelpActivity.class).setup();
        // scheduleCreate sets up the window ahead of any message.
        FloatingMessageWindow.scheduleCreate();
        TestApp.idle(200);

        // With the first and fourth flags false, the window shows network_disconnected. With all
        // four flags true, as below, the window is removed.
        FloatingMessageWindow.notifyConnectionChanged(false, true, true, false);
        TestApp.idle(400);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_disconnected),
                floatingText().getText().toString());

        FloatingMessageWindow.notifyConnectionChanged(true, true, true, true);
        TestApp.idle(200);
        assertNull(floatingText());
    }
}
