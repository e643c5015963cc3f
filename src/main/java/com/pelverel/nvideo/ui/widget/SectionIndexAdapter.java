/*
 * Maps list positions to sections by the char that setMessage returns for each row.
 * getSectionForPosition returns that char as an int, and getPositionForSection scans from row 0
 * for the first row whose char equals the section, returning -1 when none does.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.List;

public abstract class SectionIndexAdapter extends MapListAdapter implements SectionIndexer {
    public SectionIndexAdapter(Context mcontext, List<?> list) {
        super(mcontext, list);
    }

	protected abstract char setMessage(int position);

	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (setMessage(i) == section) {
				return i;
			}
		}
		return -1;
	}

	public int getSectionForPosition(int position) {
		return setMessage(position);
	}

	public Object[] getSections() {
		return null;
	}
}
