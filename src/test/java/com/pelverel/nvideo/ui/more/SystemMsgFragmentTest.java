/*
 * Follows system messages from a fresh sign-in to reading one. With the table emptied, opening the
 * more screen fetches messages from the backend, the badge shows one unread message, the list
 * holds the single Welcome message, and clicking it loads its page and marks it read. Back then
 * returns from the message page to the list instead of closing the screen. The fragment is reached
 * through the static SystemMsgFragment.getInstance(), so the test reads the same instance the
 * screen shows.
 */
package com.pelverel.nvideo.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.menu.MenuMoreActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** System messages from the backend: the list, a message's page, and back to the list. */
@RunWith(RobolectricTestRunner.class)
public class SystemMsgFragmentTest {

    @Test
    public void listsTheMessagesAndOpensOne() throws Exception {
        new TestApp().logIn();
        // Emptying the table first ensures the count of 1 below comes only from the fetch made
        // when the screen opens.
        SystemMessageTable.clearMessages();
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        // The screen asks for new messages when it opens; the backend greets a new number.
        TestApp.waitFor(() -> SystemMessageTable.countUnreadMessages() == 1);
        TextView badge = (TextView) more.findViewById(R.id.unreaded_msg);
        assertEquals("1", badge.getText().toString());

        more.findViewById(R.id.menu_more_title_system_msg).requestFocus();
        // Waits half a second so the fragment swap and the list load settle before the list is
        // read.
        TestApp.idle(500);
        SystemMsgFragment messages = SystemMsgFragment.getInstance();
        ListView list = (ListView) messages.getView().findViewById(R.id.system_msg_list_container)
                .findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        Map<?, ?> welcome = (Map<?, ?>) list.getAdapter().getItem(0);
        assertEquals("Welcome", welcome.get("system_message_title"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_view).performClick();
        WebView page = (WebView) messages.getView().findViewById(R.id.webview);
        // The detail WebView must load the URL that AppConfig builds from the message's id.
        assertEquals(AppConfig.getSystemMessageUrl((Long) welcome.get("system_message_id")),
                shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.system_msg_detail_container).getVisibility());
        // Opening the message marks it read in the table, and the badge then hides with INVISIBLE.
        assertEquals(0, SystemMessageTable.countUnreadMessages());
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // Back closes the message page first, not the screen.
        more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(more.isFinishing());
        // The list container is visible again, showing that back went to the list.
        assertEquals(View.VISIBLE, messages.getView().findViewById(R.id.system_msg_container).getVisibility());
    }
}
