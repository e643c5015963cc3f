/*
 * Service sub-menu fragment with eight items. Some open fixed activities, and four open
 * ServiceOfNwtActivity with a category string. Any other clicked id falls back to an add-service
 * screen whose title comes from a parallel string array. Focus zoom sizes are chosen per item,
 * with the video-call item and two others using different scales from the default 1.0 to 1.15.
 */
package com.pelverel.nvideo.ui.menu;

import android.view.View;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.service.ServiceAddActivity;
import com.pelverel.nvideo.ui.service.ServiceChunYuVideoActivity;
import com.pelverel.nvideo.ui.service.ServiceOfNwtActivity;
import com.pelverel.nvideo.ui.service.ServiceSuNingActivity;

public class MenuService extends MenuSub {
    
    /**
     * Parallel to itemTitles: the title at position i belongs to the item id at position i, so
     * both arrays must change together.
     */
    private static final int[] itemIds = new int[] {
        R.id.menu_item_yanglao,
        R.id.menu_item_jiankang,
        R.id.menu_item_setting,
        R.id.menu_item_shipintonghua,
        
        R.id.menu_item_jiazheng,
        R.id.menu_item_shangcheng,
        R.id.menu_item_weixiu,
        R.id.menu_item_lianmeng
    };
    
    private static final int[] itemTitles = new int[] {
        R.string.service_yanglao,
        R.string.service_jiankang,
        R.string.service_setting,
        R.string.service_shipintonghua,
        
        R.string.service_jiazheng,
        R.string.service_shangcheng,
        R.string.service_weixiu,
        R.string.service_lianmeng
    };
    
    private void launchServiceItem(int itemId) {
        String title = null;
        // Linear lookup of the clicked id. For an id not listed, title stays null and the extra is
        // passed as null.
        for (int i = 0; i < itemIds.length; i++) {
            if (itemId == itemIds[i]) {
                title = getString(itemTitles[i]);
                break;
            }
        }
        launchActivityWithExtras(ServiceAddActivity.class, new String[] { "title", title });
    }
    
    private void launchServiceCategory(String category) {
        launchActivityWithExtras(ServiceOfNwtActivity.class, new String[] { "category", category });
    }

    /**
     * Always returns true, so MenuSub applies the values written here on every focus change; the
     * first array goes to setScaleX and the second to setScaleY.
     */
    @Override
    protected boolean applyFocusScale(int viewId, float[] scaleFrom, float[] scaleTo) {
        if (viewId == R.id.menu_item_shipintonghua) {
            // The video-call item grows only to 1.07 on both pairs.
            scaleFrom[0] = 1.0f;
            scaleFrom[1] = 1.07f;
            scaleTo[0] = 1.0f;
            scaleTo[1] = 1.07f;
            return true;
        }
        if (viewId == R.id.menu_item_yanglao || viewId == R.id.menu_item_jiankang) {
            // These two items use 1.0 to 1.07 for the first pair and 1.0 to 1.15 for the second,
            // so the two axes scale unevenly.
            scaleFrom[0] = 1.0f;
            scaleFrom[1] = 1.07f;
            scaleTo[0] = 1.0f;
            scaleTo[1] = 1.15f;
            return true;
        }
        // Other items reset the shared arrays to the default, overwriting values a previous item
        // left in them.
        applyDefaultScale(scaleFrom, scaleTo);
        return true;
    }

    @Override
    protected boolean applyDefaultScale(float[] scaleFrom, float[] scaleTo) {
        scaleFrom[0] = 1.0f;
        scaleFrom[1] = 1.15f;
        scaleTo[0] = 1.0f;
        scaleTo[1] = 1.15f;
        return true;
    }
    
    @Override
    protected int[] getItemIds() {
        return itemIds;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_fragment_service;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menu_item_shipintonghua) {
            launchActivity(MenuVideoActivity.class);
        } else if (id == R.id.menu_item_jiankang) {
            launchActivity(ServiceChunYuVideoActivity.class);
        } else if (id == R.id.menu_item_yanglao) {
            // Each category item passes its own string as the category extra to
            // ServiceOfNwtActivity.
            launchServiceCategory("0");
        } else if (id == R.id.menu_item_jiazheng) {
            launchServiceCategory("1");
        } else if (id == R.id.menu_item_weixiu) {
            launchServiceCategory("2");
        } else if (id == R.id.menu_item_shangcheng) {
            launchActivity(ServiceSuNingActivity.class);
        } else if (id == R.id.menu_item_lianmeng) {
            launchServiceCategory("4");
        } else if (id == R.id.menu_item_setting) {
            launchActivity(MenuMoreActivity.class);
        } else {
            launchServiceItem(id);
        }
    }
}
