/*
 * Adds the callee as a relative, opens the relatives book from the main menu, waits until the book
 * shows that name and presses its Call TV button, then lets the base class complete the call.
 */
package com.pelverel.nvideo.sip;

import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.RelativeBookActivity2;

import org.junit.Test;

/** Video call, Relatives book, Call TV: the relative's TV is called. */
public class BookCallOutTest extends CallOutFromTheStart {

    @Test
    public void callTvFromTheBook() throws Exception {
        TestApp.addRelative(callee, "Grandma");
        TestApp.shown().findViewById(R.id.menu_item_relative_book).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof RelativeBookActivity2
                && TestApp.shown().findViewById(R.id.relative_name) != null && "Grandma".equals(
                ((TextView) TestApp.shown().findViewById(R.id.relative_name)).getText().toString()));
        TestApp.shown().findViewById(R.id.relative_call_tv).performClick();
        calleeAnswers();
    }
}
