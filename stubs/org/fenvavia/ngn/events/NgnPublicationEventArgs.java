// Stand-in (org.fenvavia.ngn engine, not served by any registry): the action of its publication events,
// which the stand-in engine never sends (it has no publication side).
package org.fenvavia.ngn.events;

public final class NgnPublicationEventArgs {
	public static final String ACTION_PUBLICATION_EVENT = NgnPublicationEventArgs.class.getName() + ".ACTION_PUBLICATION_EVENT";

	private NgnPublicationEventArgs() {
	}
}
