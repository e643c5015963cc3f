// Stand-in for the native media wrapper's remote video states (org.fenvavia.tinyWRAP), which no
// registry serves.
package org.fenvavia.tinyWRAP;

public enum tmedia_videostatus_t {
	tmedia_videostatus_video_unknown,
	tmedia_videostatus_video_ready,
	tmedia_videostatus_video_pause,
	tmedia_videostatus_video_resume,
}
