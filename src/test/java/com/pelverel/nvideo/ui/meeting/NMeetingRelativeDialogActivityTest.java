/*
 * Checks the dialog screen where relatives are ticked for a meeting. setUp passes two RecordInfo
 * entries as a serializable list under list_of_meeting_mate, and the grid shows one cell per
 * entry. Both buttons set RESULT_OK. OK returns the list under the same key with checked flags
 * taken from the boxes, while cancel returns no list. returned() asserts the result code and reads
 * that extra back, so both tests rely on it.
 */
package com.pelverel.nvideo.ui.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.GridView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.RecordInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Picking the relatives to invite to a meeting, as the meeting screen asks for them. */
@RunWith(RobolectricTestRunner.class)
public class NMeetingRelativeDialogActivityTest {
    private NMeetingRelativeDialogActivity screen;

    @Before
    public void setUp() {
        TestApp.start();
        ArrayList<RecordInfo> mates = new ArrayList<RecordInfo>();
        // Two mates; the qid also forms the name, so the second cell reads "mate 139000000061".
        for (String qid : new String[] { "139000000051", "139000000061" }) {
            RecordInfo mate = new RecordInfo();
            mate.setQid(qid);
            mate.setName("mate " + qid);
            mate.setCountryCode("86");
            mates.add(mate);
        }
        Bundle data = new Bundle();
        // ArrayList is Serializable, which putSerializable needs.
        data.putSerializable("list_of_meeting_mate", mates);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NMeetingRelativeDialogActivity.class)
                .putExtras(data);
        screen = Robolectric.buildActivity(NMeetingRelativeDialogActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private List<RecordInfo> returned() {
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Unchecked cast: the extra holds the serializable list of RecordInfo.
        return (List<RecordInfo>) shadow.getResultIntent().getExtras()
                .getSerializable("list_of_meeting_mate");
    }

    @Test
    public void okReturnsTheMatesWithTheCheckedOnes() {
        GridView grid = (GridView) screen.findViewById(ResourceIds2.getIdId("grid_view"));
        assertEquals(2, grid.getAdapter().getCount());
        // getView builds the cell for position 1 straight from the adapter, without it being laid
        // out on screen.
        CheckBox second = (CheckBox) grid.getAdapter().getView(1, null, grid)
                .findViewById(ResourceIds2.getIdId("mate_check"));
        assertEquals("mate 139000000061", second.getText().toString());
        // Clicking the box checks the second mate only.
        second.performClick();

        screen.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        List<RecordInfo> mates = returned();
        // The list comes back in the order given: first unchecked, second checked.
        assertFalse(mates.get(0).isChecked());
        assertTrue(mates.get(1).isChecked());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelReturnsNoList() {
        screen.findViewById(ResourceIds2.getIdId("negativeButton")).performClick();
        // Cancel still sets RESULT_OK, but the result carries no list.
        assertNull(returned());
    }
}
