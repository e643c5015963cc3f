/*
 * Drives ConnectionChangeReceiver by calling onReceive directly and measures in TestApp.idle time
 * when it acts. It starts BackgroundService ten seconds after a connectivity change, and a running
 * service takes the new network type only for a change that arrives once the service has been up
 * 20 s. The tests need NVideoTv as the application.
 */
package com.pelverel.nvideo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.service.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Runs in the version whose application is NVideoTv, which this receiver and its service belong to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NVideoTv.class)
public class ConnectionChangeReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void onConnectivityChange() {
		// Delivers the intent straight to a new receiver instead of broadcasting it through the
		// system.
		new ConnectionChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void connectivityChangeBringsUpTheBackgroundServiceAfterTenSeconds() {
		onConnectivityChange();
		TestApp.idle(9000);
		// At 9 s nothing has started yet; one more second reaches the 10 s delay.
		assertNull(shadowOf(app).getNextStartedService());
		TestApp.idle(1000);
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void runningServiceTakesTheNewNetworkOnceItsTerminalIsInitialised() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported disconnected and mobile connected, so after a change the service
		// should see a mobile network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// The service is only created, not started, and its 20 s count runs from here.
		ServiceController<BackgroundService> controller = Robolectric.buildService(BackgroundService.class).create();
		try {
			BackgroundService service = controller.get();
			// Before the terminal is initialised (20 s after start) the change is ignored.
			onConnectivityChange();
			TestApp.idle(10000);
			assertFalse(service.isMobileNetwork());
			// With the 10 s above this reaches the 20 s mark, so the next change is taken.
			TestApp.idle(10000);
			onConnectivityChange();
			TestApp.idle(10000);
			assertTrue(service.isMobileNetwork());
		} finally {
			// Destroyed in finally so the service does not outlive a failed assertion.
			controller.destroy();
		}
	}
}
