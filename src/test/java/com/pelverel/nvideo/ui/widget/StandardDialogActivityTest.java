/*
 * Opens StandardDialogActivity with the intent that NVideoContext.createDialogIntent builds from a
 * dialog id, an optional qid and a message map. Each test then checks the text, the buttons and
 * the closing. open builds the activity from that intent, and text reads a TextView by id. Dialog
 * ids 1, 3, 11 and 12 are covered, each given the message keys it reads.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.TimeFormats;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialogs that NVideoContext.createDialogIntent asks for, as the program opens them. */
@RunWith(RobolectricTestRunner.class)
public class StandardDialogActivityTest {
    /**
     * The Robolectric application both builds the intents and looks up the expected strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private StandardDialogActivity open(int dialogId, String qid, HashMap<String, Object> message) {
        Intent intent = NVideoContext.getInstance().createDialogIntent(app, dialogId, qid, message);
        return Robolectric.buildActivity(StandardDialogActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mobileDataPromptCanBeTurnedOffAndClosesOnOk() {
        // Dialog 1 needs neither a qid nor a message.
        StandardDialogActivity dialog = open(1, null, null);
        assertEquals(app.getString(R.string.enable_mobile_data), text(dialog, R.id.message));

        ((CheckBox) dialog.findViewById(R.id.check_box)).setChecked(true);
        // Ticking the box before OK is what makes the later createDialogIntent call for id 1
        // return null.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertTrue(dialog.isFinishing());
        // Turned off, the prompt is not asked for again.
        assertNull(NVideoContext.getInstance().createDialogIntent(app, 1, null, null));
    }

    @Test
    public void bindingRequestNamesTheRelativeAndFocusChoosesTheBoxType() {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("country_code", "86");
        message.put("relative_type", 0);
        // Dialog 3 takes its number from the qid and reads country_code and relative_type from the
        // message.
        StandardDialogActivity dialog = open(3, "13912345678", message);

        // The expected number is built with the same ToolKit.formatNumber call, so the check does
        // not depend on how the number is formatted.
        assertEquals(app.getString(R.string.agree_binding_box,
                ToolKit.formatNumber("86", "13912345678", 0, 0)), text(dialog, R.id.message));
        View first = dialog.findViewById(R.id.rb1);
        View second = dialog.findViewById(R.id.rb2);
        assertTrue(((Checkable) first).isChecked());
        // The focus listener is called directly. Focus on rb2 checks it and unchecks rb1, so
        // moving focus changes the choice without a click.
        second.getOnFocusChangeListener().onFocusChange(second, true);
        assertTrue(((Checkable) second).isChecked());
        assertFalse(((Checkable) first).isChecked());

        // Back refuses the request and closes the dialog.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Finishing after the back key is the only effect checked here.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void loginElsewhereShowsWhenAndStartsOverOnOk() {
        HashMap<String, Object> message = new HashMap<String, Object>();
        // The value is a time in milliseconds, stored under user_last_register_date.
        message.put("user_last_register_date", 1700000000000L);
        StandardDialogActivity dialog = open(11, null, message);

        // The expected text uses the same TimeFormats call, so the check does not depend on the
        // zone or locale.
        assertEquals(app.getString(R.string.login_on_other_device,
                TimeFormats.format(1700000000000L, TimeFormats.getDefaultDateTimeFormat())),
                text(dialog, R.id.message));
        dialog.findViewById(R.id.positiveButton).performClick();

        // getNextStartedActivity returns the next intent this activity started.
        Intent next = shadowOf(dialog).getNextStartedActivity();
        // The started screen is compared with getActivityClass(5) by class name.
        assertEquals(NVideoContext.getInstance().getActivityClass(5).getName(),
                next.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void kickedOfflineShowsTheServersWordsAndClosesTheScreensOnOk() {
        HashMap<String, Object> message = new HashMap<String, Object>();
        message.put("message", "Signed out: the account was disabled");
        // The server's text under the key "message" is shown unchanged.
        StandardDialogActivity dialog = open(12, null, message);

        assertEquals("Signed out: the account was disabled", text(dialog, R.id.message));
        dialog.findViewById(R.id.positiveButton).performClick();
        // Here OK is checked only for finishing this dialog.
        assertTrue(dialog.isFinishing());
    }
}
