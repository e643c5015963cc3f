// Stand-in (org.fenvavia.ngn engine, not served by any registry): kinds of call (INVITE) events.
package org.fenvavia.ngn.events;

public enum NgnInviteEventTypes {
	INCOMING,
	INPROGRESS,
	RINGING,
	SIP_RESPONSE,
	CONNECTED,
	TERMWAIT,
	TERMINATED,
}
