/*
 * After the base class handles the account info, reads the totalTime integer from the same map and
 * passes it to UsageTimeDisplay.setTotalTime. A missing value throws when it is unboxed.
 */
package com.pelverel.nvideo.ui.more;

import android.view.View;

import com.pelverel.nvideo.util.UsageTimeDisplay;

import java.util.Map;

public class AccountInfoFragmentChiFeng extends AccountInfoFragment implements
		View.OnClickListener {
	@Override
	protected void onAccountInfoLoaded(Map<String, Object> kv) {
		super.onAccountInfoLoaded(kv);

		int totalTime = (Integer) kv.get("totalTime");
		UsageTimeDisplay.setTotalTime(totalTime);

		View previous = contentView;
	}
}
