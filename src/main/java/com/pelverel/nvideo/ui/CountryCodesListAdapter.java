/*
 * Shows a list of country entries, each a map with first_letter, letters, country_name and
 * country_code keys, as pager pages of six rows. setDataList copies and sorts the entries,
 * sortByFirstLetter reorders them to start at a chosen letter, and setupPageView fills a page's
 * rows from the slice of the list for that page index. Pages made by instantiateItem are kept by
 * index until destroyItem, so notifyDataSetChanged can refill them in place.
 */
package com.pelverel.nvideo.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CountryCodesListAdapter extends ListPagerAdapter {

	private ArrayList<String> mAllFirstLetter = new ArrayList<String>();
	private ArrayList<HashMap<String, String>> mAllCountryCode = new ArrayList<HashMap<String, String>>();
	private String mFirstLetter;

	private SparseArray<View> mAllViews = new SparseArray<View>();

	/**
	 * Orders by the char value of the first character of first_letter, and breaks ties by
	 * comparing the letters strings.
	 */
	Comparator<HashMap<String, String>> sortDefault = new Comparator<HashMap<String, String>>() {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			int v1 = (int) lhs.get("first_letter").charAt(0);
			int v2 = (int) rhs.get("first_letter").charAt(0);
			if (v1 < v2) {
				return -1;
			} else if (v1 > v2) {
				return 1;
			} else {
				return lhs.get("letters").compareTo(rhs.get("letters"));
			}
		}
	};

	/**
	 * Rotates the order of mAllFirstLetter so mFirstLetter comes first: with letters A,B,C,D and C
	 * chosen, begin is 2, A and B shift to 4 and 5, giving C,D,A,B; entries that share a letter
	 * fall back to sortDefault.
	 */
	private Comparator<HashMap<String, String>> sortByLetter = new Comparator<HashMap<String, String>>() {

		@Override
		public int compare(HashMap<String, String> lhs,
				HashMap<String, String> rhs) {
			String v1 = lhs.get("first_letter");
			String v2 = rhs.get("first_letter");

			int cnt = mAllFirstLetter.size();
			int begin = mAllFirstLetter.indexOf(mFirstLetter);
			int p1 = mAllFirstLetter.indexOf(v1);
			int p2 = mAllFirstLetter.indexOf(v2);

			if (p1 < begin) {
				p1 += cnt;
			}

			if (p2 < begin) {
				p2 += cnt;
			}

			return p1 == p2 ? sortDefault.compare(lhs, rhs) : p1 - p2;
		}
	};

	public CountryCodesListAdapter(Callback aCallback) {
		super(aCallback);
	}

	public void setDataList(List<String> allFirstLetter,
			List<HashMap<String, String>> allCountryCode) {
		mAllFirstLetter.clear();
		mAllCountryCode.clear();
		if (allFirstLetter != null) {
			mAllFirstLetter.addAll(allFirstLetter);
		}

		if (allCountryCode != null) {
			mAllCountryCode.addAll(allCountryCode);
		}
		if (!mAllCountryCode.isEmpty()) {
			Collections.sort(mAllCountryCode, sortDefault);
		}
	}

	/**
	 * Only re-sorts the data; pages already on screen keep their old rows until
	 * notifyDataSetChanged refills them.
	 */
	public void sortByFirstLetter(String aFirstLetter) {
		this.mFirstLetter = aFirstLetter;
		Collections.sort(mAllCountryCode, sortByLetter);
	}

	private static final int RELATIVE_PRE_PAGE = 6; // 每页显示的联系人数目

	@Override
	public int getCount() {
		int cnt = mAllCountryCode == null ? 0 : mAllCountryCode.size();
		// Ceiling of entries divided by six, never below one: 13 entries give 2 full pages plus 1
		// for the remainder, so 3; an empty list still yields one page with every row hidden.
		int result = cnt / RELATIVE_PRE_PAGE;
		int mod = cnt % RELATIVE_PRE_PAGE;
		if (mod > 0) {
			result++;
		}
		if (result == 0) {
			result = 1;
		}

		return result;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Context context = container.getContext();
		View view = View.inflate(context, R.layout.relative_book_list, null);
		setupPageView(view, position);
		view.setTag(Integer.valueOf(position));
		container.addView(view);

		// Tracked by page index so notifyDataSetChanged can refresh live pages; destroyItem drops
		// the entry again.
		mAllViews.put(position, view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		mAllViews.remove(position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		int cnt = mAllViews.size();
		for (int index = 0; index < cnt; index++) {
			int key = mAllViews.keyAt(index);
			View view = mAllViews.get(key);
			setupPageView(view, key);
		}

	}

	/**
	 * Row ids of one page layout in display order; setupPageView indexes it from 0 to
	 * RELATIVE_PRE_PAGE - 1, so its length must match that constant.
	 */
	static final int[] RELATIVE_VIEW_IDS = new int[] { R.id.relative_1,
			R.id.relative_2, R.id.relative_3, R.id.relative_4, R.id.relative_5,
			R.id.relative_6, };

	private void setupPageView(View aView, int pageIndex) {
		int cnt = mAllCountryCode.size();
		int beginIndex = pageIndex * RELATIVE_PRE_PAGE;
		int endIndex = Math.min(beginIndex + RELATIVE_PRE_PAGE, cnt);
		for (int index = 0; index < RELATIVE_PRE_PAGE; index++) {
			View view = aView.findViewById(RELATIVE_VIEW_IDS[index]);
			// Clears markers left from an earlier fill, since notifyDataSetChanged refills the
			// same row views.
			view.setTag(R.id.is_first, null);
			view.setTag(R.id.is_last, null);
			int cIndex = beginIndex + index;
			if (cIndex < endIndex) {
				view.setVisibility(View.VISIBLE);
				HashMap<String, String> countrycode = mAllCountryCode
						.get(cIndex);
				setupCountryCodeView(view, countrycode);
				setupListener(view);
				view.setTag(countrycode);

				// The markers refer to positions in the whole list, so only the first row of page
				// 0 and the row holding the final entry get them.
				if (cIndex == 0) {
					view.setTag(R.id.is_first, Boolean.valueOf(true));
				}
				if (cIndex == (cnt - 1)) {
					view.setTag(R.id.is_last, Boolean.valueOf(true));
				}
			} else {
				// Rows past the end, such as five of six on page 2 with 13 entries, stay invisible
				// but keep their space, and lose their entry tag.
				view.setVisibility(View.INVISIBLE);
				view.setTag(null);
			}
		}

	}

	

	private void setupCountryCodeView(View aView,
			HashMap<String, String> countrycodeInfo) {
		TextView text = (TextView) aView.findViewById(R.id.name);
		text.setText(String.valueOf(countrycodeInfo.get("country_name")));

		text = (TextView) aView.findViewById(R.id.phone_number);
		text.setText(String.valueOf(countrycodeInfo.get("country_code")));
	}
	
	
}
