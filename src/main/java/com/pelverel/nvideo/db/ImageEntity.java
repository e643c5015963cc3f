/*
 * Holds one image row as plain fields with accessors and no logic of its own; lastModifiedTime
 * starts at 0 rather than null, so an entity whose time was never set reads as 0.
 */
package com.pelverel.nvideo.db;

/**
 * A row of the image table: the avatar image of a qid, where it was downloaded from, where it is
 * stored and when it was last modified.
 */
public class ImageEntity {
	private int imageId;
	private String qid;
	private String url;
	private String localUrLAddress;
	/**
	 * Zero until a time is set, but it is a boxed Long, so a caller may still set null here.
	 */
	private Long lastModifiedTime = 0L;

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalUrLAddress() {
		return localUrLAddress;
	}

	public void setLocalUrLAddress(String localUrLAddress) {
		this.localUrLAddress = localUrLAddress;
	}

	public Long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
