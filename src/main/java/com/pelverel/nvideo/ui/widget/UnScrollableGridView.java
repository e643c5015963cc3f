/*
 * GridView measured with an AT_MOST height of Integer.MAX_VALUE >> 2, so it takes the height of
 * all its rows instead of scrolling within a parent.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UnScrollableGridView extends GridView {

    public UnScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void onMeasure(int measureSpecWidth, int measureSpecHeight) {
        int spec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(measureSpecWidth, spec);
    }
}
