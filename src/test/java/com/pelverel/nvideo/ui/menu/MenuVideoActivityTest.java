/*
 * Checks the video call screen: digit buttons and remote number keys build a number in
 * dial_number_display, the call button starts the call activity with a qid, and the three items
 * open their screens. Each test gets a fresh activity, built and settled in open(). Started
 * intents are read from the application's shadow, which hands them out one at a time in start
 * order.
 */
package com.pelverel.nvideo.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.CallRecordListActivity;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.relative.RelativeBookActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video call page: its three items and the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class MenuVideoActivityTest {
    /**
     * Both fields are set anew before every test by open().
     */
    private Application app;
    private MenuVideoActivity activity;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MenuVideoActivity.class).setup().get();
        // Runs any work posted during setup so every test starts from a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private TextView display() {
        return (TextView) activity.findViewById(R.id.dial_number_display);
    }

    @Test
    public void dialPadCallsTheNumberTyped() {
        click(R.id.dial_number_1);
        click(R.id.dial_number_3);
        click(R.id.dial_number_9);
        click(R.id.dial_number_delete);
        click(R.id.dial_number_8);
        // Trace: 1, 3 and 9 give 139, delete drops the last digit to leave 13, then 8 gives 138.
        assertEquals("138", display().getText().toString());
        click(R.id.dial_call);
        Intent call = shadowOf(app).getNextStartedActivity();
        // The expected class comes from NVideoContext's lookup for 10, so the check follows
        // whatever that lookup returns instead of naming a class.
        assertEquals(NVideoContext.getInstance().getActivityClass(10).getName(),
                call.getComponent().getClassName());
        // The qid: the number and a TV's terminal type.
        assertEquals("1381", call.getStringExtra("relative_qid"));
    }

    @Test
    public void emptyOrClearedPadPlacesNoCall() {
        click(R.id.dial_number_5);
        // Clear empties the whole number at once, unlike delete, which drops one digit.
        click(R.id.dial_number_clear);
        assertEquals("", display().getText().toString());
        click(R.id.dial_call);
        // With an empty number the call button starts nothing, so the queue of started activities
        // stays empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void remoteDigitsReachThePadFromAnyItem() {
        // Focus sits on a menu item rather than the pad, yet the activity's onKeyDown still
        // appends 7 and then 2 to the number.
        activity.findViewById(R.id.menu_item_call_record).requestFocus();
        activity.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        activity.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("72", display().getText().toString());
    }

    @Test
    public void itemsOpenWhatTheyName() {
        click(R.id.menu_item_relative_book);
        assertEquals(RelativeBookActivity2.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.menu_item_call_record);
        assertEquals(CallRecordListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.dial_add_relative);
        assertEquals(AddRelativeByPhoneActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
