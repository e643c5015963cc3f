/*
 * Plain mutable holder for one call record row: a record id, name, qid, country code, type, flags,
 * status and timestamp, set field by field.
 */
package com.pelverel.nvideo.database;

public class CallRecordData {
	/**
	 * This field is a primitive long, so it reads as 0 until setRecordId is called.
	 */
	private long recordId;
	private String name;
	/**
	 * Can be null until it is set. getQid normalizes it to "", but getName and getCountryCode can
	 * still return null.
	 */
	private String qid;
	private int flags;
	private int type;
	private String countryCode;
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

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	/**
	 * Replaces a null qid with "" on first read, so callers never get null. The field itself
	 * changes, so it stays "" afterwards.
	 */
	public String getQid() {
		if (this.qid == null) {
			this.qid = "";
		}
		return qid;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public int getFlags() {
		return flags;
	}

	public int getType() {
		return type;
	}

	public String getCountryCode() {
		return countryCode;
	}
}
