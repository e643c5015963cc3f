/*
 * Concrete outgoing call screen that never reports mobile-phone calling and, on Home, closes
 * itself and refuses the call.
 */
package com.pelverel.nvideo.ui.call;

//主动呼叫
public class CallOutActivity extends CallOutActivityAbstract {

    @Override
    protected boolean callByMobilePhone() {
        return false;
    }

    /**
     * 点击home键时退出会话界面并拒绝呼叫
     */
    @Override
    public void onHomeKeyPressed() {
        finish();
        refuseCallMyself();
    }
}
