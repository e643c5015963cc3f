/*
 * Binds a list of country entries to grid cells showing each country's name and code, and gives
 * the base section-index adapter an initial letter for each position.
 */
package com.pelverel.nvideo.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.SectionIndexAdapter;

import java.util.HashMap;
import java.util.List;

public class CountryListAdapter extends SectionIndexAdapter {

	public CountryListAdapter(Context context, List<?> items) {
		super(context, items);
	}

	// Initial letter of the item, used for section indexing
	@Override
	protected char setMessage(int position) {
		return ((RecordInfo)items.get(position)).getInitial();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = convertView;
        if (res == null) {
        	// Inflates a new cell only when no recycled view is passed in.
        	res = inflater.inflate(R.layout.os_country_code_grid_item, null);
        }
        // Items here are string maps keyed country_name and country_code; a missing value is
        // displayed as the text null.
        HashMap<String, String> item = (HashMap<String, String>)items.get(position);
        TextView textView = (TextView)res.findViewById(R.id.country_name);
    	textView.setText(String.valueOf(item.get("country_name")));

    	textView = (TextView)res.findViewById(R.id.country_code);
    	textView.setText(context.getString(R.string.country_code_add) + item.get("country_code"));
    	
		return res;
	}
}
