/*
 * Renders one row per call in a call-detail list: start time, a direction icon and label, and
 * duration. It builds on SectionIndexAdapter, which supplies the list and inflater and asks
 * setMessage for each position's section initial. setMessage casts items to RecordInfo and getView
 * casts them to CallStats, so every element must be usable as both.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.SectionIndexAdapter;
import com.pelverel.nvideo.util.TimeFormats;

import java.util.List;

/**
 * 记录对应列表item
 *
 */
public class CallRecordDetailAdapter extends SectionIndexAdapter {

    public CallRecordDetailAdapter(Context context, List<?> list) {
        super(context, list);
    }

    /**
     * The section index reads each item's initial character through this override. It throws if
     * the position is outside the list.
     */
    @Override
    protected char setMessage(int position) {
        return ((RecordInfo) this.list.get(position)).getInitial();
    }

    @SuppressWarnings("boxing")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.call_record_detail_item, null);
            
        }
        TextView callTime = (TextView) view.findViewById(R.id.call_time);
        // 获得这个item的详细信息
        CallStats callStats = (CallStats) this.list.get(position);

        String content = TimeFormats.format(callStats.getCallStartTime(),
                TimeFormats.getDefaultDateTimeFormat());

        callTime.setText(content);
        ImageView imageView = (ImageView) view.findViewById(R.id.state);
        TextView callType = (TextView) view.findViewById(R.id.call_type);
        // Resets the colour on every bind, because a recycled row may still be red from a
        // missed-call entry.
        callType.setTextColor(Color.WHITE);
        // 设置呼叫状态
        switch (callStats.getDirection()) {

            // Direction codes map to labels as follows: 0 is missed (red), 2, 3 and 5 are
            // outgoing, and 4 is hung up before answering. Any other value, such as 1, falls to
            // the incoming default.
            case 0: // 未接来电
                imageView.setBackgroundResource(R.drawable.call_type_in_missed);
                callType.setText(R.string.missedcall);
                callType.setTextColor(Color.RED);
                break;

            case 2: // 拨出
                imageView.setBackgroundResource(R.drawable.call_type_out_ok);
                callType.setText(R.string.callout);
                break;

            // Codes 3 and 5 get the same icon and label as code 2.
            case 3:
            case 5:
                imageView.setBackgroundResource(R.drawable.call_type_out_ok);
                callType.setText(R.string.callout);
                break;
            case 4: // 未接听挂断
                imageView.setBackgroundResource(R.drawable.call_type_in_hangup);
                callType.setText(R.string.callin_hangup);
                break;

            default: // 呼入
                callType.setText(R.string.callin);
                imageView.setBackgroundResource(R.drawable.call_type_in_ok);
                break;
        }

        TextView callLong = (TextView) view.findViewById(R.id.call_long);
        // Duration is video end minus video start; for example 90 and 30 give 60.
        long time = callStats.getVideoEndTime() - callStats.getVideoStartTime();// 通话时间
        // TimeFormats turns the millisecond-style difference into readable text. The field is made
        // visible on every bind, in case a reused row had it hidden.
        String readableTime = TimeFormats.formatDuration(time);
        callLong.setVisibility(View.VISIBLE);
        callLong.setText(readableTime);

        return view;
    }
}
