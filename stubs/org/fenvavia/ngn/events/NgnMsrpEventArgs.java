// Stand-in (org.fenvavia.ngn engine, not served by any registry): the action of its MSRP events,
// which the stand-in engine never sends (it has no MSRP (file transfer) side).
package org.fenvavia.ngn.events;

public final class NgnMsrpEventArgs {
	public static final String ACTION_MSRP_EVENT = NgnMsrpEventArgs.class.getName() + ".ACTION_MSRP_EVENT";

	private NgnMsrpEventArgs() {
	}
}
