// Stand-in (org.fenvavia.ngn engine, not served by any registry): the keys of the engine's
// configuration (INgnConfigurationService).
package org.fenvavia.ngn.utils;

public final class NgnConfigurationEntry {
	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU";
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD";

	public static final String NETWORK_LOCAL_IP = "NETWORK_LOCAL_IP";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST";
	public static final String NETWORK_PCSCF_PORT = "NETWORK_PCSCF_PORT";
	public static final String NETWORK_REALM = "NETWORK_REALM";
	public static final String NETWORK_TRANSPORT = "NETWORK_TRANSPORT";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G";
	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI";
	public static final String NETWORK_REGISTRATION_TIMEOUT = "NETWORK_REGISTRATION_TIMEOUT";

	public static final String NATT_STUN_SERVER = "NATT_STUN_SERVER";
	public static final String NATT_STUN_PORT = "NATT_STUN_PORT";
	public static final String NATT_USE_ICE = "NATT_USE_ICE";
	public static final String NATT_USE_STUN_FOR_SIP = "NATT_USE_STUN_FOR_SIP";

	public static final String SECURITY_SRTP_MODE = "SECURITY_SRTP_MODE";
	public static final String RCS_USE_PRESENCE = "RCS_USE_PRESENCE";
	public static final String QOS_USE_ZERO_VIDEO_ARTIFACTS = "QOS_USE_ZERO_VIDEO_ARTIFACTS";
	public static final String QOS_SIP_CALLS_TIMEOUT = "QOS_SIP_CALLS_TIMEOUT";

	private NgnConfigurationEntry() {
	}
}
