/*
 * Incoming-call screen that always hides audio answering. When answer_type is 1 it also hides the
 * video answer and hang-up buttons and shows a focused tip instead; otherwise the video answer
 * button gets focus. The home key finishes the screen and refuses the call, and missed calls raise
 * no notice.
 */
package com.pelverel.nvideo.ui.call;

import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;

/*************************************************
 * Description: 用于处理如果呼入，来访者等待接入
 ************************************************/
public class CallInActivity extends CallInActivityAbstract {

	@Override
	protected void setupAcceptButton(View acceptVideoButton, View acceptAudioButton) {
		super.setupAcceptButton(acceptVideoButton, acceptAudioButton);
		// 不支持语音接听
			if (acceptAudioButton != null)
				acceptAudioButton.setVisibility(View.GONE);

		if (answer_type == 1) {
			acceptVideoButton.setVisibility(View.GONE);
			View hangupButton=findViewById(R.id.hangup_button);
			hangupButton.setVisibility(View.GONE);
			TextView tip_tv = (TextView) findViewById(R.id.tip_tv);
			tip_tv.setVisibility(View.VISIBLE);
			tip_tv.setText(R.string.somebody_to_av);
			tip_tv.requestFocus();
		} else {
			acceptVideoButton.requestFocus();
		}
	}

	@Override
	protected void notifyMissedCall() {
	}
	
	@Override
	public void onHomeKeyPressed() {
		finish();
		// The refusal path also reaches finish through closeRequestArea.
		refuseCallMyself();
	}

}
