/*
 * Gives widget code the R.styleable arrays under one name; the index constants that go with each
 * array stay in R and are not repeated here.
 */
package com.pelverel.nvideo.res;

import com.pelverel.nvideo.tv.R;

/**
 * The styleables that the widgets read by index (res/values/attrs_widget.xml).
 */
public final class ResourceTable {

    private ResourceTable() {
    }

    public static final class Styleable {
        /** ids, icons, texts and backgrounds arrays, then rows and columns. */
        public static final int[] menu_fragment_view = R.styleable.menu_fragment_view;

        /** Whether the page dots are drawn. */
        public static final int[] ViewPagerWithPointStrip = R.styleable.ViewPagerWithPointStrip;

        private Styleable() {
        }
    }
}
