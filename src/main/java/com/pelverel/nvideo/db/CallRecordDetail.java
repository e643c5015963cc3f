/*
 * Holds one detail entry under a call record: the parent's id, start and end times for the call
 * and for the video chat, a state code and a read flag. Constants give the state codes, four for
 * missed or answered incoming and outgoing calls plus one hang-up state per direction, and the two
 * values for the read flag.
 */
package com.pelverel.nvideo.db;

public class CallRecordDetail {
    public static final int CALLRECORD_STATE_MISSEDCALLIN = 0;// 未接来电state
    public static final int CALLRECORD_STATE_CALLIN = 1;// 已接来电state
    public static final int CALLRECORD_STATE_MISSEDCALLOUT = 2;// 未接拨号state
    public static final int CALLRECORD_STATE_CALLOUT = 3;// 已接拨号state

    /**
     * Values 4 and 5 follow the four call states, so all six state codes stay distinct.
     */
    public static final int CALLRECORD_STATE_CALLIN_HANGUP = 4;/* 挂断 状态 */
    public static final int CALLRECORD_STATE_CALLOUT_HANGUP = 5;/* 挂断 状态 */

    public static final int CALLRECORD_READED_NO = 0;// 未读
    public static final int CALLRECORD_READED_YES = 1;// 已读

    private long callRecordDetailId;// 主键id
    /**
     * Links this detail to the CallRecord holding the same callRecordId, so several details can
     * point at one record.
     */
    private long callRecordId;// 父id
    private long startCallTime;// 接通通话的时间
    private long endCallTime;// 结束通话的时间
    private long startVideoTime;// 接通视频聊天的时间
    private long endVideoTime;// 结束视频聊天的时间
    /**
     * The setters store any int as given; nothing in this class limits state to the
     * CALLRECORD_STATE_* codes or readed to 0 and 1.
     */
    private int state;
    private int readed;

    public long getCallRecordDetailId() {
        return callRecordDetailId;
    }

    public void setCallRecordDetailId(long callRecordDetailId) {
        this.callRecordDetailId = callRecordDetailId;
    }

    public long getCallRecordId() {
        return callRecordId;
    }

    public void setCallRecordId(long callRecordId) {
        this.callRecordId = callRecordId;
    }

    public long getStartCallTime() {
        return startCallTime;
    }

    public void setStartCallTime(long startCallTime) {
        this.startCallTime = startCallTime;
    }

    public long getEndCallTime() {
        return endCallTime;
    }

    public void setEndCallTime(long endCallTime) {
        this.endCallTime = endCallTime;
    }

    public long getStartVideoTime() {
        return startVideoTime;
    }

    public void setStartVideoTime(long startVideoTime) {
        this.startVideoTime = startVideoTime;
    }

    public long getEndVideoTime() {
        return endVideoTime;
    }

    public void setEndVideoTime(long endVideoTime) {
        this.endVideoTime = endVideoTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getReaded() {
        return readed;
    }

    public void setReaded(int readed) {
        this.readed = readed;
    }

}
