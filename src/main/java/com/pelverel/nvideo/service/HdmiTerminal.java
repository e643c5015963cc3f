/*
 * A TV terminal that supports every type: checkSupport starts an AutoUpdateManager update check
 * with the given download URL and returns true.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.ui.AutoUpdateManager;

public class HdmiTerminal extends TvTerminal {

    @Override
    protected boolean isSupported(int type) {
        return true;
    }

    @Override
    public boolean checkSupport(String downloadUrl, String brand, String model, int type) {
        if (isSupported(type)) {
            new AutoUpdateManager(downloadUrl).checkAndStart();
            return true;
        }
        return false;
    }
}
