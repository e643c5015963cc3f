// Stand-in (org.fenvavia.ngn engine, not served by any registry): the engine's timer, a daemon
// java.util.Timer.
package org.fenvavia.ngn.utils;

import java.util.Timer;

public class NgnTimer extends Timer {
	public NgnTimer() {
		super(true);
	}
}
