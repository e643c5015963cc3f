/*
 * Starts CallOutActivityForApk by explicit class name, as another app would, with the callee's
 * name, number and terminal as extras, then uses the base class's calleeAnswers to check that the
 * call connects.
 */
package com.pelverel.nvideo.sip;

import android.content.Intent;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.ui.CallOutActivityForApk;

import org.junit.Test;

/** Another app's explicit intent to CallOutActivityForApk calls the TV that it names. */
public class OtherAppCallOutTest extends CallOutFromTheStart {

    @Test
    public void callThatAnotherAppAsksFor() throws Exception {
        // FLAG_ACTIVITY_NEW_TASK is needed because the start is made from the application, which
        // Android does not allow without a new task.
        TestApp.app.startActivity(new Intent().setClassName(TestApp.app.getPackageName(),
                CallOutActivityForApk.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("user_name", "Grandma").putExtra("user_phone", callee)
                .putExtra("user_terminal", "1"));
        calleeAnswers();
    }
}
