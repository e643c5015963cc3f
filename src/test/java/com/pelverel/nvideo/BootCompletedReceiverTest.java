/*
 * Checks that a boot-completed broadcast sent to the app's own package leads to a start of
 * NVideoServiceTv. It sends the broadcast, drains the main looper so the receiver runs, then scans
 * every service start that Robolectric recorded.
 */
package com.pelverel.nvideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelverel.nvideo.service.NVideoServiceTv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

	@Test
	public void bootCompletedStartsTheService() {
		Application app = TestApp.start();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		boolean started = false;
		// Drains the whole queue of recorded starts, so the service passes whether its start comes
		// first or among others.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			started |= NVideoServiceTv.class.getName().equals(intent.getComponent().getClassName());
		}
		assertTrue(started);
	}
}
