package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.pelverel.nvideo.ResourceIds2;

/**
 * Grid whose selector is always os_gridview_selector.
 */
public final class StandardGridView extends GridView {
    public StandardGridView(Context context) {
        super(context);
        initSelector();
    }

    public StandardGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSelector();
    }

    private void initSelector() {
        setSelector(ResourceIds2.getDrawableId("os_gridview_selector"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows D-pad right on the last child so focus cannot leave the grid to the right. It
        // compares against adapter count, not the attached children.
        if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode
                && getSelectedItemPosition() == getCount() - 1) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
