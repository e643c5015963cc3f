package com.pelverel.nvideo.ui.widget;

import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;

/**
 * A PagerAdapter base that registers itself as click, long-click, focus and key listener on views
 * passed to setupListener and forwards each event to the Callback given at construction.
 * Subclasses must call setupListener on each page view they create, or that view's events never
 * reach the callback.
 */
public abstract class ListPagerAdapter extends PagerAdapter implements
		View.OnClickListener, View.OnLongClickListener,
		View.OnFocusChangeListener, View.OnKeyListener {
	private Callback mCallback;

	protected ListPagerAdapter(final Callback callback) {
		mCallback = callback;
	}

	protected void setupListener(final View v) {
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		v.setOnFocusChangeListener(this);
		v.setOnKeyListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (null!=mCallback ){
			mCallback.onItemClick(v);
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		if (null!=mCallback ){
			mCallback.onItemFocusChange(v,hasFocus);
		}
	}

	@Override
	public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// With no callback the key event is reported as not consumed, so the view's default key
		// handling still runs.
		return null!=mCallback?mCallback.onItemKey(v,keyCode,event):false;
	}

	@Override
	public boolean onLongClick(final View v) {
		// Returning false without a callback leaves the long press unconsumed.
		return null!=mCallback?mCallback.onItemLongClick(v):false;
	}

	public interface Callback {
		void onItemClick(View v);

		boolean onItemLongClick(View v);

		void onItemFocusChange(View v, boolean hasFocus);

		boolean onItemKey(View v, int keyCode, KeyEvent event);
	}
}
