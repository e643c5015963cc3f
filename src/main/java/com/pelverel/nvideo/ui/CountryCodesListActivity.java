/*
 * Shows the country list as one GridView page per entry of sectionLetters inside a ViewPager, with
 * a row of letter TextViews above it acting as tabs. Letter views and pages are built from the
 * same array in the same order, so letter child i always belongs to page i. Every selection
 * change, whether from paging or from moving inside a grid, goes through handler message 1, which
 * marks the grid item and then syncs the letter row. Clicking a country returns its map to the
 * caller as the activity result and closes the screen.
 */
package com.pelverel.nvideo.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ViewPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CountryCodesListActivity extends CountryCodeListActivityAbstract {

	private ViewPager pager;

	/**
	 * Index of the page shown. It is written by both the pager listener and the D-pad handler, and
	 * the handler reads it to pick the grid.
	 */
	private int currentPage = 0;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentPage = position;
			handler.removeMessages(1);
			// A new page always starts with its first item selected. Older pending selections are
			// dropped so only the latest one is applied.
			handler.sendMessage(handler.obtainMessage(1, 0));
		}
	};

	/**
	 * When true, updateLetterFocus pulls focus back onto the current letter. Any key press on a
	 * letter clears it, and only left or right sets it again, so down lets focus leave the letter
	 * row.
	 */
	private boolean userNavigating = true;

	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				userNavigating = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						userNavigating = false;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// Only the current letter is focusable, so paging is done here by hand.
						// The page is clamped to the last one: with 5 letters, right on page 4
						// stays on 4.
						userNavigating = true;
						currentPage++;
						if (currentPage == sectionLetters.length) {
							currentPage = sectionLetters.length- 1;
						}
						pager.setCurrentItem(currentPage, true);
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						userNavigating = true;
						currentPage--;
						if (currentPage < 0) {
							currentPage = 0;
						}
						pager.setCurrentItem(currentPage, true);
						return true;
				}
			}
			return false;
		}
	};

	private LinearLayout letterContainer;

	/**
	 * Message 1 carries the grid position to select in obj. The grid is looked up by currentPage,
	 * so it must be sent after currentPage is updated.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			GridView grid;
			switch (msg.what) {
				case 1:
					ViewPagerAdapter adpt = (ViewPagerAdapter) pager.getAdapter();
					List<View> grids = adpt.getViews();
					grid = (GridView) grids.get(currentPage);
					selectGridItem(grid, (Integer) msg.obj);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns a fresh list each call, so every page keeps its own list that its click listener can
	 * index. A null letter keeps all visible countries. For letters A and B, with visible items
	 * A1, B1 and A2, letter A gives [A1, A2].
	 */
	private List<HashMap<String, String>> filterByLetter(String letter) {
		countries = new ArrayList<>();
		countries.clear();
		countries.addAll(visibleCountries);
		if (letter != null) {
			for (HashMap<String , String> gridItem : visibleCountries) {
				if (!gridItem.get("first_letter").equals(letter)) {
					countries.remove(gridItem);
				}
			}
		}
		return countries;
	}

	private void updateLetterFocus(int index) {
		int childCount = letterContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = letterContainer.getChildAt(i);
			view.setFocusable(i == index);
			view.setSelected(i == index);
			if (userNavigating && i == index) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}
	}

	/**
	 * Only children on screen exist, so child i stands for position getFirstVisiblePosition() + i.
	 * With first visible 6 and index 8, child 2 is marked.
	 */
	private void selectGridItem(GridView grid, int index) {
		grid.setSelection(index);
		int childCount = grid.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = grid.getChildAt(i);
			view.setSelected(false);
			if (grid.getFirstVisiblePosition() + i == index) {
				view.setSelected(true);
			}
		}
		updateLetterFocus(currentPage);
	}

	private void loadCountries() {
		List<View> grids = new ArrayList<>();
		String[] letters = sectionLetters;
		for (String letter : letters) {
			final GridView grid = (GridView) getLayoutInflater().inflate(R.layout.os_country_code_grid_view, null);
			final List<HashMap<String, String>> gridDate = filterByLetter(letter);
			grid.setAdapter(new CountryListAdapter(this, gridDate));
			grid.setTag(letter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					Intent data = new Intent();
					data.putExtra("list_of_country_code", (Serializable) gridDate.get(position));
					setResult(RESULT_OK, data);
					finish();
				}
			});

			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					handler.removeMessages(1);
					handler.sendMessage(handler.obtainMessage(1, i));
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			grids.add(grid);
		}
		ViewPagerAdapter adpt = new ViewPagerAdapter(grids);
		pager.setAdapter(adpt);
		pager.setOnPageChangeListener(pageChangeListener);
		handler.removeMessages(1);
		handler.removeMessages(1);
		handler.sendMessage(handler.obtainMessage(1, 0));
	}

	private void addLetterViews() {
		int index = 0;
		for (String letter : sectionLetters) {
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.relative_book_first_letter_text, null);
			textView.setOnKeyListener(keyListener);
			textView.setVisibility(View.VISIBLE);
			textView.setText(letter);
			textView.setTag(index);
			letterContainer.addView(textView);
			index++;
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		letterContainer = (LinearLayout) findViewById(R.id.first_letter_container);
		pager = (ViewPager) findViewById(R.id.view_pager);
		addLetterViews();
		loadCountries();
	}
}
