/*
 * Holds a menu id and its item list for menu fragments, and exposes the id.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Fragment;

import java.util.HashMap;
import java.util.List;

abstract class MenuSubAbstract extends Fragment {
	protected int mMenuId;
	protected List<HashMap<String, Object>> mMenuItemList;
	public int getMenuId() {
		return mMenuId;
	}
}
