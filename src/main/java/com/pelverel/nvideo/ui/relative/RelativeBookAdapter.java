/*
 * Shows a list of relatives across pager pages, with six slots per page, one for each id in
 * RELATIVE_VIEW_IDS. setDataList copies the letter list and the relatives, then sorts the
 * relatives by order and then by qid. sortByFirstLetter re-sorts them so that the chosen letter's
 * group comes first and earlier letters wrap to the end. Pages are inflated on demand and tracked
 * by position in mAllViews while attached, and notifyDataSetChanged refills those live pages in
 * place. Sorting never triggers a redraw itself, so callers must notify after changing data or
 * order.
 */
package com.pelverel.nvideo.ui.relative;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RelativeBookAdapter extends ListPagerAdapter {

    static final int[] RELATIVE_VIEW_IDS = { R.id.relative_1, R.id.relative_2,
        R.id.relative_3, R.id.relative_4, R.id.relative_5, R.id.relative_6 };

    /**
     * Page size is the number of slot ids. The page layout must contain every id, because
     * setupPageView uses each findViewById result without a null check.
     */
    private static final int RELATIVE_PRE_PAGE = RELATIVE_VIEW_IDS.length;

    /**
     * Letters in display order. sortByLetter uses a letter's position in this list as its sort
     * key, and a letter that is not in the list gets -1 from indexOf.
     */
    private ArrayList<String> mAllFirstLetter = new ArrayList<String>();

    private ArrayList<RelativeInfo> mAllRelativeInfo = new ArrayList<RelativeInfo>();
    
    /**
     * Holds only attached pages: instantiateItem adds them and destroyItem removes them, so a
     * refresh touches only live views.
     */
    private SparseArray<View> mAllViews = new SparseArray<View>();
    
    /**
     * Set by sortByFirstLetter; relatives whose letter matches it sort to the front.
     */
    private String mFirstLetter;
    
    RelativeBookAdapter(ListPagerAdapter.Callback callback) {
        super(callback);
    }

    /**
     * Elements are copied into the adapter's own lists, so later changes to the caller's lists are
     * not seen. A null argument just leaves that list empty.
     */
    public void setDataList(List<String> allFirstLetter, List<RelativeInfo> allRelatives) {
        mAllFirstLetter.clear();
        mAllRelativeInfo.clear();
        
        if(allFirstLetter != null) {
            mAllFirstLetter.addAll(allFirstLetter);
        }
        
        if(allRelatives != null) {
            mAllRelativeInfo.addAll(allRelatives);
        }
        
        if(!mAllRelativeInfo.isEmpty()) {
            Collections.sort(mAllRelativeInfo,sortDefault);
        }
        
    }
    
    /**
     * Needs mAllFirstLetter to be filled already. The pages show the new order only after
     * notifyDataSetChanged.
     */
    public void sortByFirstLetter(String firstLetter) {
        mFirstLetter = firstLetter;
        Collections.sort(mAllRelativeInfo,sortByLetter);
    }
    

    @Override
    public int getCount() {
        // Rounds up to whole pages. For example, 13 relatives give 13/6 = 2 with remainder 1, so 3
        // pages. Zero relatives still give one page, with every slot invisible.
        int count = mAllRelativeInfo == null ? 0 : mAllRelativeInfo.size();
        int pageCount = count / RELATIVE_PRE_PAGE;
        if (count % RELATIVE_PRE_PAGE > 0) {
            pageCount += 1;
        }
        // At least has a page.
        if (pageCount == 0) {
            pageCount = 1;
        }

        return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View pageView = View.inflate(container.getContext(),
                R.layout.relative_book_list, null);
        setupPageView(pageView, position);
        pageView.setTag(Integer.valueOf(position));

        container.addView(pageView);
        
        // Recorded so that notifyDataSetChanged can rebind this page later without inflating it
        // again.
        mAllViews.put(position, pageView);
        
        return pageView;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mAllViews.remove(position);
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        
        // Update every page view when data set has changed.
        for (int i = 0, count = mAllViews.size(); i < count; i++) {
            int position = mAllViews.keyAt(i);
            View view = mAllViews.get(position);
            setupPageView(view, position);
        }
    }
    
    private void setupPageView(View pageView, int position) {
        int relativesCount = mAllRelativeInfo.size();
        // Example with 13 relatives at position 2: start is 12 and end is min(18, 13) = 13, so
        // only slot 0 is filled and slots 1 to 5 are hidden.
        int startIndex = position * RELATIVE_PRE_PAGE;
        int endIndex = Math.min(startIndex + RELATIVE_PRE_PAGE, relativesCount);
        for (int i = 0; i < RELATIVE_PRE_PAGE; i++) {
            View relativeView = pageView.findViewById(RELATIVE_VIEW_IDS[i]);
            // Views are rebound on refresh, so markers from an earlier binding must be cleared
            // before they are set again.
            relativeView.setTag(R.id.is_first, null);
            relativeView.setTag(R.id.is_last, null);
            int currIndex = startIndex + i;
            if (currIndex < endIndex) {
                relativeView.setVisibility(View.VISIBLE);
                RelativeInfo relativeInfo = mAllRelativeInfo.get(currIndex);
                setupRelativeView(relativeView, relativeInfo);
                setupListener(relativeView);
                relativeView.setTag(relativeInfo);
                // is_first and is_last mark the first and last relative in the whole list, not in
                // this page.
                if (currIndex == 0) {
                    relativeView.setTag(R.id.is_first, true);
                }
                if (currIndex == relativesCount - 1) {
                    relativeView.setTag(R.id.is_last, true);
                }
            } else {
                // INVISIBLE keeps the slot's space so the page layout does not shift. The null tag
                // tells listeners that the slot holds no relative.
                relativeView.setVisibility(View.INVISIBLE);
                relativeView.setTag(null);
            }
        }
    }

    private void setupRelativeView(View view, RelativeInfo info) {
        ImageView photoView = (ImageView) view.findViewById(R.id.photo);
        String relativeQid = info.getRelativeQid();
        int flags = info.getFlags();
        // A special avatar chosen from the qid and flags takes precedence. Otherwise the photo is
        // loaded from an address built from the relative id and its head timestamp.
        if (!AvatarManager.setSpecialAvatar(photoView, relativeQid, flags)) {
            Long headMT = info.getHeadMT();
			AvatarManager.getInstance().showImageAsynOrNot(photoView,ConfigOfApplication.getDownLoadAddress(info.getRelativeId(),headMT), relativeQid,headMT,false,true);
        }
        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(info.getRelativeName());
        TextView numberView = (TextView) view.findViewById(R.id.phone_number);
        numberView.setText(ToolKit.getPhoneNumber(relativeQid, Integer.valueOf(flags)));
    }

    /**
     * Sorts ascending by order, and equal orders fall back to comparing qids as strings.
     */
    Comparator<RelativeInfo> sortDefault = new Comparator<RelativeInfo>() {
        @Override
        public int compare(RelativeInfo lhs, RelativeInfo rhs) {
            int lorder = lhs.getOrder();
            int rorder = rhs.getOrder();
            if (lorder < rorder)
                return -1;
            else if (lorder > rorder)
                return 1;
            else
                return lhs.getRelativeQid().compareTo(rhs.getRelativeQid());
        }
    };
    
    private Comparator<RelativeInfo> sortByLetter = new Comparator<RelativeInfo>() {
        
        @Override
        public int compare(RelativeInfo lhs, RelativeInfo rhs) {
            String lFirstLetter = lhs.getfLetterString();
            String rFirstLetter = rhs.getfLetterString();
            
            int totalLetter = mAllFirstLetter.size();
            // Example with letters [A, B, C, D] and C chosen: topIndex is 2, A becomes 0+4 = 4 and
            // B becomes 1+4 = 5, so the order is C, D, A, B. An unknown letter (-1) becomes 3 and
            // ties with D. If the chosen letter is unknown, topIndex is -1, nothing shifts, and
            // unknown letters come first.
            int topIndex = mAllFirstLetter.indexOf(mFirstLetter);
            int lindex = mAllFirstLetter.indexOf(lFirstLetter);
            int rindex = mAllFirstLetter.indexOf(rFirstLetter);
            if(lindex < topIndex) {
                lindex += totalLetter;
            }
            if(rindex < topIndex) {
                rindex += totalLetter;
            }
            
            // Relatives in the same letter group keep the default order.
            return (lindex == rindex)? sortDefault.compare(lhs, rhs) :(lindex - rindex);
        }
    };
}
