/*
 * Base pager adapter that forwards click, long-click, focus and key events from its page views to
 * one Listener. Subclasses call attachListeners on each view they create; the adapter itself is
 * the listener on those views and passes each event through unchanged.
 */
package com.pelverel.nvideo.ui.widget;

import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.View;

/**
 * 为适配器提供派发监听器事件的功能
 */
public abstract class PageListenerAdapter extends PagerAdapter implements
		View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener,
		View.OnKeyListener {

	/**
	 * 视图监听器
	 */
	public interface Listener {
		/**
		 * 单击了事件
		 * @param view 视图
		 */
		public void onViewClick(View view);

		/**
		 * 长按视图事件
		 * @param view 视图
		 */
		public boolean onViewLongClick(View view);

		/**
		 * 视图获得或失去焦点事件
		 * @param view 视图
		 * @param hasFocus - true表示视图获得了焦点, false表示失去了焦点
		 */
		public void onViewFocusChange(View view, boolean hasFocus);

		/**
		 * 视图上按下了键事件.
		 * 
		 * @param view 视图
		 * @param keyCode key code.
		 * @param event 按键事件结构.
		 *
		 * @return 如果事件被处理则返回true
		 */
		public boolean onViewKey(View view, int keyCode, KeyEvent event);

	}

	/** 监听器 */
	private Listener listener;

	/**
	 * @param listener
	 * 	监听器
	 */
	protected PageListenerAdapter(final Listener listener) {
		// May be null; events are then dropped.
		this.listener = listener;
	}

	/**
	 * 为视图绑定监听器接口
	 * @param view 视图
	 */
	protected void attachListeners(final View view) {
		// Replaces any listeners the view already had.
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		view.setOnFocusChangeListener(this);
		view.setOnKeyListener(this);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			listener.onViewClick(view);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Without a listener the event is reported as not handled, so default handling runs.
		return listener != null && listener.onViewLongClick(view);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (listener != null) {
			listener.onViewFocusChange(view, hasFocus);
		}

	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// As with long clicks, a missing listener returns false and leaves the key to the view's
		// default handling.
		return listener != null && listener.onViewKey(view, keyCode, event);
	}

}
