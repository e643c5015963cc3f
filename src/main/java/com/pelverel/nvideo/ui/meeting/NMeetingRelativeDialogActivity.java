/*
 * Dialog that shows the meeting mates passed in as a serializable list in a grid and returns a
 * result through the two buttons. OK hands the same list back under the same key, and Cancel
 * returns RESULT_OK with a null list. In account mode 1 the grid becomes one row inside a
 * horizontal scroll view that follows the selected item.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

import java.io.Serializable;
import java.util.List;

public class NMeetingRelativeDialogActivity extends AbstractStandardActivity implements
                                                                           View.OnClickListener {
    private GridView            gridView;
    private MeetingMateAdapter  gridAdapter;
    /**
     * Read from the list_of_meeting_mate extra and returned unchanged on OK.
     */
    private List<RecordInfo>   meetingMates;

    private HorizontalScrollView scrollView;
    /**
     * Column width in pixels, also the scroll step per item.
     */
    private int itemWidth;

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected void initViews() {
        setContentView(ResourceIds.getLayout("os_alert_dialog_layout_diy4"));

        Bundle bundle = getIntent().getExtras();

        TextView titleView = (TextView) findViewById(ResourceIds.getId("title"));
        titleView.setText(ResourceIds.getString("action"));

        // Requires extras; the list is cast unchecked.
        meetingMates = (List<RecordInfo>) bundle.getSerializable("list_of_meeting_mate");

        gridView = (GridView)findViewById(ResourceIds.getId("grid_view"));
        gridAdapter = new MeetingMateAdapter(this, meetingMates);
        gridView.setAdapter(gridAdapter);
        // Runs after the adapter is set, and only changes the layout in mode 1.
        configureGrid();

        Button okButton = (Button) findViewById(ResourceIds.getId("positiveButton"));
        okButton.setText(ResourceIds.getString("ok"));
        okButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(ResourceIds.getId("negativeButton"));
        cancelButton.setText(ResourceIds.getString("cancel"));
        cancelButton.setOnClickListener(this);
    }

    // Lays the grid out as a single horizontally scrolling row
    private void configureGrid() {
        if (AccountConfig.getMode() != 1) {
            return;
        }

        int items = meetingMates.size();

        int w = 100;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density  = dm.density;
        // 100 dp converted to pixels, e.g. density 2.0 gives 200.
        int gridWidth  = (int) (w * density);

        int horizontalSpace = 5;
        itemWidth = gridWidth;

        // Grid width for all items, e.g. 3 items at density 2.0 give 624 px.
        int allWidth  = (int)(items * 104 * density);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        params.width = allWidth;
        gridView.setLayoutParams(params);

        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(horizontalSpace);
        gridView.setStretchMode(GridView.NO_STRETCH);
        // One column per mate keeps everything in a single row.
        gridView.setNumColumns(items);

        scrollView = (HorizontalScrollView) findViewById(ResourceIds.getId("hs_view"));
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (scrollView != null) {
                    int scrollX = gridView.getScrollX();
                    // Scrolls so the selected item is at the left edge, e.g. position 2 with 200
                    // px columns scrolls to 400.
                    scrollView.smoothScrollTo(position * itemWidth, 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Both buttons give RESULT_OK; the caller tells them apart by whether the returned list is
        // null.
        int id = view.getId();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        List<RecordInfo> mates = null;
        if (ResourceIds.getId("positiveButton") == id) {
            mates = meetingMates;
            bundle.putSerializable("list_of_meeting_mate", (Serializable)mates);
        } else if (ResourceIds.getId("negativeButton") == id) {
            bundle.putSerializable("list_of_meeting_mate", (Serializable)mates);
        }
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        finish();
    }
}
