/*
 * Binds one device to a fresh account through the backend, then drives BindingDeviceListActivity.
 * The pager shows the device in its first slot, unbinding with nothing checked only shows a tip,
 * and unbinding the checked device after confirming empties the list. Every step that follows a
 * backend call waits through TestApp.waitFor, because the answers arrive asynchronously.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Devices bound to the account: the list from the backend, and unbinding the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class BindingDeviceListActivityTest {

    @Test
    public void listsTheBoundDeviceAndUnbindsIt() throws Exception {
        String tv = TestApp.newPhone();
        TestApp session = new TestApp();
        // The account signs in with the new number tv and then binds the qid made of tv with "1"
        // appended.
        session.logIn(tv);
        Map<String, Object> bind = new HashMap<String, Object>();
        bind.put("relative_qid", tv + "1");
        assertEquals(1, session.answer(ServerMessageDispatcher.sendMessage(95, bind)).getCode());

        BindingDeviceListActivity devices = Robolectric.buildActivity(BindingDeviceListActivity.class)
                .setup().get();
        final ViewPager pages = (ViewPager) devices.findViewById(R.id.binding_devices);
        // Both conditions are polled because the device list arrives from the backend after setup.
        TestApp.waitFor(() -> pages.getAdapter() != null && devices.findViewById(R.id.devices_1) != null);
        View device = devices.findViewById(R.id.devices_1);
        assertEquals(View.VISIBLE, device.getVisibility());
        // With a single device, the second slot keeps its place in the layout but is hidden
        // (INVISIBLE).
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.devices_2).getVisibility());

        // Nothing checked: only a tip.
        devices.findViewById(R.id.unbinding).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(devices.getString(R.string.binding_manager_no), ShadowToast.getTextOfLatestToast());

        // Clicking the slot checks it; only with a checked device does unbinding open the confirm
        // dialog.
        device.performClick();
        devices.findViewById(R.id.unbinding).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        TestApp.waitFor(() -> devices.findViewById(R.id.no_data_text).getVisibility() == View.VISIBLE);
        // Once the last device is unbound, no_data_text shows and the content container leaves the
        // layout with GONE.
        assertEquals(View.GONE, devices.findViewById(R.id.content_container).getVisibility());
    }
}
