/*
 * Drives the service screens through Robolectric with a signed-in test account, covering four
 * paths: the service manager's paged slots and choosing menu services, the long press that sets a
 * service's contact, the addresses the web screens load, and the title of the add screen.
 * startCore runs before every test, so each starts with an empty relative book. Screens that fill
 * in asynchronously are polled with TestApp.waitFor before anything is asserted. urlOf builds one
 * web screen with an optional category extra and reads back the last address its WebView loaded.
 */
package com.pelverel.nvideo.ui.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Community services against the backend stand-in: the manager, defining a service, the web pages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceScreensTest {

    @Before
    public void startCore() {
        TestApp.start(); // with room on the device for the app's files
        RelativeBookTable.clearAll(); // each test signs in a new account: its book starts empty
    }

    @Test
    public void managerChoosesAtMostThreeServicesForTheMenu() throws Exception {
        new TestApp().logIn();
        final ServiceManagerActivity manager = Robolectric.buildActivity(ServiceManagerActivity.class)
                .setup().get();
        final ViewPager pages = (ViewPager) manager.findViewById(R.id.service_types);
        // The adapter is set and the first slot exists only after the service list has been filled
        // in. Waiting on both keeps getCount and the clicks below from running against an empty
        // pager.
        TestApp.waitFor(() -> pages.getAdapter() != null && manager.findViewById(R.id.services_1) != null);
        // Five services at four a page split into pages of 4 and 1, which makes 2 pages.
        assertEquals(2, pages.getAdapter().getCount()); // five services, four a page

        // Each of the first three slots is clicked in turn. The wait for each one needs three
        // things: the slot is checked, it has a tag map, and that map's common_service_flag reads
        // "1".
        final int[] slots = { R.id.services_1, R.id.services_2, R.id.services_3 };
        for (final int id : slots) {
            manager.findViewById(id).performClick();
            // String.valueOf lets the flag match whether the map holds it as a number or as a
            // string.
            TestApp.waitFor(() -> ((Checkable) manager.findViewById(id)).isChecked()
                    && manager.findViewById(id).getTag() != null
                    && "1".equals(String.valueOf(((Map<?, ?>) manager.findViewById(id).getTag()).get("common_service_flag"))));
        }
        // A fourth one is refused on the screen, before any request.
        View fourth = manager.findViewById(R.id.services_4);
        fourth.performClick();
        // Idling the main looper runs the posted work, so the refusal toast exists before its text
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The expected text is service_num formatted with 3, which is the limit the fourth click
        // ran into.
        assertEquals(manager.getString(R.string.service_num, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void definesTheContactOfAServiceFromTheManager() throws Exception {
        // The returned string is what is typed into the phone field below, and it is also the base
        // of the stored relative_qid.
        final String other = new TestApp().logInWithRelative("Nurse");

        final ServiceManagerActivity manager = Robolectric.buildActivity(ServiceManagerActivity.class)
                .setup().get();
        // Waiting for the tag as well as the view means the slot is filled and its name text can
        // be read.
        TestApp.waitFor(() -> manager.findViewById(R.id.services_1) != null
                && manager.findViewById(R.id.services_1).getTag() != null);
        // The name is kept before the long press so that the confirm dialog's message can be
        // checked against it.
        String serviceName = ((TextView) manager.findViewById(R.id.services_1).findViewById(R.id.name)).getText().toString();
        manager.findViewById(R.id.services_1).performLongClick();
        // The long press opens a dialog holding a grid popup menu. Its item 0 leads to
        // AddRelativeByPhoneActivity.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ResourceIds2.getIdId("grid_popup_menu_view")) != null);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(ResourceIds2.getIdId("grid_popup_menu_view")))
                .performItemClick(null, 0, 0);

        // Building the screen from the intent that was actually started carries its extras, which
        // is why the title reads service_define.
        Intent byPhone = TestApp.nextStarted(AddRelativeByPhoneActivity.class);
        AddRelativeByPhoneActivity add = Robolectric.buildActivity(AddRelativeByPhoneActivity.class, byPhone)
                .setup().get();
        assertEquals(add.getString(R.string.service_define),
                ((TextView) add.findViewById(ResourceIds2.getIdId("activity_title"))).getText().toString());
        ((EditText) add.findViewById(R.id.edtnum)).setText(other);
        // The next button starts ServiceDefineActivity, which is built below from its own started
        // intent.
        add.findViewById(R.id.btnnext).performClick();

        final ServiceDefineActivity define = Robolectric.buildActivity(ServiceDefineActivity.class,
                TestApp.nextStarted(ServiceDefineActivity.class)).setup().get();
        GridView grid = (GridView) define.findViewById(R.id.grid_manager_main_area);
        // Exactly one entry is expected in the define grid for this account.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(ResourceIds2.getIdId("message"))).getText().toString()
                .contains(serviceName));
        confirm.findViewById(ResourceIds2.getIdId("positiveButton")).performClick();
        // Confirming finishes the define screen, and the test waits for that before reopening the
        // manager.
        TestApp.waitFor(define::isFinishing);

        // A newly built manager reads the services again, so the contact must come from stored
        // data rather than from the earlier screen.
        final ServiceManagerActivity again = Robolectric.buildActivity(ServiceManagerActivity.class)
                .setup().get();
        TestApp.waitFor(() -> again.findViewById(R.id.services_1) != null
                && again.findViewById(R.id.services_1).getTag() != null);
        // The stored relative_qid is the typed number with "1" appended.
        assertEquals(other + "1", ((Map<?, ?>) again.findViewById(R.id.services_1).getTag()).get("relative_qid"));
    }

    @Test
    public void webPagesOpenTheAddressesBuiltFromTheSettings() throws Exception {
        new TestApp().logIn();
        String server = "http://127.0.0.1:8080/";
        String user = ShareState.relativeId;
        // Most screens get a null category. Only the provider page gets "1", which comes back as
        // category=1 in its address.
        assertEquals(server + "doctor/index.html", urlOf(ServiceChunYuActivity.class, null));
        assertEquals(server + "external_web_server/chunyu/toVideoPage?userId=" + user + "&osType="
                + RuntimeEnvironment.getApplication().getString(R.string.service_company_name),
                urlOf(ServiceChunYuVideoActivity.class, null));
        assertEquals(server + "external_web_server/zhuomuniao/toServicePage?userId=" + user,
                urlOf(ServiceZhuoMuNiaoActivity.class, null));
        // The provider address adds the account's phone number as area and the lower-cased device
        // model as osType.
        assertEquals(server + "external_web_server/smartliving/toProviderPage?userId=" + user + "&area="
                + ShareState.phoneNumber + "&category=1&osType=" + Build.MODEL.toLowerCase(),
                urlOf(ServiceOfNwtActivity.class, "1"));
        // Only the beginning of these external addresses is compared.
        assertTrue(urlOf(ServiceSuNingActivity.class, null).startsWith("https://sucs.suning.com/"));
        assertTrue(urlOf(ServiceTongChengActivity.class, null).startsWith("https://m.ly.com/"));
        assertEquals("http://www.dongguyun.com/", urlOf(ServiceDonguActivity.class, null));

        // The doctor's page signs in first: its address carries the signature that the server gave.
        final Activity h5 = Robolectric.buildActivity(ServiceChunYuH5Activity.class).setup().get();
        final WebView web = (WebView) h5.findViewById(ResourceIds2.getIdId("webview"));
        // The sign-in finishes asynchronously, so the test waits until the WebView has loaded some
        // address.
        TestApp.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Finding no "null" in the address shows that no missing value was joined into it.
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("null"));
    }

    private static String urlOf(Class<? extends Activity> page, String category) {
        // A null category still puts the "category" key into the intent, with a null value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("category", category);
        Activity screen = Robolectric.buildActivity(page, intent).setup().get();
        WebView web = (WebView) screen.findViewById(ResourceIds2.getIdId("webview"));
        // The shadow returns the most recent address given to the WebView, or null if nothing was
        // loaded.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void addServiceShowsTheTitleItWasGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceAddActivity.class)
                .putExtra("title", "Housekeeping");
        // The title extra alone decides the text shown in activity_title.
        ServiceAddActivity screen = Robolectric.buildActivity(ServiceAddActivity.class, intent).setup().get();
        assertEquals("Housekeeping",
                ((TextView) screen.findViewById(ResourceIds2.getIdId("activity_title"))).getText().toString());
    }
}
