/*
 * Base activity for the guide. It builds a ViewPager over GuidePagerAdapter with three matching
 * radio buttons, then lets a subclass wire its views in initViews. A Handler auto-advances the
 * pager every 4000 ms. Each message carries the page it expects, and the chain stops when the user
 * has moved ahead of it. onPageSelected keeps currentPage, focus and the checked button in step
 * with the pager. Every exit goes through finish, which reports RESULT_OK.
 */
package com.pelverel.nvideo.ui.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.RadioButton;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;

/**
 * 应用引导管理Activity
 *
 */
public abstract class GuideManagerActivityAbstract extends FragmentActivity
		implements ViewPager.OnPageChangeListener {

	protected ViewPager viewPager;
	private GuidePagerAdapter pagerAdapter;

	/**
	 * The size must match the three ids in onCreate and the page count of GuidePagerAdapter, since
	 * positions index this array directly.
	 */
	protected RadioButton radioButtons[] = new RadioButton[3];

	protected int currentPage = 0;

	/**
	 * Every way out of the guide reports RESULT_OK to the starting activity.
	 */
	@Override
	public void finish() {
		setResult(Activity.RESULT_OK);
		super.finish();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// A message that is still queued after teardown returns here without touching the
				// nulled pager.
				if (viewPager == null || GuideManagerActivityAbstract.this.handler == null) {
					return;
				}
				int selected = (Integer) msg.obj;
				AppLog.debug(GuideManagerActivityAbstract.class.getSimpleName(), "pageSelected=" + currentPage + ", selected=" + selected);
				// Auto-advance continues only while the user has not moved past the expected page.
				// Case 0 or 1 moves to the next page and falls through into case 2's break. Any
				// value above 2 finishes the guide.
				if (selected >= currentPage) {
					switch (selected) {
					case 0:
					case 1:
						viewPager.setCurrentItem(selected + 1, true);
					case 2:
						break;
					default:
						finish();
						return;
					}
					// Traced from 0, the chain moves to page 1, then to page 2, then holds on 2
					// and posts 3. On a TV terminal, the chain stops when the next value would be
					// 3. Elsewhere, message 3 reaches the default branch four seconds later and
					// finishes.
					if ((++selected) != 3 || !AppConfig.isTvTerminal()) {
						handler.sendMessageDelayed(handler.obtainMessage(1, selected), 4000);
					}
				}
				break;
			}
			}
		}
	};// 创建Handler, 用于延时发送选择页响应消息，实现焦点随页跳转

	protected abstract void initViews();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIds2.getLayoutId("os_guide_manager_activity"));
		NVideoContext.getInstance().onActivityChanged(true);

		pagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(ResourceIds2.getIdId("guide_page_manager"));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		final String[] radioButtonIds = { "guide_page_button_0", "guide_page_button_1", "guide_page_button_2" };
		final int length = radioButtonIds.length;
		for (int i = 0; i < length; ++i) {
			final RadioButton button = (RadioButton) findViewById(ResourceIds2.getIdId(radioButtonIds[i]));
			radioButtons[i] = button;
		}
		initViews();
		// Starts the auto-advance chain only after initViews, so the subclass's views and
		// listeners exist before the first page change.
		handler.sendMessageDelayed(handler.obtainMessage(1, currentPage), 4000);// 延时4秒发送选择页响应消息
	}

	@Override
	protected void onDestroy() {
		// Queued auto-advance messages are dropped before the pager and adapter are nulled below.
		handler.removeMessages(1);// 取消消息
		viewPager.removeAllViews();
		viewPager.setAdapter(null);
		viewPager = null;
		pagerAdapter.releasePages();
		pagerAdapter = null;
		for (int i = 0; i < radioButtons.length; i++) {
			radioButtons[i] = null;
		}
		radioButtons = null;
		NVideoContext.getInstance().onActivityChanged(false);
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Records the shown page for the handler's comparison and moves focus and the check to the
	 * matching radio button.
	 */
	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		radioButtons[position].requestFocus();
		radioButtons[position].setChecked(true);
	}

}
