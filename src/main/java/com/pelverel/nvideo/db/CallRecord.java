/*
 * Holds one call record as a plain bean: a database id, the relative's name and qid, a creation
 * time, a state, a times count and flags, each read and written through its own getter and setter
 * with no checks.
 */
package com.pelverel.nvideo.db;

public class CallRecord {

    private long callRecordId;// 主键id
    private String relativeName;// 联系人名字
    private String relativeQid;
    private long createTime;
    private int state;
    private int times;
    private int flags;

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public long getCallRecordId() {
        return callRecordId;
    }

    public void setCallRecordId(long callRecordId) {
        this.callRecordId = callRecordId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    /**
     * A null qid is replaced by an empty string and stored back, so this getter never returns null
     * even though the setter accepts null; callers can compare or concatenate the result without a
     * null check.
     */
    public String getRelativeQid() {
        if (null == relativeQid) {
            relativeQid = "";
        }
        return relativeQid;
    }

    public void setRelativeQid(String relativeQid) {
        this.relativeQid = relativeQid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public int getFlags() {
        return flags;
    }

}
