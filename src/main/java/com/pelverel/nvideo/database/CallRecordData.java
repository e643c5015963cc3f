package com.pelverel.nvideo.database;

/**
 * Plain holder for one call record. Status and timestamp can be set but have no getters in this
 * class.
 */
public class CallRecordData {
	private long recordId;
	private String peerNumber;
	private String displayName;
	private int duration;
	private int type;
	private String note;
	private long timestamp;
	private int status;

	public long getRecordId() {
		return recordId;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public void setPeerNumber(String peerNumber) {
		this.peerNumber = peerNumber;
	}

	public String getPeerNumber() {
		return peerNumber;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Replaces a null name with "" on first read, so callers never get null. The field itself
	 * changes, so it stays "" afterwards.
	 */
	public String getDisplayName() {
		if (this.displayName == null) {
			this.displayName = "";
		}
		return displayName;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getDuration() {
		return duration;
	}

	public int getType() {
		return type;
	}

	public String getNote() {
		return note;
	}
}
