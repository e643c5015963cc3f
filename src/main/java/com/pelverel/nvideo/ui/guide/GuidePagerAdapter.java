/*
 * Supplies the three guide fragments to the pager, each built with a drawable found by name. Pages
 * are created once and then cached in an array. releasePages calls each cached page's release and
 * drops the array.
 */
package com.pelverel.nvideo.ui.guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelverel.nvideo.ResourceIds2;

/**
 * 应用引导页面适配器
 * 
 */
public final class GuidePagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Caches the created pages by position, so getItem hands back the same instance for a position
	 * on later calls.
	 */
	private Fragment pages[] = new Fragment[3];

	public GuidePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	/**
	 * After this runs, the cache array itself is null.
	 */
	public void releasePages() {
		if(pages!=null) {
			for(int i = 0;i < pages.length;i ++) {
				if(pages[i] != null) {
					((GuidePage)pages[i]).release();
					pages[i] = null;
				}
			}
			pages = null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position,
			Object object) {
		super.destroyItem(container, position, object);
	}
	
	@Override
	public int getCount() {
		return 3;
	}

	/**
	 * Creates a page on first request and reuses it after that. Any position outside 0 to 2
	 * returns null without creating anything.
	 */
	@Override
	public Fragment getItem(int position) {
		if(pages[position]==null) {
			String guidePageKey = null;
			switch (position) {
			case 0:
				guidePageKey = "guide_page_0";
				break;
			case 1:
				guidePageKey = "guide_page_1";
				break;
			case 2:
				guidePageKey = "guide_page_2";
				break;
			default:
				return null;
			}
			GuidePage guidePage = new GuidePage();

			guidePage.setImageResId(ResourceIds2.getDrawableId(guidePageKey));
			pages[position] = guidePage;
		}
		return pages[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
}
