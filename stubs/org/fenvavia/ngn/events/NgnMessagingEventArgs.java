// Stand-in (org.fenvavia.ngn engine, not served by any registry): the action of its messaging events,
// which the stand-in engine never sends (it has no messaging side).
package org.fenvavia.ngn.events;

public final class NgnMessagingEventArgs {
	public static final String ACTION_MESSAGING_EVENT = NgnMessagingEventArgs.class.getName() + ".ACTION_MESSAGING_EVENT";

	private NgnMessagingEventArgs() {
	}
}
