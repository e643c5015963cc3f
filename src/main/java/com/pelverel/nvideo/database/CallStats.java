package com.pelverel.nvideo.database;

/**
 * 数据模型类。
 */
public class CallStats {
	/**
	 * Times are stored exactly as given. Nothing here checks their order or that durations are
	 * non-negative, and direction has no defined range in this class.
	 */
	private long startTime;
	private long endTime;
	private int direction;
	private long connectTime;
	private long talkTime;
	private long holdTime;
	private long ringTime;

	public long getStartTime() {
		return startTime;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getConnectTime() {
		return connectTime;
	}

	public void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public long getTalkTime() {
		return talkTime;
	}

	public void setTalkTime(long talkTime) {
		this.talkTime = talkTime;
	}

	public long getHoldTime() {
		return holdTime;
	}

	public void setHoldTime(long holdTime) {
		this.holdTime = holdTime;
	}

	public long getRingTime() {
		return ringTime;
	}

	public void setRingTime(long ringTime) {
		this.ringTime = ringTime;
	}

	public int getDirection() {
		return direction;
	}
}
