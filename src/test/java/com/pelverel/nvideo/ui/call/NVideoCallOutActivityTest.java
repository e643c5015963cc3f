package com.pelverel.nvideo.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.ResourceIds;
import com.pelverel.nvideo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A call out as another app asks for it (CallOutActivityForApk calls ActivityStack.callOut). */
@RunWith(RobolectricTestRunner.class)
public class NVideoCallOutActivityTest {

    @Test
    public void callOutOpensTheCallOutScreenWaitingForTheRelative() throws Exception {
        new TestApp();
        ActivityStack.callOut("Grandma", "139000000101", 1);
        Intent start = shadowOf(TestApp.app).getNextStartedActivity();
        assertEquals(ActivityStack.getInstance().getActivityClass(10).getName(),
                start.getComponent().getClassName());
        assertEquals("139000000101", start.getStringExtra("relative_qid"));

        ActivityController<NVideoCallOutActivity> screen =
                Robolectric.buildActivity(NVideoCallOutActivity.class, start).setup();
        TestApp.idle(1000);
        assertFalse(screen.get().isFinishing());
        TextView status = (TextView) screen.get().findViewById(ResourceIds.getId("callStatusText"));
        assertEquals(screen.get().getString(ResourceIds.getStringId("waiting_receive")),
                status.getText().toString());
        screen.destroy();
    }
}
