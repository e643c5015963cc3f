/*
 * Binds one row per call record, with a photo, a terminal icon, a name and a formatted number.
 * setRecords fills a private list that getCount, getItem and getView read from. For each row,
 * getView first looks the record's qid and country code up in the relative book. A found relative
 * gets its own avatar. Otherwise AvatarManager picks the default photo and icon.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 记录对应列表item
 *
 */
public class CallRecordAdapter extends BaseAdapter {

    /**
     * The adapter owns this list. setRecords replaces its contents and never swaps the reference,
     * so getItem always reads the same instance.
     */
    private List<CallRecordData> records = new ArrayList<CallRecordData>();

    /**
     * Copies the given entries into the adapter's list, so later changes to the caller's list do
     * not show up here. A null argument leaves the adapter empty.
     */
    public void setRecords(List<CallRecordData> records) {
        this.records.clear();
        if (records != null) {
            this.records.addAll(records);
        }
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled row is reused as it is. Every view below is reset on each call, so nothing
        // from the previous record stays on screen.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.call_record_item, null);
        }
        CallRecordData record = (CallRecordData) getItem(position);
        ImageView head = (ImageView) convertView.findViewById(R.id.photo_view);
        // Clears any tag that a recycled row's photo view still carries before a new avatar is
        // applied to it.
        head.setTag(null);
        ImageView tellImageView = (ImageView) convertView.findViewById(R.id.terminal_view);
        String qid = record.getQid();
        // A null or empty map means the qid is not in the relative book, and the else branch below
        // handles it.
        HashMap<String, Object> relative = RelativeBookTable.getRelativeByQid(qid, record.getCountryCode());
        if (relative != null && !relative.isEmpty()) {
            // When no static icon applies, the relative's map must hold Long values under both
            // keys. The unboxing casts below need them.
            if (!AvatarManager.applyStaticIcon(head, qid, record.getFlags(),
                record.getType())) {
                long relativeId = (Long) relative.get("relative_id");
                long lastModifiedTime = (Long) relative
                    .get("avatar_last_modified_time");
                AvatarManager.getInstance().displayAvatar(head, relativeId, qid,
                    lastModifiedTime);
                AvatarManager.showTerminalIcon(tellImageView, record.getType());
            } else {
                // When a static icon was applied, the terminal icon is hidden but keeps its place
                // in the layout, since INVISIBLE is used rather than GONE.
                if (tellImageView != null) tellImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            AvatarManager.showAvatar(head, tellImageView, record.getQid(),
                record.getFlags(), record.getType());
        }

        TextView name = (TextView) convertView.findViewById(R.id.name_view);
        name.setText(record.getName());
        TextView number = (TextView) convertView.findViewById(R.id.number_view);
        number.setText(ToolKit.formatNumber(record.getCountryCode(), record.getQid(),
            record.getFlags(), record.getType()));
        // Stores the bound record on the row view itself, so code holding only the view can get
        // back to its data.
        convertView.setTag(record);
        return convertView;
    }
}
