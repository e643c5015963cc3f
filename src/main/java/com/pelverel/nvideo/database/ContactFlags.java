/*
 * Names the flag bits of a relatives book entry and gives two tests on an int of flags.
 */
package com.pelverel.nvideo.database;

/**
 * Bits of the flags column of the relatives book: 2 an entry taken from the phone's contacts
 * (hidden from the book unless all entries are asked for), 8 customer service, 32 a service
 * worker, 128 an intimate relative. Entries with 8 or 32 are special: their qid is no phone
 * number.
 */
public final class ContactFlags {

	public static final int CONTACT = 2;
	public static final int CUSTOMER_SERVICE = 8;
	public static final int SERVICE_WORKER = 32;
	public static final int INTIMATE = 128;

	private ContactFlags() {
	}

	/** True when every bit of flag is set in flags. */
	public static boolean hasFlag(int flag, int flags) {
		// For example, hasFlag(8 | 32, 8) is false because 32 is missing, and hasFlag(0, x) is
		// true for any x.
		return (flags & flag) == flag;
	}

	public static boolean isSpecial(int flags) {
		// True when either special bit is set: flags 40 (8 | 32) or 8 give true, and 2 gives
		// false.
		return (flags & (CUSTOMER_SERVICE | SERVICE_WORKER)) != 0;
	}
}
