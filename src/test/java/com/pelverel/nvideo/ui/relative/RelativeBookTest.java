/*
 * Runs the relatives book end to end against the backend through TestApp sessions: adding by phone
 * through a name dialog and a check screen, listing and renaming in RelativeBookActivity2 and
 * RelativeBookActivity, deleting through a confirm dialog or a long-press menu, and remote
 * centre-key handling. RelativeBookTable keys each relative by its qid, the phone number with "1"
 * appended, and the country code "86". Screens update from server answers, so almost every check
 * goes through TestApp.waitFor.
 */
package com.pelverel.nvideo.ui.relative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivity;
import com.pelverel.nvideo.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The relatives book against the backend stand-in: add by phone, list, view, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class RelativeBookTest {

    @Before
    public void clearBook() {
        RelativeBookTable.clearAll(); // each test signs in a new account: its book starts empty
    }

    /**
     * Polls until the newest dialog is showing and contains viewId, then returns it; requiring
     * viewId tells the wanted dialog apart from an earlier one that is still on record.
     */
    static Dialog dialogWith(final int viewId) throws Exception {
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void addsARelativeByPhoneAfterTheCheckAndDeletesIt() throws Exception {
        String other = TestApp.newPhone();
        new TestApp().logIn(other);
        AddRelativeByPhoneActivity add = Robolectric.buildActivity(AddRelativeByPhoneActivity.class)
                .setup().get();
        ((EditText) add.findViewById(R.id.edtnum)).setText(other);
        add.findViewById(R.id.btnnext).performClick();

        Dialog name = dialogWith(R.id.relative_name_text);
        // The dialog shows the number with the country code 86 in front and no separator.
        assertEquals("86" + other, ((TextView) name.findViewById(R.id.relative_phone_number_text)).getText().toString());
        ((EditText) name.findViewById(R.id.relative_name_text)).setText("Grandma");
        name.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();

        // The check screen is built from the intent that confirming the name started, so it
        // receives the name typed in the dialog.
        CheckRelativeOfPhoneActivity check = Robolectric.buildActivity(CheckRelativeOfPhoneActivity.class,
                TestApp.nextStarted(CheckRelativeOfPhoneActivity.class)).setup().get();
        assertEquals("Grandma", text(check, R.id.name));
        check.findViewById(R.id.btn_complate).performClick();

        // The book is updated from the server's answer, then the book opens on the new relative.
        final RelativeBookActivity2 book = Robolectric.buildActivity(RelativeBookActivity2.class,
                TestApp.nextStarted(RelativeBookActivity2.class)).setup().get();
        TestApp.waitFor(() -> book.findViewById(R.id.relative_name) != null
                && "Grandma".equals(text(book, R.id.relative_name)));
        // Once the new relative is shown, its call button is visible.
        assertEquals(View.VISIBLE, book.findViewById(R.id.relative_call_tv).getVisibility());

        book.findViewById(R.id.relative_delete).performClick();
        // Confirms the delete in the dialog that the delete button opened.
        ShadowDialog.getLatestDialog().findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        TestApp.waitFor(() -> book.findViewById(R.id.no_data_text).getVisibility() == View.VISIBLE);
        // The deletion also reaches the local table: the qid other + "1" with code 86 is gone.
        assertFalse(RelativeBookTable.hasRelative(other + "1", "86"));
    }

    @Test
    public void renamesATvRelativeInTheBook() throws Exception {
        // logInWithRelative returns the relative's number; the table is polled because the
        // relative arrives from the server after sign-in.
        final String other = new TestApp().logInWithRelative("Uncle");
        TestApp.waitFor(() -> RelativeBookTable.hasRelative(other + "1", "86"));
        final RelativeBookActivity2 book = Robolectric.buildActivity(RelativeBookActivity2.class).setup().get();
        TestApp.waitFor(() -> book.findViewById(R.id.relative_name) != null);
        book.findViewById(R.id.relative_modify_name).performClick();
        // The rename dialog holds its EditText as the first child of the view named content, which
        // is reached by resource name.
        Dialog rename = dialogWith(ResourceIds2.getIdId("content"));
        ((EditText) ((ViewGroup) rename.findViewById(ResourceIds2.getIdId("content"))).getChildAt(0)).setText("UncleTom");
        rename.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        TestApp.waitFor(() -> "UncleTom".equals(text(book, R.id.relative_name)));
    }

    @Test
    public void aClosedBookHearsNoMoreOfTheBook() throws Exception {
        TestApp device = new TestApp();
        final String other = device.logInWithRelative("Uncle");
        TestApp.waitFor(() -> RelativeBookTable.hasRelative(other + "1", "86"));
        ActivityController<RelativeBookActivity2> book = Robolectric.buildActivity(RelativeBookActivity2.class).setup();
        TestApp.waitFor(() -> book.get().findViewById(R.id.relative_name) != null);
        // The book runs through pause, stop and destroy before any further change to the book
        // happens.
        book.pause().stop().destroy();

        // Another relative is added while the book is closed.
        final String second = TestApp.newPhone();
        // The same device registers a second number, and addRelative adds it to the book as Aunt.
        device.register(second, null);
        TestApp.addRelative(second, "Aunt");
        TestApp.waitFor(() -> RelativeBookTable.hasRelative(second + "1", "86"));
        // No assertion follows: idling 1500 ms lets any pending book updates run, and the test
        // passes as long as none of them fails against the destroyed screen.
        TestApp.idle(1500);
    }

    @Test
    public void refusesAnEmptyOrUnknownNumber() throws Exception {
        new TestApp().logIn();
        final AddRelativeByPhoneActivity add = Robolectric.buildActivity(AddRelativeByPhoneActivity.class)
                .setup().get();
        // With an empty number, clicking next shows a tip dialog carrying relative_tophone.
        add.findViewById(R.id.btnnext).performClick();
        Dialog tip = dialogWith(ResourceIds2.getIdId("message"));
        assertEquals(add.getString(R.string.relative_tophone),
                ((TextView) tip.findViewById(ResourceIds2.getIdId("message"))).getText().toString());
        tip.dismiss();

        // Not a mobile number: the next button does not take the focus, and the server refuses it.
        ((EditText) add.findViewById(R.id.edtnum)).setText("12345");
        assertFalse(add.findViewById(R.id.btnnext).isFocused());
        add.findViewById(R.id.btnnext).performClick();
        // tvstate gains text once the server's refusal arrives, and the screen stays open.
        TestApp.waitFor(() -> text(add, R.id.tvstate).length() > 0);
        assertFalse(add.isFinishing());
    }

    @Test
    public void listsViewsRenamesAndDeletesARelative() throws Exception {
        final String other = new TestApp().logInWithRelative("Uncle");
        TestApp.waitFor(() -> RelativeBookTable.hasRelative(other + "1", "86"));

        final RelativeBookActivity book = Robolectric.buildActivity(RelativeBookActivity.class).setup().get();
        // Waiting on the tag, not just the view, ensures the slot already holds its RecordInfo
        // when it is read.
        TestApp.waitFor(() -> book.findViewById(R.id.relative_1) != null
                && book.findViewById(R.id.relative_1).getTag() instanceof RecordInfo);
        final View slot = book.findViewById(R.id.relative_1);
        assertEquals("Uncle", ((TextView) slot.findViewById(R.id.name)).getText().toString());
        // With a single relative, the second slot is hidden (INVISIBLE).
        assertEquals(View.INVISIBLE, book.findViewById(R.id.relative_2).getVisibility());

        // View the relative and rename it: the book shows the new name from the server's answer.
        RecordInfo shown = (RecordInfo) slot.getTag();
        shown.setDisplayLabel("86"); // the country code, which this book does not read
        // The view page is built from an intent that carries the slot's RecordInfo under
        // mCurrentRelative.
        Intent view = new Intent(book, RelativeViewActivity.class).putExtra("mCurrentRelative", shown);
        RelativeViewActivity page = Robolectric.buildActivity(RelativeViewActivity.class, view).setup().get();
        assertEquals("Uncle", text(page, R.id.name));
        page.findViewById(R.id.bt2).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((ViewGroup) rename.findViewById(ResourceIds2.getIdId("content"))).getChildAt(0);
        input.setText("UncleTom");
        rename.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        // The view page shows the new name at once, while the book's slot changes only after the
        // server answers, hence the wait.
        assertEquals("UncleTom", text(page, R.id.name));
        TestApp.waitFor(() -> "UncleTom".equals(((TextView) slot.findViewById(R.id.name)).getText().toString()));

        // Delete from the long-press menu of the relative's terminal.
        final ViewGroup details = (ViewGroup) book.findViewById(R.id.relative_detail_container);
        TestApp.waitFor(() -> details.getChildCount() > 0 && details.getChildAt(0).getVisibility() == View.VISIBLE);
        // Long-pressing the terminal view opens a grid menu; clicking item 1, the second entry,
        // deletes the relative.
        details.getChildAt(0).performLongClick();
        GridView menu = (GridView) dialogWith(ResourceIds2.getIdId("grid_popup_menu_view"))
                .findViewById(ResourceIds2.getIdId("grid_popup_menu_view"));
        assertNotNull(menu.getAdapter());
        menu.performItemClick(null, 1, 1);
        TestApp.waitFor(() -> book.findViewById(R.id.no_data_text).getVisibility() == View.VISIBLE);
        assertFalse(RelativeBookTable.hasRelative(other + "1", "86"));
    }

    @Test
    public void aCentreKeyHeldForTheMenuLeavesLaterPressesAsClicks() throws Exception {
        final String other = new TestApp().logInWithRelative("Uncle");
        TestApp.waitFor(() -> RelativeBookTable.hasRelative(other + "1", "86"));
        final RelativeBookActivity book = Robolectric.buildActivity(RelativeBookActivity.class).setup().get();
        final ViewGroup details = (ViewGroup) book.findViewById(R.id.relative_detail_container);
        TestApp.waitFor(() -> details.getChildCount() > 0 && details.getChildAt(0).getVisibility() == View.VISIBLE);
        details.getChildAt(0).requestFocus(); // the remote moves to the relative's terminal

        // Centre held for 3 s: the terminal's menu opens.
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The hold is timed on the wall clock: 3000 ms pass between key down and key up before the
        // menu is expected.
        long held = System.currentTimeMillis();
        TestApp.waitFor(() -> System.currentTimeMillis() - held >= 3000);
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The menu is dismissed; the next down and up pair must still count as a plain click,
        // whatever the long press left behind.
        dialogWith(ResourceIds2.getIdId("grid_popup_menu_view")).dismiss();

        // A later short press is a click again: it calls the relative.
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent call = TestApp.nextStarted(NVideoSipCallOutActivity.class);
        // The call goes to the relative's qid, its number with "1" appended.
        assertEquals(other + "1", call.getStringExtra("relative_qid"));
    }
}
