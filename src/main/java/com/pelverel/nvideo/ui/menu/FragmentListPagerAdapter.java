/*
 * Pager adapter that serves fragments from a list it holds by reference, so later changes to that
 * list show through in count and item lookups.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Fragment;
import android.app.FragmentManager;

import com.pelverel.nvideo.ui.widget.FragmentPagerBase;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerBase {

	private List<Fragment> fragments;

	public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// A null or empty list gives a count of 0 and a null item.
		return fragments == null || fragments.isEmpty() ? null : fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments == null || fragments.isEmpty() ? 0 : fragments.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting POSITION_NONE for every object means no existing page keeps its position when
		// the data set changes, so pages are re-created.
		return POSITION_NONE;
	}
}
