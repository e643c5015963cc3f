/*
 * Holds one process-wide total; each setTotalTime call replaces the value stored before.
 */
package com.pelverel.nvideo.util;

/**
 * Keeps the account's total usage time, as the account reply reports it ("totalTime").
 */
public final class UsageTimeDisplay {

    private static int totalTime;

    public static void setTotalTime(int time) {
        totalTime = time;
    }
}
