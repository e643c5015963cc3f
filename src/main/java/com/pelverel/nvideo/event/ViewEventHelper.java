package com.pelverel.nvideo.event;

import android.view.View;

/**
 * Focus events of the menu views, handed to a Listener.
 */
public final class ViewEventHelper {

    public interface Listener {
        void onFocusChange(View view, boolean isFocused);
    }

    private ViewEventHelper() {
    }
}
