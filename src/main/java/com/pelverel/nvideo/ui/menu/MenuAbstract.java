/*
 * Shows a fragment's menu as a grid of icon-and-label cells built from two parallel arrays,
 * mItemImages and mItemTexts, which start with a single placeholder entry. setMenuId or
 * setMenuIdOfService refill those arrays from a list of maps and must run before onCreateView,
 * because init reads them once to build the adapter. Selection events from the grid recolor cell
 * labels, and mSelectedView and mSelectedIndex remember the previously highlighted cell. The
 * nested adapter also shows the unread missed-call count as a badge on the call-records cell.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.db.TableCallRecordDetail;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Left abstract because onItemClick and onFocusChange are not defined here, so each concrete
 * subclass must implement them.
 */
abstract class MenuAbstract extends Fragment
implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnFocusChangeListener {
	protected static final String GRID_ITEM_TEXT = "GridItemText";
	private static final String GRID_ITEM_IMAGE = "GridItemImage";
	/**
	 * Caps the column count, so a menu with more items wraps onto further rows.
	 */
	private static final int MAX_MENU_ITEM_COUNT = 5;
	/**
	 * Holds the badge TextView last shown by the adapter, exposed through getmSum.
	 */
	private TextView mSum = null;
	/**
	 * Parallel to mItemTexts: index i of both arrays describes one grid cell, so the two arrays
	 * must stay the same length.
	 */
	protected int[] mItemImages = new int[] {
			R.drawable.menu_waiting_for,
	};
	private String[] mItemTexts = new String[] {
			NVideoTv.getContext().getResources().getString(R.string.menu_waiting_for_new),
	};
	protected GridView mGridView;
	private View mSelectedView;
	private int mSelectedIndex;
	private int mMenuId;
	protected List<HashMap<String, Object>> mMenuItemList;
	@Override
	public View onCreateView(LayoutInflater inflater,
								ViewGroup container,
								Bundle savedInstanceState) {
		// Inflated without attaching to the container, since the fragment framework adds the
		// returned view itself.
		View view = inflater.inflate(R.layout.grid_submenu, null);
		mGridView = (GridView) view.findViewById(R.id.grid_submenu_view);
		init();
		// The grid starts unfocusable, and callers enable it through setFocusable when the menu
		// should take key focus.
		mGridView.setFocusable(false);
		return view;
	}

	private void init() {
		int menuItemCount = mItemImages.length;
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		// Builds one map per cell, keyed by the same names given to the adapter's from array, so
		// each value lands in its matching view id.
		for (int i = 0; i != menuItemCount; ++i) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(GRID_ITEM_IMAGE, mItemImages[i]);
			map.put(GRID_ITEM_TEXT, mItemTexts[i]);
			lstImageItem.add(map);
		}
		SimpleAdapter saImageItems = new SubMenuGridAdapter(getActivity(), 
				lstImageItem, R.layout.grid_submenu_item,
				new String[] {
					GRID_ITEM_IMAGE, 
					GRID_ITEM_TEXT
				}, 
				new int[] { 
					R.id.grid_submenu_item_image, 
					R.id.grid_submenu_item_text 
				});
		mGridView.setAdapter(saImageItems);
		// Columns are the smaller of the item count and five, e.g. 3 items give 3 columns, while 8
		// items give 5 columns over two rows.
		mGridView.setNumColumns(menuItemCount < MAX_MENU_ITEM_COUNT ?
				menuItemCount : MAX_MENU_ITEM_COUNT);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemSelectedListener(this);
		mGridView.setOnFocusChangeListener(this);
	}

	public void setFocusable(boolean focus) {
		if (mGridView != null) {
			mGridView.setFocusable(focus);
		}
	}

	/**
	 * Only the label color changes. A null view, as on a selection before mSelectedView has been
	 * set, is ignored.
	 */
	private void onSelectionChanged(View view, int position, boolean isSelected) {
		if(view != null) {
			TextView textView = (TextView) view.findViewById(R.id.grid_submenu_item_text);
			textView.setTextColor(isSelected ? getResources().getColor(R.color.list_select) : 
				getResources().getColor(R.color.white));
		}
	}

	protected void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}

	/**
	 * When extra is given, index 0 is the key and index 1 the value of one string extra. CLEAR_TOP
	 * reuses an existing instance of the target in the task and closes the activities above it.
	 */
	protected void startActivity(Class<?> clazz, String[] extra) {
		Intent statusIntent = new Intent(getActivity(), clazz);
		statusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extra != null) {
			statusIntent.putExtra(extra[0], extra[1]);
		}
		startActivity(statusIntent);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		parent.getSelectedItem();
	}

	/**
	 * Replaces both arrays with one entry per map, reading "name" and "icon". A missing key falls
	 * back to the placeholder text or image, and the icon string is resolved through
	 * ResourceManager.
	 */
	public void setMenuId(int id, List<HashMap<String, Object>> list) {
		this.mMenuId = id;
		this.mMenuItemList = list;
		int len = list.size();
		mItemTexts = new String[len];
		mItemImages = new int[len];
		for (int i = 0; i < len; ++i) {
			HashMap<String, Object> map = list.get(i);
			Object objectText = map.get("name");
			mItemTexts[i] = objectText == null ? NVideoTv.getContext().getResources().getString(R.string.menu_waiting_for_new) : objectText.toString();
			Object objectImage = map.get("icon");
			mItemImages[i] = objectImage == null ? R.drawable.menu_waiting_for : ResourceManager.getDrawable(objectImage.toString());
		}
	}

	/**
	 * Like setMenuId, but it reads service_type_name and service_type and reserves one extra slot
	 * for a trailing "more" entry. The supplied list itself gains that entry, so a list of 3
	 * services ends with 4 maps and 4 cells, and MenuCommand matches that last entry by its name.
	 */
	public void setMenuIdOfService (int id, List<HashMap<String, Object>> list) {
		this.mMenuId = id;
		this.mMenuItemList = list;
		int len = list.size();
		mItemTexts = new String[len + 1];
		mItemImages = new int[len + 1];
		for (int i = 0; i < len; ++i) {
			HashMap<String, Object> map = list.get(i);
			Object objectText = map.get("service_type_name");
			mItemTexts[i] = objectText == null ? NVideoTv.getContext().getResources().getString(R.string.menu_waiting_for_new) : objectText.toString();
			String serviceType = String.valueOf(map.get("service_type"));
            // service_type is turned into text and then parsed, so it must hold a numeric value.
            // AvatarManager maps that number to the icon.
            mItemImages[i] = AvatarManager.getImageRes(Integer.valueOf(serviceType));
		}
		HashMap<String , Object> dataMoreService = new HashMap<String , Object>();
		dataMoreService.put("service_type_name", NVideoTv.getContext().getResources().getString(R.string.service_more));
		// -1 marks the added entry as not being a real service type.
		dataMoreService.put("service_type", -1);
		mMenuItemList.add(dataMoreService);
		mItemTexts[len] = NVideoTv.getContext().getResources().getString(R.string.service_more);
		mItemImages[len] = R.drawable.menu_service_more;
	}

	public int getMenuId() {
		return mMenuId;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Un-highlights the previous cell before highlighting the new one, then remembers the new
		// cell for the next change.
		onSelectionChanged(mSelectedView, mSelectedIndex, false);
		onSelectionChanged(view, position, true);
		mSelectedView = view;
		mSelectedIndex = position;
	}

	private class SubMenuGridAdapter extends SimpleAdapter {
		/**
		 * Ensures the position-0 seeding below happens only on the first getView, not on every
		 * rebind.
		 */
		private boolean isFirst = true;
		public SubMenuGridAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (position == 0 && isFirst) {
				mSelectedView = view;
				mSelectedIndex = position;
				isFirst = false;
			}

			// Each bind recolors the cell against the grid's current selection, since a recycled
			// view may carry an old color.
			onSelectionChanged(view, position,
					position == mGridView.getSelectedItemPosition());


			TextView mSumTv = (TextView) view.findViewById(R.id.grid_submenu_item_text_2);
			// The badge is hidden again on every bind, because a recycled view may still show a
			// badge from another cell.
			mSumTv.setVisibility(View.INVISIBLE);

			// The count is queried on every getView call, so the badge follows the latest count
			// whenever the grid redraws.
			int num = TableCallRecordDetail.getNumOfNoReadedtMissedCallRecalled();
			// The badge appears only on the cell whose icon is the call-records drawable, and only
			// when the count is nonzero.
			if (num != 0 && (mItemImages[position] == R.drawable.menu_video_call_reccords)) {
				setmSum(mSumTv);
				mSumTv.setVisibility(View.VISIBLE);
				mSumTv.setText(num+"");
			}
			return view;
		}
	}

	public TextView getmSum() {
		return mSum;
	}

	public void setmSum(TextView mSum) {
		this.mSum = mSum;
	}
}
