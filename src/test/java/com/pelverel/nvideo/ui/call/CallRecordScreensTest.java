/*
 * Checks the call-record list and detail screens against records written straight into the
 * database. setUp starts the app and clears every record, so each test sees only its own. record
 * then saves one CallRecordData row, plus one CallStats row per value given, linked by the saved
 * record id. The screens load on their own after setup, so each test idles the test app for 500 ms
 * before looking at views.
 */
package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.StandardGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call records: the list with the details of the selected record, and the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordScreensTest {

    @Before
    public void setUp() {
        TestApp.start();
        // Without this, records saved by earlier tests would change the counts asserted below.
        CallRecordDao.clearAll();
    }

    /** A record of calls with qid, as the call screens store it, with one call of each state. */
    private static long record(String qid, String name, int... states) {
        CallRecordData data = new CallRecordData();
        data.setQid(qid);
        data.setName(name);
        data.setType(1);
        data.setCountryCode("86");
        long id = CallRecordDao.save(data);
        // Calls start an hour back and run back to back, each lasting one minute.
        long time = System.currentTimeMillis() - 3600000L;
        for (int state : states) {
            CallStats call = new CallStats();
            call.setRecordId(id);
            // Each value passed in states is stored as that call's direction.
            call.setDirection(state);
            call.setCallStartTime(time);
            // time += 60000L both sets this end time and makes it the next call's start. For
            // states 0, 1, 3 the calls run t to t+60s, t+60s to t+120s and t+120s to t+180s, with
            // t an hour ago.
            call.setCallEndTime(time += 60000L);
            CallRecordDetailDao.insertDetail(call);
        }
        return id;
    }

    @Test
    public void listShowsEachRecordAndTheCallsOfTheFirst() {
        record("139000000011", "Grandma", 0, 1);
        record("139000000021", "Grandpa", 3, 1);
        CallRecordListActivity screen = Robolectric.buildActivity(CallRecordListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallRecordListActivity.class)).setup().get();
        TestApp.idle(500);

        ListView list = (ListView) screen.findViewById(R.id.record_list_view);
        // One row per record, not per call: two records of two calls each give 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.no_data_text).getVisibility());
        // The detail container shows the selected record's calls; its type text must read the
        // callin string.
        CheckedTextView type = (CheckedTextView) screen.findViewById(R.id.call_record_detail_container)
                .findViewById(R.id.call_type_text);
        assertEquals(screen.getString(R.string.callin), type.getText().toString());
    }

    @Test
    public void listWithoutRecordsSaysSo() {
        // Built without an explicit intent; with the table empty, the empty-state text shows and
        // the record container is hidden.
        CallRecordListActivity screen = Robolectric.buildActivity(CallRecordListActivity.class).setup().get();
        TestApp.idle(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.record_container).getVisibility());
    }

    @Test
    public void detailScreenListsTheCallsOfItsRecord() {
        long id = record("139000000031", "Aunt", 0, 1, 3);
        // A second record whose call must not show up in the detail grid.
        record("139000000041", "Uncle", 1);
        // The record id is the extra that picks which calls are shown; the other extras describe
        // the relative.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallRecordDetailActivity.class)
                .putExtra("call_cecord_id", id).putExtra("relative_qid", "139000000031")
                .putExtra("relative_name", "Aunt").putExtra("country_code", "86")
                .putExtra("relative_type", 1);
        CallRecordDetailActivity screen = Robolectric.buildActivity(CallRecordDetailActivity.class, intent)
                .setup().get();
        TestApp.idle(500);

        assertEquals("Aunt", ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
        StandardGridView grid = (StandardGridView) screen.findViewById(R.id.grid_manager_main_area);
        // Three calls from Aunt's record; Uncle's single call is not counted.
        assertEquals(3, grid.getAdapter().getCount());
    }
}
