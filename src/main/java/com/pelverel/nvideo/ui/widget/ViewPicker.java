package com.pelverel.nvideo.ui.widget;

import android.view.View;

/**
 * Chooses which child of a parent view shows the focus highlight for the given position.
 */
public interface ViewPicker {
        /**
         * Pick one of its children to show focus.
         * 
         * @param parentView The parent of children should pick. 
         * @param position The position of the parent view.
         * @param currentFocus The child that has focus.
         * @return Return one of parentView's children that should show focus.
         */
        public View pickView(View parentView, int position, View currentFocus);
    }
