/*
 * Adapter base that answers SectionIndexer queries by treating each item's first character,
 * supplied by subclasses through getFirstChar, as its section number.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.List;

/**
 * 带分段读取功能的基类适配器
 * <p>由于分段读取功能在很多界面都有存在，所以提供了抽象基类 
 */
public abstract class AbstractBaseAdapterOfSectionIndexer extends
		AbstractBaseAdapter implements SectionIndexer {

	/**
	 * 构造一个适配器
	 * @param context Context
	 * @param list 数据源
	 */
	public AbstractBaseAdapterOfSectionIndexer(Context context, List<?> list) {
		super(context, list);
	}
	
	/**
	 * 更新ListView的方法
	 * @param list 需要刷新的数据列表
	 */
	public void updateListView(List<?> list) {
		this.mDataList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getSectionForPosition(int position) {
		// The char widens to its code, so an item starting with 'B' reports section 66.
		return getFirstChar(position);
	}

	/**
	 * 根据position判断该条目的首字符
	 * @param position 数据项的索引
	 * @return 该条目的首字符
	 */
	protected abstract char getFirstChar(int position);

	@Override
	public int getPositionForSection(int section) { 
		char ch;
		for (int i = 0; i < getCount(); i++) {
			ch = getFirstChar(i);
			// The scan returns the first item whose first character's code equals section, calling
			// getFirstChar once per item checked.
			if (ch == section) {
				return i;
			}
		}
		// Reached when no item starts with that character, including when the list is empty.
		return -1; 
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
