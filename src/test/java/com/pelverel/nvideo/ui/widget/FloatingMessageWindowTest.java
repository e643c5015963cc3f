package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoAppTv;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.more.HelpActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = NVideoAppTv.class)
public class FloatingMessageWindowTest {

    /** The text of the floating window among the windows on screen, or null. */
    private static TextView floatingText() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View text = window.findViewById(R.id.floating_message_text);
            if (text != null) {
                return (TextView) text;
            }
        }
        return null;
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        FloatingMessageWindow.release2();
    }

    @Test
    public void showsAMessageOverTheScreensAndHidesIt() {
        // The window shows over the app's screens.
        Robolectric.buildActivity(HelpActivity.class).setup();

        FloatingMessageWindow.show("Connecting to the server");
        advance(300);
        TextView text = floatingText();
        assertEquals("Connecting to the server", text.getText().toString());
        assertEquals(View.VISIBLE, ((View) text.getParent()).getVisibility());

        FloatingMessageWindow.hide2();
        advance(200);
        assertNull(floatingText());
    }

    @Test
    public void aLostServerConnectionShowsTheNoticeUntilItIsBack() {
        Robolectric.buildActivity(HelpActivity.class).setup();
        FloatingMessageWindow.scheduleCreate();
        advance(200);

        FloatingMessageWindow.notifyConnectionChanged(false, true, true, false);
        advance(400);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_disconnected),
                floatingText().getText().toString());

        FloatingMessageWindow.notifyConnectionChanged(true, true, true, true);
        advance(200);
        assertNull(floatingText());
    }
}
