/*
 * Adapts a list of items for an AdapterView, inflating one layout per row and writing each item
 * into its TextView with id textView. Row views are recycled, with that TextView cached as a
 * ViewHolder in the view's tag. The adapter also serves as the view's item click listener,
 * remembering the clicked position and refreshing the list when it changes.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个简化的基于AdapterView的适配器, 可以使用String和Object
 *
 * @param <T> 列表项的类型
 */
public class LayoutAdapter<T> extends BaseAdapter
	implements AdapterView.OnItemClickListener {

    /** view holder */
    public static class ViewHolder {

		/**
		 * Label looked up once per inflated row instead of on every bind.
		 */
		public TextView label;
	}
    /** 数据 */
    private List<T> items = new ArrayList<T>();
    /** 加载器 */
    private LayoutInflater inflater;
    /** 选定的item */
    private int selectedPosition = 0;
    /** 列表项的布局 ID */
    private int layoutResId = 0;

    public LayoutAdapter(
    		Context context, List<T> items, int layoutResId) {
        initInflater(context, layoutResId);
        // A null list leaves the empty list; a given list is kept by reference, so later changes
        // to it show after notifyDataSetChanged.
        if (items != null) {
        	this.items = items;
        }
    }

    /**
     * 初始化加载器
     * @param context 上下文
     * @param layoutResId 布局 Id
     */
    private void initInflater(Context context, int layoutResId) {
        inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent; the tag is set only here, so recycled views always carry a
            // holder.
            convertView = inflater.inflate(layoutResId, null);

            holder = new ViewHolder();
            holder.label = (TextView) convertView
            	.findViewById(ResourceIds2.getIdId("textView"));

	        convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		T item = getItem(position);		

		// CharSequence items keep any styling; other items show their toString().
		if (item instanceof CharSequence) {
			holder.label.setText((CharSequence)item);
		} else {
        	holder.label.setText(item.toString());
		}
		return convertView;
	}

	/**
	 * 列表选择单击事件处理
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicking the already selected position triggers no refresh.
		if (position != selectedPosition) {
			this.selectedPosition = position;
	        notifyDataSetChanged();
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored instead of being passed on.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
