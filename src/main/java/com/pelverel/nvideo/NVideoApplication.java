/*
 * Marks the app's startup order and runs server setup only in the app's own main process. onCreate
 * records the instance, calls onPreCreate, initializes ServerManager when isInMainProcess agrees,
 * then calls onPostCreate. Secondary processes still run both hooks but skip the server setup.
 */
package com.pelverel.nvideo;

import android.app.Application;
import android.content.Context;

import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;

/**
 * nVideo 分支Application基类
 *
 */
public abstract class NVideoApplication extends Application {

    /**
     * Compares the current process name with the package name, ignoring case. A null context or an
     * unknown process name counts as the main process, so setup runs rather than being skipped.
     */
    public static boolean isInMainProcess(Context paramContext)
    {
        if (paramContext == null) {
            return true;
        }
        String str = DeviceUtil.getProcessName(paramContext);
        if (str == null) {
            return true;
        }
        Logger.log(TAG, "isInMainProcess() " + str + " ? " + paramContext.getPackageName());
        return str.equalsIgnoreCase(paramContext.getPackageName());
    }

    private static final String TAG = NVideoApplication.class.getCanonicalName();

    private static NVideoApplication instance;


    /**
     * 在初始化ServerManager之前调用
     */
    protected abstract boolean onPreCreate();

    /**
     * 在初始化ServerManager之后调用
     */
    protected abstract boolean onPostCreate();


    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;

        // The boolean results of both hooks are ignored here.
        onPreCreate();

        if(isInMainProcess(this)){
            ServerManager.initialize(true);
        }

        onPostCreate();

    }

}
