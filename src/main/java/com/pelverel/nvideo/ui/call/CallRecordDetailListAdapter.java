/*
 * Splits call-record details into pages of four for a pager, with one page showing a centred "no
 * records" text when the list is empty. Each page is a ListView whose inner DetailAdapter reads
 * its slice of the shared detail list. The key returned for a page is its Integer position, which
 * is also set as the page view's tag so isViewFromObject can pair them.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.db.CallRecordDetail;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.tv.R;

import java.util.ArrayList;
import java.util.List;

public class CallRecordDetailListAdapter extends PagerAdapter {
	
	/**
	 * Number of detail rows on each page; used both for the page count and for each page's slice.
	 */
	static final int RECORD_DETAIL_PRE_PAGE = 4;
	
	private List<CallRecordDetail> mCallRecordDetailList = new ArrayList<CallRecordDetail>();
	
	/**
	 * @param newList the call record details to set
	 */
	public void setCallRecordDetailList(List<CallRecordDetail> newList) {
		// The adapter keeps its own list and copies the entries in, so later additions or removals
		// in newList do not reach the pages.
		mCallRecordDetailList.clear();
		mCallRecordDetailList.addAll(newList);
	}
	
	@Override
	public int getCount() {
		int size = mCallRecordDetailList == null ? 0 : mCallRecordDetailList.size();
		// Ceiling division: 9 records give 9 / 4 = 2 with remainder 1, so 3 pages; 0 records give
		// 0 and are raised to 1.
		int count = size / RECORD_DETAIL_PRE_PAGE;
		
		if (size % RECORD_DETAIL_PRE_PAGE > 0)
			++count;
		if (count == 0)
			count = 1; // 至少需要一页用来显示没有通话记录
		
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Works because instantiateItem returns the boxed position and tags the page view with
		// that same value.
		return o.equals(view.getTag());
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pageView;
		
		if (mCallRecordDetailList == null || mCallRecordDetailList.isEmpty()) {
			TextView textView = new TextView(container.getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setText("没有通话记录");
			pageView =textView;
		} else {
			// Slice bounds are [startInd, endInd); with 9 records page 2 gives start 8 and end
			// min(12, 9) = 9, so one row.
			int startInd = position * RECORD_DETAIL_PRE_PAGE;
			int endInd = Math.min(startInd + RECORD_DETAIL_PRE_PAGE, mCallRecordDetailList.size());
			
			Context context = container.getContext();
			
			ListView listView = new ListView(context);
			listView.setAdapter(new DetailAdapter(startInd, endInd));
			listView.setFocusable(false);
			// The default divider is removed, but its height is still set, so the height acts as
			// plain spacing between rows.
			listView.setDivider(null);
			listView.setDividerHeight(context.getResources().getDimensionPixelSize(R.dimen.px_20));
			pageView = listView;
		}
		
		pageView.setTag(position);
		container.addView(pageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		return position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
	
	//获取通话类型的字符串资源id
	private static int getCallTypeStringRes(int state) {
		int sid;
		
		switch (state) {
			case 2:
				sid = R.string.callout;
				break;
			case 5:
				sid = R.string.callout;
				break;
			case 3:
				sid = R.string.callout;
				break;
			case 4:
				sid = R.string.callin_hangup;
				break;
			case 0:
				sid = R.string.missedcall;
				break;
			default:
				sid = R.string.callin;
				break;
		}
		
		return sid;
	}
	
	/**
	 * Shows rows startIndex to endIndex - 1 of the outer list; positions passed in are relative to
	 * the page, so 0 means startIndex.
	 */
	class DetailAdapter extends BaseAdapter{
		private int startIndex;
		private int endIndex;
		
		DetailAdapter(int startInd, int endInd) {
			startIndex = startInd;
			endIndex = endInd;
		}

		@Override
		public int getCount() {
			return endIndex-startIndex;
		}

		@Override
		public Object getItem(int pos) {
			return mCallRecordDetailList.get(startIndex+pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			// Reuses the recycled row when the ListView supplies one and inflates a new row
			// otherwise.
			View view = convertView != null ? convertView
					: View.inflate(context, R.layout.call_record_list_detail_line, null);
			CallRecordDetail callRecordDetail = (CallRecordDetail)getItem(pos);
			int state = callRecordDetail.getState();
			// Missed calls (state 0) set all three CheckedTextViews to checked, so the row layout
			// can style them from the checked state.
			boolean checked = state == 0; // 未接通
			CheckedTextView textView = (CheckedTextView)view.findViewById(R.id.call_type);
			textView.setText(context.getString(getCallTypeStringRes(state)));
			textView.setChecked(checked);
			
			textView = (CheckedTextView)view.findViewById(R.id.call_duration);
			// Shown duration is end video time minus start video time, formatted as a count by
			// DateTimeKit.
			String timeCount = DateTimeKit.timeToCountFormat(callRecordDetail.getEndVideoTime()-callRecordDetail.getStartVideoTime());
			textView.setText(timeCount);
			textView.setChecked(checked);
			
			textView = (CheckedTextView)view.findViewById(R.id.call_time);
			// Shown time is the call start time in DateTimeKit's date-time format.
			String timeStr = DateTimeKit.convertLongtoString(callRecordDetail.getStartCallTime(), DateTimeKit.getDateTimeFormat());
			textView.setText(timeStr);
			textView.setChecked(checked);
			
			return view;
		}
		
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}
}
