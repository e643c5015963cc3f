/*
 * Menu2Sub variant that declares its own border-image array, with the same four drawables in
 * another order.
 */
package com.pelverel.nvideo.ui.menu;

import com.pelverel.nvideo.tv.R;

/**
 * 类名称：MenuAnyHealth
 * 类描述：如康健 子菜单
 *
 */
public class MenuAnyHealth extends Menu2Sub {
protected int[] mItemBorderImages = new int[] { R.drawable.light_blue,
	R.drawable.light_yellow, R.drawable.light_green,
	R.drawable.light_purple };

}
