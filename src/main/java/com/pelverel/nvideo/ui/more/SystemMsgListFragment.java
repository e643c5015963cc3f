/*
 * Hosts a ListView of system messages backed by one internal list that the adapter shares.
 * replaceItems changes that same list in place rather than replacing it, so the adapter made in
 * onCreateView sees the new contents. updateItems does this only once the view exists and then
 * notifies the adapter. selectItem also needs onCreateView to have run first.
 */
package com.pelverel.nvideo.ui.more;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelverel.nvideo.tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemMsgListFragment extends Fragment {
	/** item列表*/
    private List<Map<String, Object>>items = new ArrayList<Map<String,Object>>();
    ListView listView;
    
	/**
	 * 选中指定条目
	 */
	public void selectItem(int index) {
		listView.setSelection(index);
	}
	
	/**
	 * 替换item显示
	 */
	public void replaceItems(List<Map<String, Object>> items) {
		// Clear and addAll keep the list reference the adapter holds; a null argument leaves the
		// list empty.
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
	}
	
	/**
	 * 更新item内容显示
	 */
	public void updateItems(List<Map<String, Object>> items) {
		// Before onCreateView the update is dropped entirely; items are not stored for later.
		if (listView != null) { // make sure Fragment's view created
			replaceItems(items);
			if (listView.getAdapter() != null) {
				((SystemMsgAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.system_msg_list, null);
    	
        // listView
        listView = (ListView) v.findViewById(R.id.listView);

        SystemMsgAdapter adapter = new SystemMsgAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        // Lets focusable children inside rows, such as the checkbox, take focus instead of the
        // row.
        listView.setItemsCanFocus(true);
        return v;
    }
}
