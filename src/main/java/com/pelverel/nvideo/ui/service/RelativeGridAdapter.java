/*
 * Renders each map in the list as a grid cell showing a nickname, a formatted number and an
 * avatar. getView reuses recycled cells through a ViewHolder stored as the view tag, and the
 * holder looks up each child view only the first time it is asked for it.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.MapListAdapter;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.List;
import java.util.Map;

public class RelativeGridAdapter extends MapListAdapter {
	public RelativeGridAdapter(Context context, List<?> l) {
		super(context, l);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every element of items must be a Map with String keys, or this cast fails.
		Map<String, Object> map = (Map<String, Object>)items.get(position);
		ViewHolder h = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_manager_activity_item, null);
			h = new ViewHolder(convertView);
			convertView.setTag(h);
		}
		else {
			// A recycled view carries the ViewHolder set when it was first inflated.
			h = (ViewHolder)convertView.getTag();
		}

		// String.valueOf turns a missing nickname into the text "null" rather than failing.
		h.getNicknameView().setText(String.valueOf(map.get("relative_nickname")));
		TextView textView = h.getPhoneView();
		String phone = String.valueOf(map.get("relative_qid"));
		// relative_type must be present and an Integer: a missing value throws
		// NullPointerException on unboxing, and another type throws ClassCastException.
		int relativeType = (Integer)map.get("relative_type");
		// country_code must be a String or absent, or the cast throws.
		textView.setText(ToolKit.formatNumber((String)map.get("country_code"), phone, 0, relativeType));
		AvatarManager.showAvatar(h.getPhotoView(), h.getTerminalView(), 
		        String.valueOf(map.get("relative_qid")), 0, relativeType);
		return convertView;
	}
	
	/**
	 * Caches the cell's child views: each field stays null until its getter first searches
	 * itemView, and later calls return the cached view.
	 */
	static class ViewHolder {
		private TextView nicknameView;
		private TextView phoneView;
		private ImageView photoView;
		private ImageView terminalView;
		private View itemView;
		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
		public ImageView getTerminalView() {
			if (terminalView == null) {
				terminalView = (ImageView)itemView.findViewById(R.id.terminal_type);
			}
			return terminalView;
		}
		public TextView getNicknameView() {
			if (nicknameView == null) {
				nicknameView = (TextView)itemView.findViewById(R.id.itemName);
			}
			return nicknameView;
		}
		public TextView getPhoneView() {
			if (phoneView == null) {
				phoneView = (TextView)itemView.findViewById(R.id.phone_number);
			}
			return phoneView;
		}
		public ImageView getPhotoView() {
			if (photoView == null) {
				photoView = (ImageView)itemView.findViewById(R.id.photo);
			}
			return photoView;
		}
	}
}
