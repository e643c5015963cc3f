/*
 * Holds the context, inflater and row data that every list adapter needs, leaving only getView to
 * subclasses.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类
 * <p>Subclasses bind rows in getView; the data list is shared with the caller, not copied, and a
 * null list counts as empty.
 */
public abstract class AbstractBaseAdapter extends BaseAdapter {

    protected Context mContext;

    protected LayoutInflater mInflater;

    protected List<?> mDataList;

    public AbstractBaseAdapter(Context context, List<?> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataList = list;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this assumes the list is not null.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when rows are inserted or removed.
        return position;
    }
}
