/*
 * Registers a screen listener and a home-key listener on the shared SystemEventReceiver, feeds it
 * screen and close-system-dialogs intents, and checks the order of the calls logged in events.
 */
package com.pelverel.nvideo.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemEventReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();

	private final SystemEventReceiver.ScreenEventListener screen = new SystemEventReceiver.ScreenEventListener() {
		public void onScreenOn() {
			events.add("on");
		}

		public void onScreenOff() {
			events.add("off");
		}

		public void onUserPresent() {
			events.add("present");
		}
	};
	private final SystemEventReceiver.HomeKeyListener home = () -> events.add("home");

	@Test
	public void screenAndHomeKeyEventsReachTheirListeners() {
		// The receiver is one shared instance, so the listeners are removed in finally to keep
		// them from other tests.
		SystemEventReceiver receiver = SystemEventReceiver.getInstance();
		receiver.addScreenEventListener(screen);
		receiver.addHomeKeyListener(home);
		try {
			receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
			receiver.onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
			receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));

			// A close-system-dialogs intent reaches the home-key listener only when its reason is
			// "homekey"; this one adds nothing to events.
			receiver.onReceive(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
			receiver.onReceive(app, new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			assertEquals("[off, present, on, home]", events.toString());
		} finally {
			receiver.removeScreenEventListener(screen);
			receiver.removeHomeKeyListener(home);
		}
	}
}
