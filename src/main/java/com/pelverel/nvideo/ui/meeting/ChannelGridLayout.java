/*
 * Lays the pictures out row by row in a grid of equal cells.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Context;
import android.graphics.Rect;

/**
 * The n x m layout: all pictures in equal cells, as many columns as the square root of their
 * number rounded up, e.g. 5 pictures in 3 columns and 2 rows.
 */
final class ChannelGridLayout extends MateSelector {

    ChannelGridLayout(Context context, int spacing) {
        super(context, spacing);
    }

    @Override
    protected Rect[] arrange(int count, int width, int height) {
        Rect[] cells = new Rect[count];
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = (count + columns - 1) / columns;
        // Integer division leaves any leftover pixels at the right and bottom. For 5 pictures on
        // 1280 x 720 with spacing 10: 3 columns, (5 + 2) / 3 = 2 rows, cells 1240 / 3 = 413 wide
        // and 690 / 2 = 345 high, so picture 4 lands in column 1, row 1, at left 433, top 365.
        int cellWidth = (width - (columns + 1) * spacing) / columns;
        int cellHeight = (height - (rows + 1) * spacing) / rows;
        for (int i = 0; i < count; i++) {
            int left = spacing + (i % columns) * (cellWidth + spacing);
            int top = spacing + (i / columns) * (cellHeight + spacing);
            cells[i] = new Rect(left, top, left + cellWidth, top + cellHeight);
        }
        return cells;
    }
}
