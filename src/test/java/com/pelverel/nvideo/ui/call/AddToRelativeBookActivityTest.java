/*
 * Drives the add-to-relative-book screen under Robolectric. Each test first loads
 * RelativeAddHelper with a server answer that marks the caller as not added. It then opens screen
 * 12 of NVideoContext with the caller's extras and a flags value. callerNotAdded always runs
 * before open, so the list is in place when the screen starts. open builds the activity through
 * setup and idles the main looper, so the dialog is up before the assertions run.
 */
package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** After a call with someone not in the book, screen 12 asks whether to add the caller. */
@RunWith(RobolectricTestRunner.class)
public class AddToRelativeBookActivityTest {
    /**
     * The same number goes into the intent extras and into the helper's list entry.
     */
    private static final String QID = "139000000071";

    @Before
    public void setUp() {
        TestApp.start();
    }

    /**
     * flags is passed through unchanged as the "flags" extra; the tests use 0 and 8.
     */
    private static Activity open(int flags) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                NVideoContext.getInstance().getActivityClass(12))
                .putExtra("relative_qid", QID).putExtra("relative_name", "Neighbour")
                .putExtra("country_code", "86").putExtra("relative_type", 1).putExtra("flags", flags);
        Activity screen = Robolectric.buildActivity(AddToRelativeBookActivity.class, intent).setup().get();
        // Runs the tasks posted during start, so the dialog is shown before the screen is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The server's answer to the phone check (64): the caller, not yet in the book. */
    private static void callerNotAdded() {
        Map<String, Object> caller = new HashMap<String, Object>();
        caller.put("relative_qid", QID);
        caller.put("country_code", "86");
        // is_added false is what makes the caller unknown to the book in this setup.
        caller.put("is_added", false);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(caller);
        RelativeAddHelper.setRelativeList(list);
    }

    @Test
    public void asksForAnUnknownCallerAndCancelCloses() {
        callerNotAdded();
        Activity screen = open(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());

        // Clicking the dialog's negative button must finish the screen.
        dialog.findViewById(ResourceIds2.getIdId("negativeButton")).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customerServiceIsNeverAsked() {
        callerNotAdded();
        // With flags 8 the screen is already finishing right after setup, even though the caller
        // is not in the book.
        Activity screen = open(8);
        assertTrue(screen.isFinishing());
    }
}
