// Stand-in (org.fenvavia.ngn engine, not served by any registry): kinds of SIP stack events.
package org.fenvavia.ngn.events;

public enum NgnStackEventTypes {
	START_OK,
	STOP_OK,
}
