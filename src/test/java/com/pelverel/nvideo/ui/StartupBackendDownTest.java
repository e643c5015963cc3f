/*
 * Points AppConfig's HTTPS port at a port that was just freed, removes the active network,
 * launches, and expects the login error dialog with the check-network message. The dialog's
 * positive button must then lead to registration.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupBackendDownTest {

    @Test
    public void backendDownShowsTheErrorDialog() throws Exception {
        // The server's HTTPS port, as the service reads it, is a closed port of this machine.
        try (ServerSocket socket = new ServerSocket(0)) {
            // The field is static, so it is set with a null target after setAccessible, and this
            // happens before the app is created.
            Field port = AppConfig.class.getDeclaredField("httpsPort");
            port.setAccessible(true);
            port.setInt(null, socket.getLocalPort());
        }
        new TestApp();
        TestApp.guideSeen();
        // With a network the code goes on to registration after three failed logins; its dialog
        // is for a TV that has none.
        shadowOf((ConnectivityManager) TestApp.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        TestApp.launch();
        // The dialog appears only after the login attempts have failed, so this wait covers them.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(TestApp.app.getString(R.string.login_timeout_and_check_network),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Its button goes on as a timeout with a network does: to registration, for a TV with
        // no number.
        dialog.findViewById(R.id.positiveButton).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof ActivateActivity);
    }
}
