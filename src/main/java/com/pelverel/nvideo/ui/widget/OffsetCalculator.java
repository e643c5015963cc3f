package com.pelverel.nvideo.ui.widget;

import android.graphics.Rect;
import android.view.View;

/**
 * This positions a preview relative to the selected item and writes the computed offset into
 * outRect.
 */
public interface OffsetCalculator {

        /**
         * Calculate the offset of the preview with the current selected item.
         * @param selectedView The current selected view.
         * @param position The position in the adapter of selectedView.
         * @param outRect The calculated offset.
         */
        public int calculateOffset(View selectedView, int position, Rect outRect);
    }
