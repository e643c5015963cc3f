// Stand-in for the analytics SDK's settings (com.tencent.stat, called by its short names), which
// no registry serves. Analytics are not rebuilt: nothing is collected or sent.
package com.tencent.stat;

public final class d_2 {
	private d_2() {
	}

	/** Debug output on or off. */
	public static void a(boolean debug) {
	}
}
