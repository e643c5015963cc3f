/*
 * Holds one entry of the relatives book as a serializable bean: the setters store values and the
 * getters return them, some under two names. Flag tests go to ContactFlags. getInitial derives the
 * list section from firstLetter, and getSortOrder derives the order from rank.
 */
package com.pelverel.nvideo.database;

import java.io.Serializable;

/**
 * One terminal of a relative in the relatives book, or the peer of a call record. The name and
 * type are the relative's (getName/getType read the same values as getRelativeName and
 * getRelativeType).
 */
public class RecordInfo implements Serializable {
	/**
	 * A fixed serialVersionUID; changing it makes objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String qid;
	private String relativeName;
	private int relativeType;
	private int flags;
	private String displayLabel;
	private long createdTime;
	private String countryCode;
	private String firstLetter;
	private int orderChar;
	private long avatarModifiedTime;
	private int rank;
	/** Chosen in a list of relatives (a meeting's mates). */
	private boolean checked;

	public static boolean hasFlag(int flag, int flags) {
		return ContactFlags.hasFlag(flag, flags);
	}

	/** Customer service and service workers: their qid is no phone number. */
	public static boolean isSpecial(int flags) {
		return ContactFlags.isSpecial(flags);
	}

	/** A meeting id names a meeting when it is positive. */
	public static boolean isInMeeting(int meetingId) {
		// Zero and negative ids both mean no meeting.
		return meetingId > 0;
	}

	public boolean checkFlag(int flag) {
		// For example, flags 130 (128 | 2) gives true for checkFlag(2) and for checkFlag(128), and
		// false for checkFlag(8).
		return hasFlag(flag, flags);
	}

	/** Entries taken from the phone's contacts are hidden in the book. */
	public boolean isHidden() {
		// isHidden and isReadOnly both read flags, so a single setFlags call changes both answers.
		return hasFlag(ContactFlags.CONTACT, flags);
	}

	/** Special entries cannot be renamed or deleted. */
	public boolean isReadOnly() {
		return isSpecial(flags);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	/** The qid of the relative that owns this terminal: the terminal's own qid. */
	public String getOwnerQid() {
		// This returns the same field as getQid, so setQid changes both.
		return qid;
	}

	public String getRelativeName() {
		return relativeName;
	}

	public void setRelativeName(String relativeName) {
		this.relativeName = relativeName;
	}

	public String getName() {
		return relativeName;
	}

	public void setName(String name) {
		// setName and setRelativeName write one field, so whichever runs last wins.
		this.relativeName = name;
	}

	public int getRelativeType() {
		return relativeType;
	}

	public void setRelativeType(int relativeType) {
		this.relativeType = relativeType;
	}

	public int getType() {
		return relativeType;
	}

	public void setType(int type) {
		// setType and setRelativeType share one field in the same way.
		this.relativeType = type;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	/** The section letter: the first character of the first letter, '#' when there is none. */
	public char getInitial() {
		// For example, "zhang" gives 'Z', "9x" gives '9' because toUpperCase leaves digits as they
		// are, and null or "" gives '#'.
		return firstLetter == null || firstLetter.length() == 0 ? '#'
				: Character.toUpperCase(firstLetter.charAt(0));
	}

	public int getOrderChar() {
		return orderChar;
	}

	public void setOrderChar(int orderChar) {
		this.orderChar = orderChar;
	}

	public long getAvatarModifiedTime() {
		return avatarModifiedTime;
	}

	public void setAvatarModifiedTime(long avatarModifiedTime) {
		this.avatarModifiedTime = avatarModifiedTime;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	/** The order pages of relatives are sorted by: the rank. */
	public int getSortOrder() {
		// Rank and sort order are one field, so setRank also reorders the entry in sorted pages.
		return rank;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
