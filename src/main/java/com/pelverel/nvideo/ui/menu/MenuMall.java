/*
 * Sub-menu fragment with two shopping entries, each launching its own service activity on click,
 * and a focus zoom from 1.0 to 1.15 on both scale pairs.
 */
package com.pelverel.nvideo.ui.menu;

import android.view.View;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.service.ServiceDonguActivity;
import com.pelverel.nvideo.ui.service.ServiceSuNingActivity;

public class MenuMall extends MenuSub {

    @Override
    protected boolean applyDefaultScale(float[] scaleFrom, float[] scaleTo) {
        // Returning true makes MenuSub create the focus animators and attach focus listeners to
        // the items.
        scaleFrom[0] = 1.0f;
        scaleFrom[1] = 1.15f;
        scaleTo[0] = 1.0f;
        scaleTo[1] = 1.15f;
        return true;
    }
    
    @Override
    protected int[] getItemIds() {
        return new int[] {
            R.id.menu_item_suning,
            R.id.menu_item_dongu
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_fragment_shangcheng;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menu_item_suning) {
            launchActivity(ServiceSuNingActivity.class);
        } else if (id == R.id.menu_item_dongu) {
            launchActivity(ServiceDonguActivity.class);
        }
    }
}
