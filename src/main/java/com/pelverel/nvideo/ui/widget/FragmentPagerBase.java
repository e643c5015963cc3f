/*
 * instantiateItem and destroyItem gather their attach, add and detach steps in one shared
 * transaction, which finishUpdate commits and runs, so each pager update becomes one fragment
 * transaction. primaryItem tracks the page on screen: only that page has its menu and user-visible
 * hint turned on. Every other page is switched off when it is created or replaced.
 * isViewFromObject matches a page to its fragment's view, which exists only after finishUpdate has
 * run the transaction.
 */
package com.pelverel.nvideo.ui.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of (framework) fragments. A page's fragment is added once, under a tag made of the pager
 * id and the position; when the page leaves the pager it is only detached, and attached again
 * when the page comes back, so subclasses build each fragment once in getItem.
 */
public abstract class FragmentPagerBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;

    public FragmentPagerBase(FragmentManager fm) {
        fragmentManager = fm;
    }

    /** Builds the fragment of a page. */
    public abstract Fragment getItem(int position);

    /**
     * The container must have an id. For container id 5 and position 2 the tag is "pager:5:2",
     * which findFragmentByTag uses to find the detached fragment again.
     */
    private static String makeTag(int viewId, int position) {
        return "pager:" + viewId + ":" + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A transaction is opened by the first add, attach or detach of an update and reused until
        // finishUpdate.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        String tag = makeTag(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            // executePendingTransactions runs the commit at once, so the fragments' views exist
            // before the pager calls isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
