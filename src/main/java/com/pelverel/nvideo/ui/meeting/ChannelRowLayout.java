/*
 * Gives the main channel one large cell and the other channels a bottom row of small cells.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Context;
import android.graphics.Rect;

/**
 * The 1 + 7 layout: the main channel over the top three quarters, up to seven secondary channels
 * in a row along the bottom quarter; further ones are hidden.
 */
final class ChannelRowLayout extends MateSelector {

    private static final int ROW_CELLS = 7;

    ChannelRowLayout(Context context, int spacing) {
        super(context, spacing);
    }

    @Override
    protected Rect[] arrange(int count, int width, int height) {
        Rect[] cells = new Rect[count];
        int rowHeight = height / 4;
        // The main cell has no spacing around it.
        cells[0] = new Rect(0, 0, width, height - rowHeight);
        int cellWidth = (width - (ROW_CELLS + 1) * spacing) / ROW_CELLS;
        // Entries after the seventh secondary channel stay null, so MateSelector hides them. On
        // 1280 x 720 with spacing 10: rowHeight is 180, the main cell spans 0..540, and each small
        // cell is 171 wide, from top 550 to bottom 710.
        for (int i = 1; i < count && i <= ROW_CELLS; i++) {
            int left = spacing + (i - 1) * (cellWidth + spacing);
            cells[i] = new Rect(left, height - rowHeight + spacing, left + cellWidth, height - spacing);
        }
        return cells;
    }
}
