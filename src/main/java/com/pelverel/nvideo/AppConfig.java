/*
 * Holds static call and account values that screens write and read for one another, plus accessors
 * that forward a call record and an int array to ShareState. The fields are plain public statics
 * with no locking, so nothing orders their reads and writes across threads.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.database.CallStats;

/**
 * Run-time values of the call, meeting and service screens that the screens set for each other.
 * The call record being made and the remote screen size are ShareState's (getState, getIdList).
 */
public final class AppConfig {

    /** This terminal's account for the meeting and service screens. */
    public static String userId;
    public static String qid;
    public static String relativeQid;
    public static String displayName;
    public static String area;
    public static String accountPrefix;
    public static String tenantSuffix;
    /** Appended to a local id to make its SIP account. */
    public static String sipDomain = "";
    /** SIP stays registered after a call ends; its server config is the service's. */
    public static boolean keepSipOnline;
    public static boolean keepSipService;
    public static String localNumber;
    public static String loginNumber;
    public static String localTitle = "";
    /** The call volume at the end of the last call, -1 before any. */
    public static int lastCallVolume = -1;
    /** Qids, separated by commas, whose calls are answered at once when auto answer is on. */
    public static String autoAnswerQids;

    private AppConfig() {
    }

    public static CallStats getCallLog() {
        return ShareState.getState();
    }

    public static void setCallLog(CallStats callLog) {
        ShareState.setState(callLog);
    }

    /** Keeps the record of the call that has connected, for the talk screen to finish. */
    public static void saveCallLog(CallStats callLog) {
        // Same slot as setCallLog, so the last record written by either replaces the earlier one.
        ShareState.setState(callLog);
    }

    public static int[] getRemoteScreenSize() {
        // Returns whichever array was last stored by setRemoteScreenSize or setOptions.
        return ShareState.getIdList();
    }

    public static void setRemoteScreenSize(int[] size) {
        // Shares ShareState's id list with setOptions, so either call replaces what the other
        // stored.
        ShareState.setIdList(size);
    }

    public static void setOptions(int[] options) {
        ShareState.setIdList(options);
    }

    public static boolean isServiceNumber(String number) {
        return ShareState.matchesRelativeQid(number);
    }
}
