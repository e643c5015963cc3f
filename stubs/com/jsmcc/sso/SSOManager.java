// Stand-in for the operator's sign-in (SSO) SDK (com.jsmcc.sso), which no registry serves: no
// ticket is ever issued.
package com.jsmcc.sso;

public class SSOManager {
	public String accessTicket(String packageName) {
		return null;
	}
}
