/*
 * Fills the whole area with the main channel.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Context;
import android.graphics.Rect;

/**
 * The 1 + 0 layout: the main channel alone on the whole screen.
 */
final class ChannelSingleLayout extends MateSelector {

    ChannelSingleLayout(Context context, int spacing) {
        super(context, spacing);
    }

    @Override
    protected Rect[] arrange(int count, int width, int height) {
        // Every other entry stays null, so MateSelector hides all the secondary channel views.
        Rect[] cells = new Rect[count];
        cells[0] = new Rect(0, 0, width, height);
        return cells;
    }
}
