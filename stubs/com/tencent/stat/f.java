// Stand-in for the analytics SDK's options (com.tencent.stat, called by its short names), which no
// registry serves. Analytics are not rebuilt: the options are taken and nothing is collected.
package com.tencent.stat;

import android.content.Context;

public final class f {
	private f() {
	}

	public static f a(Context context) {
		return new f();
	}

	public void a(boolean on) {
	}

	public void b(boolean on) {
	}

	public void c(boolean on) {
	}
}
