/*
 * Screen that hosts a single MenuMall fragment in the fragment container of the shared
 * menu_video_activity layout and shows the mall title.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.FragmentTransaction;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class MenuMallActivity extends AbstractStandardActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.menu_video_activity);

        MenuMall fragment = new MenuMall();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.fragment_container, fragment);
        trans.commit();
    }

    @Override
    protected int getTitleResId() {
        return R.string.service_shangcheng;
    }
}
