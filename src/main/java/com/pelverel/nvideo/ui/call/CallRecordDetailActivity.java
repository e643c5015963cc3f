/*
 * Shows the call detail rows for one contact and lets the user call back or delete a row. The rows
 * are read either by call record id or by number and country code. initViews reads the contact
 * from the intent and registers as a database observer. onResume and every change to the watched
 * keys schedule a refresh through a handler, which rebuilds the grid adapter from the DAO. Tapping
 * a row calls out, and a long press opens a menu to delete that row or call out.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.StandardGridView;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.List;

/**
 * 显示通信记录明细。
 */
public final class CallRecordDetailActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DBHelper.DbObserver {

    public TextView titleView2;
    public TextView nameView;
    public TextView numberView;

    private String relativeName = "";
    private String relativeQid = "";
    private String countryCode = "";
    private int flags = 0, relativeType = -1;
    /**
     * Holds -1 when no record id was passed; refresh then lists details by number instead.
     */
    private long callRecordId;
    private CallRecordDetailAdapter adapter;
    private StandardGridView gridView;
    private ImageView photoView;
    Bitmap avatar;

    DBHelper manager = DBHelper.getInstance();

    @Override
    protected void initViews() {
        setContentView(R.layout.call_record_detail_activity);

        Intent i = getIntent();
        // The long extra is narrowed to int and widened back, so the default -1 survives as -1L.
        callRecordId = (int) i.getLongExtra("call_cecord_id", -1L);
        relativeQid = i.getStringExtra("relative_qid");
        relativeName = i.getStringExtra("relative_name");
        countryCode = i.getStringExtra("country_code");
        flags = i.getIntExtra("flags", 0);
        relativeType = i.getIntExtra("relative_type", -1);

        titleView2 = (TextView) findViewById(R.id.activity_title);
        nameView = (TextView) findViewById(R.id.tv1);
        nameView.setText(relativeName);
        numberView = (TextView) findViewById(R.id.tv2);
        numberView.setText(ToolKit.formatNumber(countryCode, relativeQid, 0, relativeType));
        gridView = (StandardGridView) findViewById(R.id.grid_manager_main_area);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Paired with the unregister in onDestroy so callbacks stop once the activity is gone.
        DBHelper.getInstance().registerObserver(this);

        ImageView contactTypeView = (ImageView) findViewById(R.id.terminal_type);
        photoView = (ImageView) findViewById(R.id.photo);
        AvatarManager.showAvatar(photoView, contactTypeView, relativeQid, flags, relativeType);
    }

    @Override
    public int getTitleResId() {
        return R.string.call;
    }

    @Override
    protected void onDestroy() {
        DBHelper.getInstance().unregisterObserver(this);
        AvatarManager.recycleBitmap(avatar);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row only sets the selection; the call always goes to this activity's contact.
        selectedIndex = position;
        callOut();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        showLongClickMenu((CallStats) adapter.getItem(position));
        return true;
    }

    private void showLongClickMenu(final CallStats callStats) {
        String[] items = getResources().getStringArray(R.array.callreccord_onlongclick3);

        CustomAlertDialog d = new CustomAlertDialog.Builder(this).setTitle(relativeName).setCustomViewResource(R.layout.os_list_dialog).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 deletes the pressed detail row by its record and detail ids, item 1 calls
                // out, and any other item does nothing; the dialog is dismissed in every case.
                switch (which) {
                    case 0:
                        CallRecordDetailDao.deleteDetailById(Integer.valueOf(callStats.getRecordId() + ""), Integer.valueOf(callStats.getDetailId() + ""), relativeQid, countryCode);
                        break;
                    case 1:
                        callOut();
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        }).create();

        d.show();
        // Set after show, so a touch outside the menu does not close it.
        d.setCanceledOnTouchOutside(false);
    }

    /**
     * The record id passed here is the activity's own, which is -1 when the screen was opened by
     * number.
     */
    private void callOut() {
        final RecordInfo service = new RecordInfo();
        service.setId(Long.valueOf(callRecordId));
        service.setRelativeName(relativeName);
        service.setQid(relativeQid);
        service.setRelativeType(relativeType);
        ShareState.setService(service);
        NVideoSipCallOutActivityAbstract.startCallOut(service, true);
    }

    private int selectedIndex = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                refresh();
            }
        }
    };

    private void scheduleRefresh() {
        // Removing the pending message first means a burst of calls within 200 ms ends in a single
        // refresh.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 200);
    }

    private void refresh() {

        AppLog.debug("CallRecordDetailActivity", "refreshAction() " + callRecordId + ", " + relativeQid);

        List<CallStats> rs;
        // A record id of -1 selects the number-based query; any other id queries that record's
        // details.
        if (-1L == callRecordId) {
            rs = CallRecordDetailDao.listDetailsByNumber(relativeQid, countryCode);
        } else {
            rs = CallRecordDetailDao.listDetailsByRecordId(Integer.valueOf((int) callRecordId));
        }

        // A null result leaves the previous adapter in place.
        if (rs != null) {
            adapter = new CallRecordDetailAdapter(this, rs);
            gridView.setAdapter(adapter);
        }
    }

    private void restoreSelection() {
        if (adapter != null) {
            // Keeps the index unless it is at or past the last row, in which case it steps back
            // one. With 5 rows, index 4 becomes 3 while index 2 stays 2.
            gridView.setSelection(selectedIndex < adapter.getCount() - 1 ? selectedIndex : selectedIndex - 1);
        }
    }

    @Override
    public void onResume() {
        scheduleRefresh();
        super.onResume();
    }

    @Override
    public void onServerMessage(int requestID, ServerMessage message) {
    }

    @Override
    public void onChanged(String key) {
        scheduleRefresh();
        // This runs at once against the current adapter, before the scheduled refresh replaces it.
        restoreSelection();
    }

    @Override
    public String[] getWatchedKeys() {
        // Changes under either key trigger onChanged.
        return new String[]{"CallRecord", "CallRecordDetail"};
    }

    @Override
    public int[][] getMethodCodes() {
        return null;
    }

}
