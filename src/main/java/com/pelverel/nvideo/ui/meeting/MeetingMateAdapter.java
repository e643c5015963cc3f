/*
 * Binds each relative record to a check box row and writes the check state straight back into that
 * record. The caller therefore reads the invited relatives from the same list it passed in.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.database.RecordInfo;

import java.util.List;

/**
 * The relatives that may be invited to a meeting, each a check box with the relative's name (its
 * qid when it has none); checking one marks the relative as invited.
 */
final class MeetingMateAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<RecordInfo> mates;

    MeetingMateAdapter(Context context, List<RecordInfo> mates) {
        this.inflater = LayoutInflater.from(context);
        this.mates = mates;
    }

    @Override
    public int getCount() {
        return mates == null ? 0 : mates.size();
    }

    @Override
    public RecordInfo getItem(int position) {
        return mates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id, not the position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(ResourceIds2.getLayoutId("os_meeting_mate_item"),
                    parent, false);
        }
        final RecordInfo mate = getItem(position);
        CheckBox box = (CheckBox) convertView.findViewById(ResourceIds2.getIdId("mate_check"));
        // The listener is cleared first because rows are recycled. Otherwise setChecked below
        // would fire the previous row's listener and write this row's state into another
        // relative's record.
        box.setOnCheckedChangeListener(null);
        String name = mate.getName();
        box.setText(name == null || name.length() == 0 ? mate.getQid() : name);
        box.setChecked(mate.isChecked());
        // The new listener captures this row's record, so a tap changes only that relative.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mate.setChecked(isChecked);
            }
        });
        return convertView;
    }
}
