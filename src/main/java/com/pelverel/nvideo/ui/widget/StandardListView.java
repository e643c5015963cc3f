/*
 * ListView whose selector colour follows focus: list_select while the list is focused and
 * list_item_content otherwise. The colour is swapped only when a row is selected, so focus changes
 * with no selected row leave the selector unchanged.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.pelverel.nvideo.ResourceIds2;

public class StandardListView extends ListView {

    public StandardListView(Context context) {
        super(context);
        initListView(context);
    }

    public StandardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListView(context);
    }

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(getSelectedView() != null) {
                int id = hasFocus ? ResourceIds2.getColorId("list_select") : ResourceIds2
                        .getColorId("list_item_content");
                setSelector(id);
            }
        }
    };

    private void initListView(Context context) {
        setSelector(ResourceIds2.getColorId("list_item_content"));
        setOnFocusChangeListener(focusListener);
    }
}
