// Stand-in for the operator's sign-in (SSO) SDK's client check (com.jsmcc.sso), which no
// registry serves: the operator's client is not on this device.
package com.jsmcc.sso;

import android.content.Context;

public class VersionUpdate {
	public VersionUpdate(Context context) {
	}

	public boolean checkMidCpn() {
		return false;
	}
}
