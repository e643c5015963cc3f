/*
 * Holds process-wide state for calls and the session in static fields, some behind accessors and
 * some public. getState creates its CallStats lazily, and reset returns most fields to their
 * starting values. The fields are plain statics with no locking.
 */
package com.pelverel.nvideo;

import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;

import java.util.List;
import java.util.Map;

public final class ShareState {

    public static int[] getIdList() {
        return idList;
    }

    public static void setIdList(int[] _idList) {
        idList = _idList;
    }

    public static CallStats getState() {
        // After reset or setState(null), the next call makes a fresh CallStats, so this never
        // returns null.
        if (null == state) {
            state = new CallStats();
        }
        return state;
    }

    public static void setState(CallStats _state) {
        state = _state;
    }

    public static void setService(RecordInfo _service) {
        service = _service;
    }

    /** The service (customer service or service worker) last called, or null. */
    public static RecordInfo getService() {
        return service;
    }

    public static void setTimestamp(long _timestamp) {
        timestamp = _timestamp;
    }

    /** Compares qid with relativeQid without its last character. */
    public static boolean matchesRelativeQid(String qid) {
        boolean matches = false;
        if (null != qid && null != ShareState.relativeQid) {
            // Example: relativeQid "abcd" gives "abc", so only qid "abc" matches; an empty
            // relativeQid makes substring throw.
            String sub = ShareState.relativeQid.substring(0, ShareState.relativeQid.length() - 1);
            matches = qid.equals(sub);
        }
        return matches;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * ids, extras and serverResult are left as they are; errorLog goes back to "" like its
     * initializer rather than to null.
     */
    public static void reset() {
        ShareState.service = null;
        ShareState.versionCode = 0;
        ShareState.token = null;
        ShareState.lock = null;
        ShareState.state = null;
        ShareState.timestamp = 0;
        ShareState.flagR = false;
        ShareState.ready = false;

        ShareState.relativeQid = null;
        ShareState.relativeId = null;
        ShareState.appVersionName = null;
        ShareState.serviceCompanyName = null;
        ShareState.errorLog = "";
        ShareState.phoneNumber = null;
        ShareState.connectionType = null;
        ShareState.records = null;
        ShareState.client = null;
        ShareState.idList = null;
        ShareState.enabled = false;
    }

    public static int versionCode;

    private static String token;
    private static CallStats state;
    private static long timestamp;
    private static RecordInfo service;
    private static Object lock;
    private static boolean ready;

    private static ServerMessage client;
    private static int[] idList;

    public static String relativeQid;
    public static String relativeId;
    public static String appVersionName;
    public static String serviceCompanyName;
    public static String errorLog = "";
    public static String phoneNumber;
    public static String connectionType;
    /**
     * Starts at -1 and reset does not change it.
     */
    public static int ids = -1;
    public static Map<String, Object> extras;
    public static List<Map<String, Object>> records;
    public static boolean enabled;
    /** The result of the last reply to request 155. */
    public static int serverResult;
    private static boolean flagR;
}
