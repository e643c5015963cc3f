/*
 * A terminal kind with type 0 and no SIM: readSimIds returns the given number with empty ids.
 * isConnected reads a display sysfs file to tell whether HDMI is connected. isDeviceSupported
 * rejects one model after starting a thread that sets its sound card through a reflected platform
 * class.
 */
package com.pelverel.nvideo.service;

import android.os.Build;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

class TvTerminal extends TerminalInfo {

    @Override
    protected int getTerminalType() {
        return 0;
    }

    @Override
    protected String[] readSimIds(String phoneNumber) {
        String[] simInfo = new String[3];
        simInfo[0] = phoneNumber;
        simInfo[1] = "";
        simInfo[2] = "";
        return simInfo;
    }

    /**
     * Candidate files; the first one that exists is remembered in hdmiPathIndex for later calls.
     */
    private final static String[] hdmiPaths = new String[]{
            "/sys/class/display/display0.HDMI/connect",};
    private int hdmiPathIndex = -1;

    @Override
    public boolean isConnected() {
        // Counts as connected when no file exists or it cannot be read; otherwise only a first
        // byte of '1' counts as connected.
        boolean isHdmiOn = true;
        // The search stops once a file is found; while none exists, it runs again on every call.
        if (-1 == hdmiPathIndex) {
            for (int i = 0; i < hdmiPaths.length; i++) {
                if (new File(hdmiPaths[i]).exists()) {
                    hdmiPathIndex = i;
                    break;
                }
            }
        }
        if (hdmiPathIndex >= 0) {
            try {
                InputStream hdmiIs = new FileInputStream(new File(hdmiPaths[hdmiPathIndex]));
                byte[] hdmiBuffer = new byte[8];
                int length = hdmiIs.read(hdmiBuffer);
                hdmiIs.close();
                if (length > 0) {
                    isHdmiOn = ('1' == hdmiBuffer[0]);
                }
            } catch (Exception e) {
            }
        }
        AppLog.debug("TerminalTv", "isHdmiOn=" + isHdmiOn);
        return isHdmiOn;
    }

    @Override
    protected boolean isDeviceSupported() {
        if (Build.MODEL.equals("HD6r")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Class<?> playSoundClass = Class.forName("android.hardware.WellDoSndCard");
                        if (null != playSoundClass) {
                            Method play = playSoundClass.getMethod("SetCard", String.class, int.class);
                            if (null != play) {
                                boolean isHdmi = isConnected();
                                // The value passed depends on the HDMI state at the time the
                                // thread runs.
                                play.invoke(NVideoContext.getContext(), isHdmi ? "1011" : "1110", 1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
            // Returns false at once; the thread's outcome is not awaited.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean needsReboot() {
        return false;
    }

    @Override
    public void applyConfig() {
    }
}
