/*
 * Feeds a pager with one fragment per group of RecordInfo records, where each group is an array
 * whose first element decides its order. setItems replaces the groups and sorts them by rank and
 * then by collated name. getItem builds a new fragment bound to a pair chosen from its group.
 * instantiateItem and destroyItem keep a map from position to live fragment. notifyDataSetChanged
 * uses that map to rebind live pages in place, and getItemPosition returns POSITION_NONE for every
 * page.
 */
package com.pelverel.nvideo.ui.relative;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.ViewGroup;

import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.ui.widget.FragmentPagerBase;
import com.pelverel.nvideo.util.AppLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人名册的展示填充类
 */

public class RelativeBookPagerAdapter extends FragmentPagerBase {

    /**
     * Orders groups by the rank of their first record, lowest first, then by that record's name
     * under the default-locale Collator. For example, ranks 1 and 2 give -1 without reading names,
     * while equal ranks fall through to the name comparison. Every group needs at least one
     * element, or r1[0] throws.
     */
    static Comparator<RecordInfo[]> relativeComparator = new Comparator<RecordInfo[]>() {

        private Collator collator = Collator.getInstance();

        public int compareRelatives(RecordInfo[] r1, RecordInfo[] r2) {
            int t1 = r1[0].getRank();
            int t2 = r2[0].getRank();
            if (t1 < t2)
                return -1;

            if (t1 > t2)
                return 1;

            String n1 = r1[0].getRelativeName();
            // A missing name is compared as an empty string, so the collator always gets two
            // strings.
            if (n1 == null)
                n1 = "";

            String n2 = r2[0].getRelativeName();
            if (n2 == null)
                n2 = "";

            return collator.compare(n1, n2);
        }

        @Override
        public int compare(RecordInfo[] lhs, RecordInfo[] rhs) {
            return compareRelatives(lhs, rhs);
        }
    };

    /**
     * Sorted groups, where the list index is the page position that getItem and bindTerminals use.
     */
    private ArrayList<RecordInfo[]> items = new ArrayList<RecordInfo[]>();
    /**
     * Holds only pages the pager has currently instantiated: added in instantiateItem, removed in
     * destroyItem and pruned in notifyDataSetChanged.
     */
    private HashMap<Integer, RelativeBookItemFragment> fragments = new HashMap<Integer, RelativeBookItemFragment>();
    /**
     * Copied into each new fragment's arguments and pushed to live fragments by setCurrentPage.
     */
    private int currentPage;

    public RelativeBookPagerAdapter(FragmentManager fm, int currentPage) {
        super(fm);
        this.currentPage = currentPage;
    }

    /**
     * Picks the pair for one page: a hidden record or relative type 0 becomes m, and types 1 and 2
     * become f. Other types are logged and skipped. Later matches overwrite earlier ones, so the
     * last candidate in array order wins, and either side may stay null.
     */
    private void bindTerminals(RelativeBookItemFragment fragment, int position) {
        RecordInfo m = null;
        RecordInfo f = null;
        RecordInfo terminalArray[] = items.get(position);
        for(RecordInfo terminal : terminalArray) {
            if (terminal.isHidden()) {
                // a hidden terminal is taken as the first of the pair
                m = terminal;
                continue;
            }

            switch(terminal.getRelativeType()) {
                case 0:
                    m = terminal;
                    break;
                case 1:
                    f = terminal;
                    break;
                case 2:
                    f = terminal;
                    break;
                default:
                    AppLog.error("RelativeBookAdapter2", "unknow terminal type:" + terminal.getRelativeType());
                    break;
            }
        }
        // The pair is passed even when one or both sides were never found.
        fragment.setRelativePair(m, f);
    }

    @Override
    public Fragment getItem(int position) {
        RelativeBookItemFragment fragment = new RelativeBookItemFragment();
        // The pair is bound before the arguments are set, and both happen before the fragment is
        // returned to the pager.
        bindTerminals(fragment, position);

        Bundle args = new Bundle();
        args.putInt("index", position);
        args.putInt("current_page", currentPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Copies into the adapter's own list so the caller's list is never reordered, and a null
     * argument leaves the adapter empty. It does not notify the pager, so notifyDataSetChanged
     * must be called afterwards.
     */
    public void setItems(List<RecordInfo[]> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        if (!this.items.isEmpty())
            Collections.sort(this.items, relativeComparator);
    }

    /**
     * Reads from the live fragment, so it returns null for a position that exists in items but is
     * not currently instantiated.
     */
    public RecordInfo[] getTerminals(int position) {
        RelativeBookItemFragment fragment = fragments.get(position);
        return fragment != null ? fragment.getRelativePair() : null;
    }

    public void setCurrentPage(int pageIndex) {
        currentPage = pageIndex;
        for (RelativeBookItemFragment fragment : fragments.values()) {
            fragment.setCurrentPage(pageIndex);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast holds for fragments created by getItem, which always returns a
        // RelativeBookItemFragment.
        RelativeBookItemFragment fragment = (RelativeBookItemFragment)super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Out-of-range positions are collected first and removed after the loop, because removing
        // keys from fragments while iterating its keySet would throw
        // ConcurrentModificationException.
        ArrayList<Integer> destroyPositions = new ArrayList<Integer>();
        for (int i : fragments.keySet()) {
            // Example: the list shrinks from 5 groups to 3 with live pages at 2, 3 and 4. Page 2
            // is rebound and redrawn, and 3 and 4 are dropped from the map.
            if (i < getCount()) {
                RelativeBookItemFragment fragment = fragments.get(i);
                bindTerminals(fragment, i);
                fragment.bindPage(fragment.getView());
            }
            else {
                destroyPositions.add(i);
            }
        }
        for (int i : destroyPositions) {
            fragments.remove(i);
        }
    }
}
