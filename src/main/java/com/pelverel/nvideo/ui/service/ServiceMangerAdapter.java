/*
 * Shows services in pager pages of four, along with a set of checked service types that outlives
 * page rebuilds. setServicesList keeps the caller's list and clears the selection, and setChecked
 * and getServicesCheckedCount maintain and report it. instantiateItem builds a page, or shows a
 * single "nobody" text view when the list is empty or unset. It tags the page with its position
 * and returns that boxed position as the page key. isViewFromObject matches a key to its view by
 * comparing the key with that tag.
 */
package com.pelverel.nvideo.ui.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPagerAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceMangerAdapter extends ListPagerAdapter {

    /**
     * Must equal the length of SERVICES_VIEW_IDS, because the slot loop indexes that array up to
     * this count.
     */
    private static final int SERVICES_PAGE = 4;

    static final int[] SERVICES_VIEW_IDS = { R.id.services_1, R.id.services_2,
            R.id.services_3, R.id.services_4 };

    /**
     * The reference is kept rather than copied, so caller changes appear when a page is next
     * built.
     */
    private List<Map<String, Object>> mServicesList;

    /**
     * Holds service_type values as strings, matched through
     * String.valueOf(service.get("service_type")).
     */
    private Set<String> mCheckedServices = new HashSet<String>();

    protected ServiceMangerAdapter(Callback callback) {
        super(callback);
    }

    public void setServicesList(List<Map<String, Object>> servicesList) {
        mServicesList = servicesList;
        mCheckedServices.clear();
    }

    public void setChecked(String serviceType, boolean isChecked) {
        if (isChecked) {
            mCheckedServices.add(serviceType);
        } else {
            mCheckedServices.remove(serviceType);
        }
    }

    public int getServicesCheckedCount() {
        return mCheckedServices.size();
    }

    @Override
    public int getCount() {
        // Example: 9 services give 2 full pages plus one partial page, so 3. An empty list still
        // yields one page, which shows the nobody text.
        int count = mServicesList == null ? 0 : mServicesList.size();
        int pageCount = count / SERVICES_PAGE;
        if (count % SERVICES_PAGE > 0) {
            pageCount += 1;
        }
        // At least has a page.
        if (pageCount == 0) {
            pageCount = 1;
        }

        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is an Integer position and the page tag is the same boxed position, so equals
        // compares their values.
        return object.equals(view.getTag());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View mServiceView;
        if (mServicesList == null || mServicesList.isEmpty()) {
            mServiceView = new TextView(container.getContext());
            ((TextView) mServiceView).setText(R.string.binding_manager_nobody);
        } else {
            int mServiceCount = mServicesList.size();
            int mServiceStartIndex = position * SERVICES_PAGE;
            int mServiceEndIndex = Math.min(mServiceStartIndex + SERVICES_PAGE,
                    mServiceCount);
            mServiceView = View.inflate(container.getContext(),
                    R.layout.services_manager_list, null);
            // Slots past the end of the list stay hidden but keep their space, so a partial last
            // page keeps its layout.
            for (int i = 0; i < SERVICES_PAGE; i++) {
                View mServiceItemView = mServiceView
                        .findViewById(SERVICES_VIEW_IDS[i]);
                mServiceItemView.setTag(R.id.is_first, null);
                mServiceItemView.setTag(R.id.is_last, null);
                int currIndex = mServiceStartIndex + i;
                if (currIndex < mServiceEndIndex) {
                    mServiceItemView.setVisibility(View.VISIBLE);
                    Map<String, Object> service = mServicesList.get(currIndex);
                    setupServiceView(mServiceItemView, service);
                    setupListener(mServiceItemView);
                    mServiceItemView.setTag(service);
                    ((Checkable) mServiceItemView)
                            .setChecked(mCheckedServices.contains(String
                                    .valueOf(service.get("service_type"))));
                    if (currIndex == 0) {
                        mServiceItemView.setTag(R.id.is_first, true);
                    }
                    if (currIndex == mServiceCount - 1) {
                        mServiceItemView.setTag(R.id.is_last, true);
                    }
                } else {
                    mServiceItemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        mServiceView.setTag(Integer.valueOf(position));
        container.addView(mServiceView);

        // The boxed position, not the view, is the page key that isViewFromObject checks.
        return position;
    }

    private void setupServiceView(View mServiceItemView,
            Map<String, Object> service) {
        TextView nameView = (TextView) mServiceItemView.findViewById(R.id.name);
        String relativeName = String.valueOf(service.get("service_type_name"));
        nameView.setText(relativeName);

        ImageView photo = (ImageView) mServiceItemView.findViewById(R.id.photo);

        // The service type serves as the key for both the avatar and the checked set.
        String serviceType = String.valueOf(service.get("service_type"));
        AvatarManager.setAvatar(photo, null, serviceType, 32);
    }
}
