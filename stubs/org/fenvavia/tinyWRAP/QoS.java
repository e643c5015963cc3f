// Stand-in for the native media wrapper's quality figures of a call (org.fenvavia.tinyWRAP),
// which no registry serves. The stand-in engine carries no media, so every count stays 0 and the
// remote video is in its unknown state.
package org.fenvavia.tinyWRAP;

public class QoS {

	public long getVideoEncAvgTime() {
		return 0;
	}

	public long getVideoDecAvgTime() {
		return 0;
	}

	public long getVideoDataLost() {
		return 0;
	}

	public long getVideoDataReceived() {
		return 0;
	}

	public float getBandwidthUpKbps() {
		return 0;
	}

	public float getBandwidthDownKbps() {
		return 0;
	}

	public tmedia_videostatus_t getVideoStatus() {
		return tmedia_videostatus_t.tmedia_videostatus_video_unknown;
	}
}
