/*
 * Contract for SIP event receivers: the actions they subscribe to, and a callback for each
 * arriving action with its arguments.
 */
package org.fenvavia.ngn.services;

import org.fenvavia.ngn.events.NgnEventArgs;

public interface INgnSipEventListener {
	String[] getListeningEvents();
	boolean onSipEventArrived(final String action, final NgnEventArgs args);
}
