package com.pelverel.nvideo.ui.widget;

import android.view.View;

/**
 * The events of an item view that a pager adapter hands on to its screen.
 */
public final class ItemEventView {

    private ItemEventView() {
    }

    /** Click, long click, focus and key events of one item view. */
    public interface ItemEventListener extends View.OnClickListener, View.OnLongClickListener,
            View.OnFocusChangeListener, View.OnKeyListener {
    }
}
