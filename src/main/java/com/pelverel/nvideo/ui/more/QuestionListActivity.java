/*
 * Shows the help question list through QuestionAdapter under the menu_more_help title.
 */
package com.pelverel.nvideo.ui.more;

import android.widget.ListView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public class QuestionListActivity extends
		AbstractStandardActivity {

	@Override
	protected void initViews() {
		setContentView(R.layout.os_more_question_list_activity);
		ListView listView = (ListView) findViewById(R.id.question_list_view);
		listView.setAdapter(new QuestionAdapter(this));
	}

	@Override
	protected int getTitleResId() {
		return R.string.menu_more_help;
	}

}
