// Stand-in for the native media wrapper's media defaults (org.fenvavia.tinyWRAP), which no
// registry serves. The stand-in engine has no media to apply them to, so it accepts and drops them.
package org.fenvavia.tinyWRAP;

public final class MediaSessionMgr {

	private MediaSessionMgr() {
	}

	public static boolean defaultsSetSRtpMode(tmedia_srtp_mode_t mode) {
		return true;
	}

	public static boolean defaultsSetRecorderSnapshotDirectory(String path) {
		return true;
	}

	public static boolean defaultsSetRecorderVideoDirectory(String path) {
		return true;
	}

	public static boolean defaultsSetVideoZeroArtifactsEnabled(boolean enabled) {
		return true;
	}
}
