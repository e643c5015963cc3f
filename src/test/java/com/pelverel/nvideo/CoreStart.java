package com.pelverel.nvideo;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the core the way NVideoAppTv.onCreate does (a BoardVariantContext for the application),
 * once for each test application.
 */
public final class CoreStart {
    private CoreStart() {
    }

    public static NVideoContext start() {
        Application app = RuntimeEnvironment.getApplication();
        // The device has room: FileUtils keeps its files only while more than 10 MB are free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        NVideoContext context = NVideoContext.getInstance();
        if (context == null || NVideoContext.getContext() != app) {
            context = new BoardVariantContext(app, true);
        }
        return context;
    }
}
