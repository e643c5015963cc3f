/*
 * Pages a list of device maps six at a time, one slot per device, and remembers which devices are
 * checked by their "relative_qid". setDevices replaces the data and empties the checked set.
 * instantiateItem inflates one page, fills the slots for that page's range and hides the rest, and
 * marks the slots holding the list's first and last device. Each page view is tagged with its
 * Integer position, which instantiateItem also returns, so isViewFromObject and destroyItem both
 * find a page by comparing that tag with the key. Checks made through setDeviceChecked are lost on
 * the next setDevices call.
 */
package com.pelverel.nvideo.ui.more;

import android.text.TextUtils;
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

/**
 * PagerAdapter，展示用户账号下的设备列表
 */
public class DevicePagerAdapter extends PageListenerAdapter {
    /**
     * Slot ids of one page; the array length, six, is the page size used by getCount and
     * instantiateItem.
     */
    static final int[] deviceViewIds = {
        R.id.devices_1,
        R.id.devices_2,
        R.id.devices_3,
        R.id.devices_4,
        R.id.devices_5,
        R.id.devices_6
    };

    private List<Map<String, Object>> devices;

    /**
     * 选中设备的qid集合
     */
	private Set<String> checkedIds = new HashSet<String>();

	DevicePagerAdapter(Listener listener) {
		super(listener);
	}

	/**
	 * 数据绑定方法
	 * @param deviceView 设备界面
	 * @param device 设备信息MAP
	 */
	private static void bindDevice(View deviceView, Map<String, Object> device) {
		// photo
		ImageView photoView = (ImageView) deviceView.findViewById(R.id.photo);
		String qid = (String) device.get("relative_qid");
		Integer userType = (Integer)device.get("flags");
		Long lastModifiedTime = (Long)device.get("avatar_last_modified_time");
		// A missing "flags" value is treated as user type 0.
		if (userType == null)
			userType = 0;
		// The avatar is first shown from qid and user type; a second display call with relative_id
		// and the modified time follows only when "avatar_last_modified_time" is present and
		// nonzero.
		AvatarManager.showAvatar(photoView, null, qid, userType, -1);
		if(lastModifiedTime != null && 0 != lastModifiedTime) {
			// relative_id is parsed from the value's string form, so any value whose toString is a
			// decimal long works.
			long relative_id = Long.parseLong(device.get("relative_id").toString());
			AvatarManager.getInstance().displayAvatar(photoView, relative_id, qid, lastModifiedTime);
		}
		
		// name
		TextView nameView = (TextView) deviceView.findViewById(R.id.name);
		String text = (String) device.get("relative_name");
		// Falls back to the nickname when "relative_name" is null or empty.
		if (TextUtils.isEmpty(text)) {
			text = (String) device.get("relative_nickname");
		}
		nameView.setText(text);
	}

	/**
	 * 设置控件选中状态
	 */
	public void setDeviceChecked(String qid, boolean checked) {
		if (checked) {
			checkedIds.add(qid);
		} else {
			checkedIds.remove(qid);
		}
	}

	/**
	 * 设置设备信息列表数据源
	 */
	public void setDevices(List<Map<String, Object>> items) {
		this.devices = items;
		// Check marks belong to the old list and are dropped with it.
		checkedIds.clear();
	}

	/**
	 * @return 选中的条目ID集合
	 */
	public String[] getCheckedIds() {
		// The presized array is filled in HashSet iteration order, not list order.
		String[] checkedIdArray = new String[checkedIds.size()];
		checkedIds.toArray(checkedIdArray);
		return checkedIdArray;
	}

    /**
     * 释放指定位置条目
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Finds the page whose tag equals the Integer key returned by instantiateItem.
        container.removeView(container.findViewWithTag(object));
    }

    @Override
    public int getCount() {
    	int size = devices == null ? 0 : devices.size();

    	// Ceiling division: 13 devices give 13 / 6 = 2 full pages plus 1 for the remainder, so 3
    	// pages.
    	int count = size / deviceViewIds.length;
    	if (size % deviceViewIds.length > 0) {
    		++count;
    	}

    	// An empty or null list still yields one page, which instantiateItem fills with the
    	// "nobody" text.
    	if (count == 0) {
    		count = 1;
    	}

    	return count;
    }

    /**
     * 生成指定位置的条目
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
    	View view = null;

    	if (devices == null || devices.isEmpty()) {
			// empty
    		TextView emptyView = new TextView(container.getContext());
			emptyView.setText(R.string.binding_manager_nobody);
			view = emptyView;
		} else {
			int size = devices.size();
			// layout
	        int startIndex =  position * deviceViewIds.length;
			// Exclusive end of this page's range: with 13 devices, page 2 starts at 12 and ends at
			// min(18, 13) = 13, so only slot 0 is bound.
			int capacity = Math.min(startIndex + deviceViewIds.length, devices.size());

			view = View.inflate(container.getContext(), R.layout.binding_devices_list, null);
	        for (int i = 0; i < deviceViewIds.length; ++i) {
	        	View deviceView = view.findViewById(deviceViewIds[i]);
	        	deviceView.setTag(R.id.is_first, null);
	        	deviceView.setTag(R.id.is_last, null);

        		int index = startIndex + i;

        		if (index < capacity) {
		        	deviceView.setVisibility(View.VISIBLE);
					// data bind
		        	Map<String, Object> device = devices.get(index);
					bindDevice(deviceView, device);
					// listener bind
					attachListeners(deviceView);

					String qid = device.get("relative_qid").toString();
					// The device map itself becomes the slot's tag.
					deviceView.setTag(device);
					((Checkable)deviceView).setChecked(checkedIds.contains(qid));
					// index counts across the whole list, so is_first is set only on page 0 slot
					// 0, and is_last only on the slot of the last device.
					if (index == 0) {
						deviceView.setTag(R.id.is_first, true);
					}
					if (index == size - 1) {
						deviceView.setTag(R.id.is_last, true);
					}
		        } else {
		        	// INVISIBLE rather than GONE keeps the empty slots' space, so a partial last
		        	// page keeps the full grid layout.
		        	deviceView.setVisibility(View.INVISIBLE);
		        }
	        }
 		}

		view.setTag(position);

		container.addView(view);

		// The autoboxed position is the page key; isViewFromObject matches it with equals against
		// the view's tag.
		return position;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object.equals(view.getTag());
    }
}
