// Stand-in (org.fenvavia.ngn engine, not served by any registry): SIP URI helpers.
package org.fenvavia.ngn.utils;

import org.fenvavia.ngn.NgnEngine;

public final class NgnUriUtils {

	private NgnUriUtils() {
	}

	/**
	 * "1001" becomes "sip:1001@realm" (the configured NETWORK_REALM); a URI that already has a
	 * scheme is kept. Null or empty gives null.
	 */
	public static String makeValidSipUri(String uri) {
		if (uri == null || uri.trim().length() == 0) {
			return null;
		}
		uri = uri.trim();
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
			return uri;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		String realm = NgnEngine.getInstance().getConfigurationService()
				.getString(NgnConfigurationEntry.NETWORK_REALM, "");
		return "sip:" + uri + "@" + realm;
	}

	/** The user part: "sip:86_1001@host;transport=udp" gives "86_1001". */
	public static String getDisplayName(String uri) {
		if (uri == null) {
			return null;
		}
		String s = uri;
		int colon = s.indexOf(':');
		if (s.startsWith("sip") || s.startsWith("tel")) {
			s = s.substring(colon + 1);
		}
		int end = s.length();
		for (char c : new char[] { '@', ';', '>' }) {
			int i = s.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return s.substring(0, end);
	}
}
