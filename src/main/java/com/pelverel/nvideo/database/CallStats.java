/*
 * Plain mutable holder for the timing of one call: its owning record id, its direction, and start
 * and end times for the call and for its video.
 */
package com.pelverel.nvideo.database;

/**
 * 数据模型类。
 */
public class CallStats {
	/**
	 * The primitive fields default to 0, so an unset time reads as 0 rather than null. Nothing
	 * here checks that an end time comes after its start.
	 */
	private long detailId;
	/**
	 * Has the same long type as CallRecordData.getRecordId, but this class does not enforce any
	 * link between them.
	 */
	private long recordId;
	private int direction;
	private long callStartTime;
	private long callEndTime;
	private long videoStartTime;
	private long videoEndTime;

	public long getDetailId() {
		return detailId;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setDetailId(long detailId) {
		this.detailId = detailId;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public long getCallStartTime() {
		return callStartTime;
	}

	public void setCallStartTime(long callStartTime) {
		this.callStartTime = callStartTime;
	}

	public long getCallEndTime() {
		return callEndTime;
	}

	public void setCallEndTime(long callEndTime) {
		this.callEndTime = callEndTime;
	}

	public long getVideoStartTime() {
		return videoStartTime;
	}

	public void setVideoStartTime(long videoStartTime) {
		this.videoStartTime = videoStartTime;
	}

	public long getVideoEndTime() {
		return videoEndTime;
	}

	public void setVideoEndTime(long videoEndTime) {
		this.videoEndTime = videoEndTime;
	}

	public int getDirection() {
		return direction;
	}
}
