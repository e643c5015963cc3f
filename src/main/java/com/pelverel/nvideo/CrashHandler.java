/*
 * Catches uncaught exceptions once init has installed the singleton as the thread default, keeping
 * the earlier default to pass crashes on to. Each crash first checks the last crash time stored in
 * AppState: a second crash within 30 s goes straight to the earlier handler. Otherwise the time is
 * saved, and in debug builds a report built from package info and the stack trace is uploaded on a
 * new thread, given 3 s before the earlier handler runs. handleException does nothing until init
 * has set the context.
 */
package com.pelverel.nvideo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.ToolKit;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashMap;

/**
 * CrashHandler 用来处理未捕获异常. 当程序发生未捕获异常的时候, 由该类来接管程序,
 * 并记录错误日志, 上传错误日志到服务器.
 */
public final class CrashHandler implements UncaughtExceptionHandler {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static CrashHandler instance;
    /**
     * Captured in init; it is the handler that finally ends the process.
     */
    private UncaughtExceptionHandler defaultHandler; // 系统默认的UncaughtException处理类
    private Context context; // 程序的Context对象

    private CrashHandler() {
    }

    public synchronized static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }

        return instance;
    }

    /**
     * The report holds the version name, release and model, the message and one stack frame per
     * line; causes are not added.
     */
    private String buildReport(Context context, Throwable ex) {
        PackageInfo pi = getPackageInfo(context);
        StringBuffer sb = new StringBuffer();
        // When the package lookup fails the empty PackageInfo gives "Version: null".
        sb.append("Version: " + pi.versionName + "\n");
        sb.append("Android: " + android.os.Build.VERSION.RELEASE + "("
                + android.os.Build.MODEL + ")\n");
        sb.append("Exception: " + ex.getMessage() + "\n");
        StackTraceElement[] elements = ex.getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i].toString() + "\n");
        }

        return sb.toString();
    }

    /**
     * 初始化
     * 
     */
    public static void init(Context ctx) {
        CrashHandler handler = CrashHandler.getInstance();
        handler.context = ctx;
        // Read before replacing it, so crashes are handed on to whatever was the default when init
        // ran.
        handler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void sendReport(String msg) {
        // Any failure while collecting or uploading is swallowed, so reporting never throws back
        // into the crash path.
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            if (null != NVideoContext.getSettings()) {
                String phone = NVideoContext.getSettings().getPhoneNumber();
                // The phone number is added only when settings exist and it is non-empty.
                if (null != phone && phone.length() != 0) {
                    map.put("phone_number", phone);
                }
            }
            map.put("relative_id", ShareState.relativeId);
            map.put("relative_qid", ShareState.relativeQid);
            map.put("os_version", android.os.Build.VERSION.RELEASE);
            map.put("connection_type", ToolKit.getNetworkType());
            map.put("error_log", msg);
            map.put("app_version_name", AppConfig.getVersionName());
            map.put("method", 62);

            Resources resources = NVideoContext.getContext().getResources();
            // These strings are looked up by resource name through ResourceIds2.
            map.put("service_company_name", resources.getString(ResourceIds2.getStringId("service_company_name")));
            map.put("service_company_sheng", resources.getString(ResourceIds2
                    .getStringId("service_company_sheng")));
            map.put("service_company_diqu", resources.getString(ResourceIds2
                    .getStringId("service_company_diqu")));

            FileUtils.uploadLog(map, null);

        } catch (Exception e) {
            // ignore
        }
    }

    private PackageInfo getPackageInfo(Context ctx) {
        PackageInfo pi = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // The fallback keeps buildReport from failing on a null PackageInfo.
        return pi != null ? pi : new PackageInfo();
    }

    /**
     * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
     * 
     */
    public boolean handleException(Throwable ex) {
        // Returns false only when ex or context is null, meaning init() was not called. Otherwise
        // it returns true even in release builds, where no report is sent.
        boolean processed = false;
        if (ex == null || context == null) {
            return processed;
        }
        processed = true;
        if (!AppConfig.isDebug()) {
            return processed;
        }
        try {
            // The report is built on the crashing thread and only the upload is moved to another
            // thread.
            final String crashReport = buildReport(context, ex);
            AppLog.debug("CrashHandler", "handleException() " + crashReport);

            new Thread() {
                @Override
                public void run() {
                    sendReport(crashReport);
                }
            }.start();
        } catch (Exception e) {
            // ignore
        }
        return processed;
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLog.debugWithThrowable("CrashHandler", "uncaughtException:", ex);
        // 30秒内转入此函数时均直接退出
        final AppState appState = AppState.load();
        // Zero means no crash has been recorded.
        long previousTime = appState.exceptionOccurredTime;
        long nowTime = System.currentTimeMillis();
        AppLog.debug("CrashHandler", "uncaughtException() previousTime=" + previousTime
                + ", diff=" + (nowTime - previousTime));

        // Example: a crash at 100000 ms followed by one at 125000 ms gives a diff of 25000, within
        // 30000, so it is passed on at once. The stored time is not updated here, so the window is
        // counted from the first crash.
        if (0 != previousTime && nowTime - previousTime <= 30 * 1000) {
            AppLog.debug("CrashHandler", "uncaughtException() exit !");
            defaultHandler.uncaughtException(thread, ex);
            return;
        }

        // Saved before the report is made, so a crash during reporting falls inside the 30 s
        // window.
        appState.exceptionOccurredTime = nowTime;
        AppState.save();

        if (handleException(ex) && AppConfig.isDebug()) {
            // The report goes out on its own thread; it gets 3 s before the process ends.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // With no earlier handler, the process is not ended here.
        if (defaultHandler != null) {
            // 交给系统默认的异常处理器来处理并结束进程
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
