/*
 * Splits a list of service maps into pager pages of four, binding each entry's name and avatar and
 * showing whether its service_type is in the selected set. Each page view is tagged with its
 * position, and that position is the page key used by isViewFromObject and destroyItem.
 */
package com.pelverel.nvideo.ui.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.PageListenerAdapter;
import com.pelverel.nvideo.util.AvatarManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServicesPagerAdapter extends PageListenerAdapter {
	
	private List<Map<String, Object>> services;

	protected ServicesPagerAdapter(Listener listener) {
		super(listener);
	}
	
	private void bindItem(View item, Map<String, Object> data) {
		TextView nameView = (TextView) item.findViewById(R.id.name);
		nameView.setText(String.valueOf(data.get("service_type_name")));
		ImageView photo = (ImageView) item.findViewById(R.id.photo);
		AvatarManager.showAvatar(photo, null, String.valueOf(data.get("service_type")), 32, -1);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(container.findViewWithTag(object));
	}

	@Override
	public int getCount() {
		// Rounds up to whole pages of four. For example, 9 services give 2 + 1 = 3 pages. An empty
		// or null list still yields one page, for the placeholder label.
		int size = services == null ? 0 : services.size();
		int max = size / 4;
		int pos = size % 4;
		if (pos > 0) {
			max ++;
		}
		return max == 0 ? 1 : max;
	}
	
	/**
	 * Keys are service_type strings. Each instantiateItem reads this set again, so checked state
	 * survives page rebuilds.
	 */
	private Set<String> selectedTypes = new HashSet<String>();
	
	public int getSelectedCount() {
		return selectedTypes.size();
	}
	
	public void setSelected(String serviceType, boolean selected) {
		if (selected) {
			selectedTypes.add(serviceType);
		} else {
			selectedTypes.remove(serviceType);
		}
	}
	
	static final int [] itemIds = new int[] {
		R.id.services_1, 	
		R.id.services_2, 
		R.id.services_3, 
		R.id.services_4
	};

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (services == null || services.isEmpty()) {
			TextView label = new TextView(container.getContext());
			label.setText(R.string.binding_manager_nobody);
			view = label;
		} else {
			final int total = services.size();
			// For page 2 of 9 services, start is 8 and end is 9. Slot 0 shows index 8 and is
			// marked last, and slots 1 to 3 are hidden.
			int start = position * 4;
			int end = Math.min(start + 4, total);
			View panel = View.inflate(container.getContext(), R.layout.services_manager_list, null);
			for (int i = 0; i < 4; i ++) {
				View item = panel.findViewById(itemIds[i]);
				item.setTag(R.id.is_first, null);
				item.setTag(R.id.is_last, null);
				
				int index = start + i;
				if (index < end) {
					item.setVisibility(View.VISIBLE);
					Map<String, Object> data = services.get(index);
					bindItem(item, data);
					attachListeners(item);
					item.setTag(data);
					// Items must implement Checkable, and their checked state comes from the
					// selected set.
					final String stype = String.valueOf(data.get("service_type"));
					final boolean checked = selectedTypes.contains(stype);
					((Checkable) item).setChecked(checked);
					if (index == 0) {
						item.setTag(R.id.is_first, true);
					}
					if (index == (total - 1)) {
						item.setTag(R.id.is_last, true);
					}
				} else {
					// INVISIBLE keeps the empty slots' space in the layout.
					item.setVisibility(View.INVISIBLE);
				}
			}
			
			view = panel;
		}
		// The position is both the view tag and the returned key, so isViewFromObject and
		// destroyItem can find this view again.
		view.setTag(position);
		container.addView(view);
		return position;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object.equals(view.getTag());
	}
	
	public void setServices(List<Map<String, Object>> list) {
		services = list;
		selectedTypes.clear();
	}

}
