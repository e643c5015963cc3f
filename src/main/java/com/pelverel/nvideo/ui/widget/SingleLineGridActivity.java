/*
 * Base activity for screens with a grid whose adapter a subclass supplies. On each resume it
 * restores selectedPosition, pulled back to the last item if the adapter shrank. For example, a
 * saved 7 with 5 items becomes 4. A value of -1 skips the restore, and gridView must be assigned
 * before onResume runs.
 */
package com.pelverel.nvideo.ui.widget;

import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

public abstract class SingleLineGridActivity extends AbstractStandardActivity implements
        AdapterView.OnItemSelectedListener {

    protected GridView gridView;

    protected int selectedPosition = -1;

    private int[] location = new int[2];

    protected abstract BaseAdapter getAdapter();

    protected void updateSelection() {
        if (getAdapter() != null && -1 != selectedPosition) {
            int count = getAdapter().getCount();
            if (selectedPosition < count) {
                selectedPosition = selectedPosition;
            } else {
                selectedPosition = count - 1;
            }
            gridView.setSelection(selectedPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSelection();
    }
}
