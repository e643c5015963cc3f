/*
 * Application class that, when the process starts, creates a BoardVariantContext for this app and
 * then makes a series of com.tencent.stat calls, passing the debug flag.
 */
package com.pelverel.nvideo;

import android.app.Application;

import com.pelverel.nvideo.config.AppConfig;
import com.tencent.stat.d_2;
import com.tencent.stat.f;
import com.tencent.stat.l;

public final class NVideoAppTv extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        new BoardVariantContext(this, true);
        d_2.a(AppConfig.isDebug());
        l.a(this);
        l.d(this);
        l.a(this);
        f statOptions = f.a(this);
        statOptions.a(true);
        statOptions.b(true);
        statOptions.c(true);
    }
}
