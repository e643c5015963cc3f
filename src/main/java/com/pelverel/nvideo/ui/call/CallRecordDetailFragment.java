/*
 * Renders up to five call records as fixed rows of an inflated layout. Each row shows a call type
 * icon and label, the date, the start time and the duration. setRecords must be given the list
 * before the view is created, since onCreateView reads records only then. Rows for direction 0,
 * missed calls, are drawn checked to highlight them.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.TimeFormats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CallRecordDetailFragment extends Fragment {
  private static final int[] itemIds = { R.id.call_record_detail_01, R.id.call_record_detail_02,
      R.id.call_record_detail_03, R.id.call_record_detail_04, R.id.call_record_detail_05 };

  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");	// 2012/06/28
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");		// 15:10

  /** 最多显示的记录数量 */
  static final int MAX_RECORDS = 5;

  private List<CallStats> records = new ArrayList<>();

  /**
   * 返回类别信息
   */
  private static void fillTypeInfo(int direction, /* out */int[] typeInfo) {
    // Puts a label string id in typeInfo[0] and an icon drawable id in typeInfo[1]. Directions 2,
    // 3 and 5 give call-out, 4 gives hung-up incoming, 0 gives missed, and any other value gives
    // incoming.
    switch (direction) {
      case 2:
        typeInfo[0] = R.string.callout;
        typeInfo[1] = R.drawable.record_type_callout;
        break;
      case 3:
      case 5:
        typeInfo[0] = R.string.callout;
        typeInfo[1] = R.drawable.record_type_callout;
        break;
      default:
        typeInfo[0] = R.string.callin;
        typeInfo[1] = R.drawable.record_type_callin;
        break;
      case 4:
        typeInfo[0] = R.string.callin_hangup;
        typeInfo[1] = R.drawable.record_type_callin;
        break;
      case 0:
        typeInfo[0] = R.string.missedcall;
        typeInfo[1] = R.drawable.record_type_missed;
        break;
    }
  }

  private static void bindItem(Context context, CallStats record, View view) {
    int type = record.getDirection();
    boolean highlight = type == 0;

    // 通话类型
    int[] typeInfo = new int[2];
    fillTypeInfo(type, typeInfo);
    ImageView icon = (ImageView) view.findViewById(R.id.call_type_icon);
    icon.setImageResource(typeInfo[1]);

    // 通话类型
    CheckedTextView callView = (CheckedTextView) view.findViewById(R.id.call_type_text);
    callView.setText(context.getString(typeInfo[0]));
    callView.setChecked(highlight);

    // 日期
    CheckedTextView dateView = (CheckedTextView) view.findViewById(R.id.call_date);
    // Both date and time are formatted from the call start time, so one timestamp fills two views.
    dateView.setText(dateFormat.format(Long.valueOf(record.getCallStartTime())));
    dateView.setChecked(highlight);

    // 时间
    CheckedTextView timeView = (CheckedTextView) view.findViewById(R.id.call_time);
    timeView.setText(timeFormat.format(Long.valueOf(record.getCallStartTime())));
    timeView.setChecked(highlight);

    CheckedTextView durationView = (CheckedTextView) view.findViewById(R.id.call_duration);
    // Duration is video end minus video start, not measured from the call start time shown above.
    durationView.setText(TimeFormats.formatDuration(record.getVideoEndTime() - record.getVideoStartTime()));
    durationView.setChecked(highlight);
  }

  public void setRecords(List<CallStats> records) {
    // The list is copied, and null leaves it empty.
    this.records.clear();
    if (null != records) {
      this.records.addAll(records);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.call_record_list_detail_list, null);
    // Each of the five slots binds the record at the same index. Records past the fifth are not
    // shown, and unused slots are made invisible so they keep their space.
    for (int i = 0; i < MAX_RECORDS; i++) {
      View item = v.findViewById(itemIds[i]);
      if (i < records.size()) {
        // 在数量范围内显示
        item.setVisibility(View.VISIBLE);
        CallStats callRecordDetailInfo = records.get(i);
        bindItem(getActivity(), callRecordDetailInfo, item);
      } else {
        // 超出数量后隐藏
        item.setVisibility(View.INVISIBLE);
      }
    }
    return v;
  }
}
