/*
 * Drives the main menu's "more" screen and the mall screen, checking which page each focused title
 * puts into the fragment container, that the unread badge follows the system message table, and
 * which activity each mall tile starts. Focus changes and table updates reach the views through
 * posted work, so each step drains the main looper before asserting. shownFor is the shared path:
 * focus a title, drain the looper, require the title to be selected, then return the fragment now
 * in the container.
 */
package com.pelverel.nvideo.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.more.AboutUsFragment;
import com.pelverel.nvideo.ui.more.DownloadAppFragment;
import com.pelverel.nvideo.ui.more.QuestionListFragment;
import com.pelverel.nvideo.ui.more.SystemMsgFragment;
import com.pelverel.nvideo.ui.service.ServiceDonguActivity;
import com.pelverel.nvideo.ui.service.ServiceSuNingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "more" pages and the mall page of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuMoreActivityTest {

    /**
     * Nothing is shared between tests; each test builds its own activity through the full
     * lifecycle with setup().
     */
    @Before
    public void start() {
    }

    /**
     * Returns the fragment in fragment_container after the title titleId takes focus. It fails
     * early if the title did not become selected, so a later failing instanceof check points to
     * the wrong page rather than to focus that never landed.
     */
    private static Fragment shownFor(MenuMoreActivity more, int titleId) {
        more.findViewById(titleId).requestFocus();
        // The page swap is posted to the main looper; without draining it, the container would
        // still hold the previous page.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(more.findViewById(titleId).isSelected());
        return more.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void eachFocusedTitleShowsItsPage() {
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        assertTrue(shownFor(more, R.id.menu_more_title_help) instanceof QuestionListFragment);
        assertTrue(shownFor(more, R.id.menu_more_title_download) instanceof DownloadAppFragment);
        assertTrue(shownFor(more, R.id.menu_more_title_about) instanceof AboutUsFragment);
        assertTrue(shownFor(more, R.id.menu_more_title_system_msg) instanceof SystemMsgFragment);
        // Focus has moved through all four titles, so the first one must have lost its selected
        // state; only the focused title stays highlighted.
        assertEquals(false, more.findViewById(R.id.menu_more_title_help).isSelected());
    }

    @Test
    public void unreadBadgeFollowsTheMessageTable() {
        MenuMoreActivity more = Robolectric.buildActivity(MenuMoreActivity.class).setup().get();
        TextView badge = (TextView) more.findViewById(R.id.unreaded_msg);
        // Two messages with ids 901 and 902, published now, with an invalid date 3600000 ms (one
        // hour) after now.
        List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
        for (long id = 901; id <= 902; id++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("system_message_id", id);
            m.put("system_message_title", "Notice " + id);
            m.put("system_message_publish_date", System.currentTimeMillis());
            m.put("system_message_invalid_date", System.currentTimeMillis() + 3600000L);
            messages.add(m);
        }
        // The badge is never updated directly here; the insert reaches it only through the table,
        // which is why the looper is drained before the badge is read.
        SystemMessageTable.insertSystemMessages(messages);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge text must equal the table's unread count at this moment, whatever other rows
        // the table holds, rather than a fixed 2.
        assertEquals(String.valueOf(SystemMessageTable.countUnreadMessages()), badge.getText().toString());
        // Marking every undeleted message read brings the unread count to zero; the badge then
        // hides with INVISIBLE, not GONE.
        SystemMessageTable.markMessagesRead(SystemMessageTable.queryUndeletedMessages());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void mallTilesOpenTheirShops() {
        MenuMallActivity mall = Robolectric.buildActivity(MenuMallActivity.class).setup().get();
        // Runs any work posted during setup so the tiles are settled before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        mall.findViewById(R.id.menu_item_suning).performClick();
        // getNextStartedActivity hands out started intents one at a time in order, so each
        // assertion reads the intent from the click just before it.
        assertEquals(ServiceSuNingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        mall.findViewById(R.id.menu_item_dongu).performClick();
        assertEquals(ServiceDonguActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
