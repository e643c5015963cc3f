// Stand-in (org.fenvavia.ngn engine, not served by any registry): the media of a call.
package org.fenvavia.ngn.media;

public enum NgnMediaType {
	Audio,
	AudioVideo;

	public static boolean isVideoType(NgnMediaType type) {
		return type == AudioVideo;
	}
}
