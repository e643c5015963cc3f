// Stand-in (org.fenvavia.ngn engine, not served by any registry): the action of its media plug-in events,
// which the stand-in engine never sends (it has no media plug-ins).
package org.fenvavia.ngn.events;

public final class NgnMediaPluginEventArgs {
	public static final String ACTION_MEDIA_PLUGIN_EVENT = NgnMediaPluginEventArgs.class.getName() + ".ACTION_MEDIA_PLUGIN_EVENT";

	private NgnMediaPluginEventArgs() {
	}
}
