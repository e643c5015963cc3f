/*
 * Tracks whether the device is charging and whether it is idle, and turns idleness into a server
 * heartbeat interval. A lazily created singleton registers a battery receiver in its constructor
 * that keeps isCharging current. canNightSleeping() combines that flag with the hour of day.
 * stateChanged() forwards a new heartbeat interval to the ServerConnector instance when idleness
 * flips. start() schedules this task on a Timer whose runTask() does nothing.
 */
package com.pelverel.nvideo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.pelverel.nvideo.AbstractTimerTask;
import com.pelverel.nvideo.NVideoApp;
import org.fenvavia.ngn.utils.Log;

import java.util.Calendar;
import java.util.Timer;

final class PowerStrategy extends AbstractTimerTask {
    private static final int CHECK_STATUS_TIME_PERIOD = 1000 * 20; // 20秒钟检测一次设备的状态信息
    private static final int START_POWER_STRATEGY_DELAYED = 1000 * 20;
    private static final String TAG = "PowerStrategy";
    private static PowerStrategy mPowerStrategy;// 省电策略类的一个实例
    private boolean isIdle;// 表示设备是否空闲
    private boolean isCharging;// 表示设备是否正在充电
    public static final int TIME_INTERVAL_HEARTBEAN_WORK = 5;// 心跳频率,单位是秒
    public static int TIME_INTERVAL_HEARTBEAT_IDLE = 30;// 心跳频率,单位是秒
    private static final int CHECK_NETWORK_TIME_INTERVAL = 1000 * 40;// 40秒检查一次网络

    private PowerStrategy() {
        IntentFilter batteryFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state after registering, not only on the next change.
        NVideoApp.getContext().registerReceiver(mbatteryReceiver,
                batteryFilter);
    }

    /**
     * Not synchronized; the first caller creates the instance, which registers the battery
     * receiver.
     */
    public static PowerStrategy getInstance() {
        if (mPowerStrategy == null) {
            mPowerStrategy = new PowerStrategy();
        }
        return mPowerStrategy;
    }

    /**
     * Every hour falls into the default branch, so the result is always
     * CHECK_NETWORK_TIME_INTERVAL, 40,000 ms.
     */
    private int getTimeUnit() {
        // 目前所有时段都使用同一个检查间隔
        int nDayOfMonth = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int nMillSecond = CHECK_NETWORK_TIME_INTERVAL;
        switch (nDayOfMonth) {
        default:
            nMillSecond = CHECK_NETWORK_TIME_INTERVAL;
        }
        return nMillSecond;
    }

    public int getCheckNetworkTimeInterval() {
        return getTimeUnit();
    }

    /**
     * 判断在当前时间能否让设备休眠，只有在休眠时间且设备未充电的时候返回YES
     */
    public boolean canNightSleeping() {
        Calendar cal = Calendar.getInstance();
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        // The window spans midnight: hours 23 and 0 through 6 qualify. When not charging, hour 23
        // gives true and hour 7 gives false.
        if ((nHour >= 23 || nHour < 7) && !isCharging) {
            return true;
        }
        return false;
    }

    public boolean isSleepTime() {
        return false;
    }

    @Override
    public void start() {
        if (mTimer == null) {
            mTimer = new Timer();
            // First run after 20 s, then every 20 s. The mTimer check keeps this task from being
            // scheduled twice.
            mTimer.schedule(this, START_POWER_STRATEGY_DELAYED,
                    CHECK_STATUS_TIME_PERIOD);
            // The idle start matches the idle interval that ServerConnector.connect() applies by
            // default.
            isIdle = true;
        }
    }

    @Override
    protected void runTask() {
    }

    @Override
    protected void clean() {
    }

    /**
     * 设备的状态发生改变
     * 
     * @param isIdle 设备是否空闲
     */
    public void stateChanged(boolean isIdle) {
        // Only a real change moves the interval: idle gives 30 s and working gives 5 s. A repeat
        // of the current value does nothing.
        if (isIdle != this.isIdle) {
            this.isIdle = isIdle;
            // 根据设备所处的状态来设置心跳频率
            changeHeartBeatInterval(isIdle ? TIME_INTERVAL_HEARTBEAT_IDLE
                    : TIME_INTERVAL_HEARTBEAN_WORK);
        }
    }

    /**
     * 改变心跳频率
     * 
     * @param interval 心跳间隔,单位是秒
     */
    private void changeHeartBeatInterval(int interval) {
        Log.d(TAG, "changeHeartBeatInterval() interval=" + interval);
        // Skipped while no ServerConnector has been created.
        if (null != ServerConnector.getServerConnector())
            ServerConnector.getServerConnector().changeHeartBeatInterval(
                    interval);
    }

    /**
     * 电池状态接收器。 当前电池状态的改变有：充电/轮询、电量过低、电量充足
     */
    private BroadcastReceiver mbatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            }
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Any status other than charging, including full or unknown, counts as not charging.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        }

    };
}
