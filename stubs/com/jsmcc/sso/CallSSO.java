// Stand-in for the operator's sign-in (SSO) SDK (com.jsmcc.sso), which no registry serves. A
// sign-in service is not rebuilt: there is no SSO service on this device to ask, so prepare()
// sends the handler nothing and no ticket is issued.
package com.jsmcc.sso;

import android.content.Context;
import android.os.Handler;

public class CallSSO {
	public CallSSO(Context context, Handler handler) {
	}

	public void prepare() {
	}
}
