/*
 * Shows the add-service layout with a title taken from the launching intent's "title" extra. The
 * title is returned as text while getTitleId gives 0.
 */
package com.pelverel.nvideo.plugins.service;

import android.content.Intent;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

/**
 * 添加服务界面
 */
public class ServiceAddActivity extends AbstractStandardActivity {
	
	private String title;

    @Override
	protected int getTitleId() {
		return 0;
	}
    
    @Override
    protected String getTitleText() {
        return this.title;
    }

	@Override
	protected void init() {
		setContentView(R.layout.add_service);
		Intent intent = getIntent();
		// Stays null when the extra is absent, and until init has run.
		title = intent.getStringExtra("title");
	}
	

}
