// Stand-in (org.fenvavia.ngn engine, not served by any registry) for the video renderer (video consumer) of the media
// engine. The stand-in has no media: nothing plays, so there is no running info.
package org.fenvavia.ngn.media;

public final class NgnProxyVideoConsumerGL {

	private NgnProxyVideoConsumerGL() {
	}

	/** The running info array (see PelverelMediaCodec.RUNNING_INFO_*), or null when not running. */
	public static int[] getRunningInfo() {
		return null;
	}
}
