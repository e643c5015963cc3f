/*
 * Call screen variant where the Home key closes the screen and refuses the call, with no
 * missed-call notice.
 */
package com.pelverel.nvideo.ui.call;

/**
 * 通话界面
 */
public final class CallActivity extends CallActivityAbstract {
	/**呼叫来电界面被唤醒后处理方式
	 * Home Key按下，挂断电话*/
	@Override
	public void onHomeKeyPressed() {
		finish();
		refuseCall(isToCall);
	}

	@Override
	protected boolean callByMobilePhone() {
		return false;
	}

	/**挂断电话后不提示未接来电*/
	@Override
	protected void notifyMissedCall() {
		
	}

}
