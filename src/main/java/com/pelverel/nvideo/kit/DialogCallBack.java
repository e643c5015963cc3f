/*
 * Callback with one no-argument action, doOther, for dialogs.
 */
package com.pelverel.nvideo.kit;

public interface DialogCallBack {
    public void doOther();
}
