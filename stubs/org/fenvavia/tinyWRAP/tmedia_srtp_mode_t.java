// Stand-in for the native media wrapper's SRTP modes (org.fenvavia.tinyWRAP), which no registry
// serves.
package org.fenvavia.tinyWRAP;

public enum tmedia_srtp_mode_t {
	tmedia_srtp_mode_none,
	tmedia_srtp_mode_mandatory,
}
