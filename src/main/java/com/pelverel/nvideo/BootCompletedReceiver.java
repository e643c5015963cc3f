/*
 * Reacts to the boot and package-replaced broadcasts, starting the service first for every action.
 * On boot it only calls exitIfNeeded. After a package replacement, and only when the app is idle,
 * it either ends its own process on TV system builds or may reopen the startup screen after a
 * silent install, then clears the silent-install flag.
 */
package com.pelverel.nvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.ui.StartupActivity;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.AppLog;

/**
 * A receiver that listens for BOOT_COMPLETED(开机) and MY_PACKAGE_REPLACED(升级、降级同一包结构的APK)
 */
public final class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.debug("BootCompletedReceiver", "got action:" + action);

        // This runs before the action is checked, so the service is started for any broadcast this
        // receiver gets.
        ServerMessageDispatcher.startNVideoService(context);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) { // 开机自动启动过程

            NVideoContext.exitIfNeeded();
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) { // 同一包结构的APK升级、降级完成
            if (!NVideoContext.getInstance().isIdleState()) {
                // Returning here leaves the silent-install flag set for a later replacement.
                return; // 不在空闲状态
            }
            if (AppConfig.isTvTerminal() && AppConfig.isVersionSystem()) {
                // Killing its own pid ends the process, so on TV system builds nothing below runs.
                int pId = android.os.Process.myPid();
                android.os.Process.killProcess(pId);
            }

            AppState versionInfo = AppState.readVersionInfo();
            if (AppConfig.isTvTerminal() && versionInfo.hasToTabHost
                    && versionInfo.silentInstallApk
                    && !NVideoContext.getInstance().hasResumedActivity()) {
                Intent intent2 = new Intent(context, StartupActivity.class);
                // Starting an activity from a receiver's context needs a new task.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);

                ToastUtils.show(ResourceIds2.getStringId("version_sillent_update"));
            }
            // Reached even when no activity was started, so each replacement consumes the flag.
            AppState.setSilentInstallApk(false);
        }
    }
}
