/*
 * Shows any list of items as rows whose text is the item's String.valueOf, with at most one row
 * checked, chosen by its position.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * A single-choice list: each row is the given layout, whose CheckedTextView (android.R.id.text1)
 * shows the item with the check mark drawable, checked on the one checked item.
 */
public class CheckableListAdapter<T> extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<T> items;
	private final int checkMarkResId;
	private final int layoutResId;
	/**
	 * -1 checks no row; any position outside the list also checks none.
	 */
	private int checkedItem = -1;

	public CheckableListAdapter(Context context, List<T> items, int checkMarkResId, int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.checkMarkResId = checkMarkResId;
		this.layoutResId = layoutResId;
	}

	public void setCheckedItem(int position) {
		checkedItem = position;
		// Notifying redraws the visible rows, so the old check is cleared and the new one is
		// shown.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: inflater.inflate(layoutResId, parent, false);
		CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
		text.setText(String.valueOf(getItem(position)));
		// With 0, the layout's own check mark drawable is kept.
		if (checkMarkResId != 0) {
			text.setCheckMarkDrawable(checkMarkResId);
		}
		// Set on every bind because rows are recycled and may still carry another position's
		// check.
		text.setChecked(position == checkedItem);
		return view;
	}
}
