/*
 * Carries one relative between screens as a serializable holder, and its two static helpers pass
 * flag checks on to ContactFlags so callers need not use that class directly.
 */
package com.pelverel.nvideo.db;

import com.pelverel.nvideo.database.ContactFlags;

/**
 * A relative as the older screens hold it: qid, name and the flags of the relatives book
 * (ContactFlags).
 */
public class RelativeInfo implements java.io.Serializable {
	/**
	 * Boxed, so it and headMT stay null when never filled in.
	 */
	private Long relativeId;
	private String relativeQid;
	private String relativeName;
	/**
	 * Bit set read through hasFlag and isSpecialQid; as an int it is 0, not null, when unset.
	 */
	private int flags;
	private int order;
	private String fLetterString;
	private Long headMT;

	/**
	 * The single flag comes first and the flag set second, the order in which ContactFlags.hasFlag
	 * takes them.
	 */
	public static boolean hasFlag(int flag, int flags) {
		return ContactFlags.hasFlag(flag, flags);
	}

	/** A qid of customer service or a service worker, no phone number; false for null. */
	public static boolean isSpecialQid(Integer flags) {
		return flags != null && ContactFlags.isSpecial(flags);
	}

	public Long getRelativeId() {
		return relativeId;
	}

	public String getRelativeQid() {
		return relativeQid;
	}

	public void setRelativeQid(String relativeQid) {
		this.relativeQid = relativeQid;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getOrder() {
		return order;
	}

	public String getfLetterString() {
		return fLetterString;
	}

	/** Last modified time of the relative's avatar. */
	public Long getHeadMT() {
		return headMT;
	}
}
