// Stand-in (org.fenvavia.ngn engine, not served by any registry) for the camera (video producer) of the media
// engine. The stand-in has no media: nothing is opened, so there is no running info.
package org.fenvavia.ngn.media;

public final class NgnProxyVideoProducer {

	private NgnProxyVideoProducer() {
	}

	/** The running info array (see PelverelMediaCodec.RUNNING_INFO_*), or null when not running. */
	public static int[] getRunningInfo() {
		return null;
	}

	public static void release() {
	}

	public static boolean isCameraOpened() {
		return false;
	}
}
