/*
 * Splits a list of device entries into pages of six and remembers which entries are checked, keyed
 * by relative_qid. setDevicesList replaces the list and clears every check; instantiateItem
 * inflates one page, fills up to six slots from the list and marks each slot checked from the set.
 * Each page view is tagged with its position, which instantiateItem also returns as the page key,
 * so isViewFromObject matches by that tag. A null or empty list gives one page holding a
 * placeholder text.
 */
package com.pelverel.nvideo.ui.more;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPagerAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BindingDeviceListAdapter extends ListPagerAdapter {
    /**
     * The page loop reads this many entries of DEVICES_VIEW_IDS, which holds six.
     */
    private static final int DEVICES_PRE_PAGE = 6;

    private List<Map<String, Object>> mDevicesList;
    
    /**
     * Checked qids persist while pages are rebuilt but are cleared by setDevicesList.
     */
    private Set<String> mCheckedDevices = new HashSet<String>();

    BindingDeviceListAdapter(ListPagerAdapter.Callback callback) {
        super(callback);
    }
    
    public void setDevicesList(List<Map<String, Object>> devicesList) {
        mDevicesList = devicesList;
        mCheckedDevices.clear();
    }

    /**
     * The set ignores duplicates, and removing an absent qid does nothing.
     */
    public void setChecked(String qid, boolean checked) {
        if (checked) {
            mCheckedDevices.add(qid);
        } else {
            mCheckedDevices.remove(qid);
        }
    }

    /**
     * Order follows HashSet iteration, not list order.
     */
    public String[] getCheckedDevices() {
        String[] qids = new String[mCheckedDevices.size()];
        mCheckedDevices.toArray(qids);
        return qids;
    }
    
    @Override
    public int getCount() {
        // Rounds count/6 up with a floor of one page: 13 devices give 2 with remainder 1, so 3
        // pages, and 0 devices give 1 page for the placeholder.
        int count = mDevicesList == null ? 0 : mDevicesList.size();
        int result = count / DEVICES_PRE_PAGE;
        if ((count % DEVICES_PRE_PAGE) > 0) {
            result++;
        }
        if (result == 0) {
            result = 1;
        }
        return result;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object.equals(view.getTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (null != mDevicesList && !mDevicesList.isEmpty()) {
            int size = mDevicesList.size();
            // Page 2 covers indices 12 to 17 cut to the list size; with 14 devices endPosition is
            // 14, so slots 3 to 6 are hidden.
            int startPosition = DEVICES_PRE_PAGE * position;
            int endPosition = startPosition + DEVICES_PRE_PAGE;
            endPosition = Math.min(endPosition, mDevicesList.size());

            view = View.inflate(container.getContext(), R.layout.binding_devices_list, null);
            for (int i = 0; i < DEVICES_PRE_PAGE; i++) {
                View devicesView = view.findViewById(DEVICES_VIEW_IDS[i]);
                // Only the entry at list index 0 and the one at the last index get the first and
                // last markers, not page boundaries.
                devicesView.setTag(R.id.is_first, null);
                devicesView.setTag(R.id.is_last, null);
                int currentP = startPosition + i;
                if (currentP < endPosition) {
                    devicesView.setVisibility(View.VISIBLE);
                    Map<String, Object> map = mDevicesList.get(currentP);
                    setupDevicesView(devicesView, map);
                    setupListener(devicesView);                    
                    // Each entry needs a relative_qid, since toString is called on it directly.
                    String qid = map.get("relative_qid").toString();
                    // The slot's tag holds its entry map, so the entry can be read back from the
                    // view.
                    devicesView.setTag(map);
                    ((Checkable) devicesView).setChecked(mCheckedDevices.contains(qid));
                    
                    if (0 == currentP) {
                        devicesView.setTag(R.id.is_first, true);
                    }

                    if (currentP == (size - 1)) {
                        devicesView.setTag(R.id.is_last, true);
                    }
                } else {
                    devicesView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            TextView textView = new TextView(container.getContext());
            textView.setText(R.string.binding_manager_nobody);
            view = textView;
        }
        // This tag and the returned position are the pair isViewFromObject compares.
        view.setTag(position);
        container.addView(view);
        return position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    static final int[] DEVICES_VIEW_IDS = new int[] { R.id.devices_1, R.id.devices_2, R.id.devices_3,
            R.id.devices_4,
            R.id.devices_5, R.id.devices_6 };

    /**
     * Sets the default avatar from qid and flags, using 0 when flags are missing, then loads the
     * server avatar only for a nonzero avatar_last_modified_time, built from relative_id and that
     * time. The name falls back to relative_nickname when relative_name is null or empty.
     */
    private static void setupDevicesView(View devicesView, Map<String, Object> map) {
        ImageView icon = (ImageView) devicesView.findViewById(R.id.photo);
        String qid = (String) map.get("relative_qid");
        Integer flags=(Integer) map.get("flags");
        Long lastTime = (Long) map.get("avatar_last_modified_time");
        AvatarManager.setAvatar(icon, null, qid, (flags == null) ? 0 : flags);
        if (null != lastTime && 0 != lastTime) {
            long id =Long.parseLong(map.get("relative_id").toString());
            String urlString=ConfigOfApplication.getDownLoadAddress(id, lastTime);
            AvatarManager.getInstance().showImageAsynOrNot(icon,urlString,qid,lastTime);
        }

        TextView name = (TextView) devicesView.findViewById(R.id.name);
        String text = (String) map.get("relative_name");
        if (TextUtils.isEmpty(text)) {
            text = (String) map.get("relative_nickname");
        }
        name.setText(text);
    }

}
