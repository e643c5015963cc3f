package com.pelverel.nvideo.sip;

import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.RelativeBookActivity2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Video call, Relatives book, Call TV: the relative's TV is called. */
public class BookCallOutTest extends CallOutFromTheStart {

    @Test
    public void callTvFromTheBook() throws Exception {
        Map<String, Object> relative = new HashMap<String, Object>();
        relative.put("relative_qid", callee + "1");
        relative.put("name", "Grandma");
        relative.put("country_code", "86");
        ServerMessageDispatcher.addRelatives(Collections.singletonList(relative));
        TestApp.shown().findViewById(R.id.menu_item_relative_book).performClick();
        TestApp.waitFor(() -> TestApp.shown() instanceof RelativeBookActivity2
                && TestApp.shown().findViewById(R.id.relative_name) != null && "Grandma".equals(
                ((TextView) TestApp.shown().findViewById(R.id.relative_name)).getText().toString()));
        TestApp.shown().findViewById(R.id.relative_call_tv).performClick();
        calleeAnswers();
    }
}
