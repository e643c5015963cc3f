/*
 * Builds the registration screen in a fresh TestApp, submits one more than the printed code
 * through ActivateActivityTest.register, and checks that the backend's refusal is shown as a
 * toast, that the screen stays open and that the number is not stored.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Apart from ActivateActivityTest: a registration there stays stored for the process. */
@RunWith(RobolectricTestRunner.class)
public class ActivateActivityWrongCodeTest {

    @Test
    public void aWrongCodeIsRefusedAndTheScreenStays() throws Exception {
        new TestApp(new int[] {0, 0, 0});
        Intent intent = new Intent(TestApp.app, NVideoContext.getInstance().getActivityClass(5));
        Activity activate = Robolectric.buildActivity(ActivateActivity.class, intent).setup().get();
        String phone = TestApp.newPhone();
        ActivateActivityTest.register(activate, phone, false);

        // The backend's refusal is shown; the number is not stored and the screen stays.
        TestApp.waitFor(() -> "The verification code is wrong".equals(
                ShadowToast.getTextOfLatestToast()));
        assertFalse(activate.isFinishing());
        // Calling equals on the test's number means a stored number of null also passes.
        assertFalse(phone.equals(ServerMessageDispatcher.getInstance().getPhoneNumber()));
    }
}
