/*
 * Pages call records six at a time onto a layout with six fixed slots, or shows a single text page
 * when there are none. Each filled slot gets its record as tag, a listener from ListPagerAdapter,
 * and an avatar, name and missed-call badge. The first and last records of the whole list are
 * marked with is_first and is_last tags. Pages are keyed by their Integer position, which is also
 * the page view's tag, so destroyItem can find the view to remove.
 */
package com.pelverel.nvideo.ui.call;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.db.CallRecord;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPagerAdapter;

import java.util.List;

public class CallRecordListAdapter extends ListPagerAdapter {
	
	private static final int RECORD_PRE_PAGE = 6;
	
	/**
	 * Slot ids in display order; instantiateItem indexes this array up to RECORD_PRE_PAGE - 1, so
	 * it needs at least that many entries.
	 */
	static final int[] RECORD_VIEW_IDS = {
		R.id.record_1, R.id.record_2, R.id.record_3, R.id.record_4, R.id.record_5, R.id.record_6
	};
	
	private List<CallRecord> mCallRecordList;
	
	CallRecordListAdapter(ListPagerAdapter.Callback callback) {
		super(callback);
	}
	
	/**
	 * @param newList the call records to set
	 */
	public void setCallRecordList(List<CallRecord> newList) {
		// Stores the caller's list itself rather than a copy.
		mCallRecordList = newList;
	}
	
	@Override
	public int getCount() {
		int size = mCallRecordList == null ? 0 : mCallRecordList.size();
		// Ceiling division: 13 records give 2 full pages plus a partial one, so 3; an empty or
		// null list still gives 1.
		int count = size / RECORD_PRE_PAGE;
		
		if (size % RECORD_PRE_PAGE > 0)
			++count;
		if (count == 0)
			count = 1; // 至少需要一页用来显示没有通话记录
		
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return o.equals(view.getTag());
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View pageView;
		
		if (mCallRecordList == null || mCallRecordList.isEmpty()) {
			TextView textView = new TextView(container.getContext());
			textView.setText(R.string.callrecord_no_data);
			pageView =textView;
		} else {
			// Total size, used to mark the last record of the whole list rather than of this page.
			int count = mCallRecordList.size();
			int startInd = position * RECORD_PRE_PAGE;
			int endInd = Math.min(startInd + RECORD_PRE_PAGE, mCallRecordList.size());

			pageView = View.inflate(container.getContext(), R.layout.call_record_list, null);
			
			for (int i = 0; i < RECORD_PRE_PAGE; ++i) {
				View recordView = pageView.findViewById(RECORD_VIEW_IDS[i]);
				// Only the global first and last records keep a marker: with 13 records, slot 0 of
				// page 2 is index 12 and gets is_last.
				recordView.setTag(R.id.is_first, null);
				recordView.setTag(R.id.is_last, null);
				
				int currInd = startInd + i;
				if (currInd < endInd) {
					recordView.setVisibility(View.VISIBLE);
					
					CallRecord callRecord = mCallRecordList.get(currInd);
					setupRecordView(recordView, callRecord);
					setupListener(recordView);
					recordView.setTag(callRecord);
					
					if (currInd == 0)
						recordView.setTag(R.id.is_first, true);
					if (currInd == count-1)
						recordView.setTag(R.id.is_last, true);
				} else {
					// INVISIBLE rather than GONE keeps the empty slot's space, so the filled slots
					// on a partial last page stay where they are.
					recordView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		pageView.setTag(position);
		container.addView(pageView);
		
		return position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key equals the page view's tag, so findViewWithTag locates the page to remove.
		container.removeView(container.findViewWithTag(object));
	}
	
	private static void setupRecordView(View recordView, CallRecord record) {
		ImageView imageView = (ImageView)recordView.findViewById(R.id.photo);
		ImageView imageViewTerminal = (ImageView)recordView.findViewById(R.id.terminal);
		AvatarManager.setAvatar(imageView, imageViewTerminal, record.getRelativeQid(), record.getFlags());
		TextView textView = (TextView)recordView.findViewById(R.id.name);
		textView.setText(""+record.getRelativeName());
		
		textView = (TextView)recordView.findViewById(R.id.missed);
		// Counts this record's details with state 0, the same state shown as missed on the detail
		// pages; the record id goes through its string form to build an Integer.
		int callCount = TableCallRecordDetail.
				getCallRecordOfState(Integer.valueOf(""+record.getCallRecordId()), Integer.valueOf(0),0);
		// Zero missed calls hide the badge while keeping its space.
		if (callCount == 0) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(""+callCount);
		}
	}
}
