/*
 * Shows the add-service layout and uses the "title" intent extra as its title text, returning 0 as
 * its title resource id.
 */
package com.pelverel.nvideo.ui.service;

import android.content.Intent;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class ServiceAddActivity extends AbstractStandardActivity {

    private String serviceTitle;
    
	@Override
	protected String getTitleText() {
		return serviceTitle;
	}

	@Override
	protected int getTitleResId() {
		return 0;
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.add_service);
		Intent i = getIntent();
		// Without the extra, serviceTitle stays null and getTitleText returns null.
		serviceTitle = i.getStringExtra("title");
	}

}
