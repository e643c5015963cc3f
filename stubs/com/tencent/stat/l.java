// Stand-in for the analytics SDK's service (com.tencent.stat, called by its short names), which no
// registry serves. Analytics are not rebuilt: nothing is collected or sent.
package com.tencent.stat;

import android.content.Context;

public final class l {
	private l() {
	}

	public static void a(Context context) {
	}

	public static void d(Context context) {
	}
}
