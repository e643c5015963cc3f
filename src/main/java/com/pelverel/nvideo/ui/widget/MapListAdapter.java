/*
 * Adapter base that exposes AbstractBaseAdapter's context, inflater and data under further field
 * names; items and list hold the same list reference passed to the constructor.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.List;

/**
 * The list adapter base under the names its subclasses use: the data list as items (or list),
 * the context and the inflater.
 */
public abstract class MapListAdapter extends AbstractBaseAdapter {

    protected final Context context;

    protected final LayoutInflater inflater;

    protected final List<?> items;

    protected final List<?> list;

    public MapListAdapter(Context context, List<?> items) {
        super(context, items);
        // Copies the values the superclass holds in mContext and mInflater once its constructor
        // has run.
        this.context = mContext;
        this.inflater = mInflater;
        this.items = items;
        this.list = items;
    }
}
