/*
 * Tests the TV main menu: which activity each tile starts, focus scaling, the missed-call badge,
 * the update check against the test backend, and finishInstance. openMenu builds the menu as
 * activity class 6 and drains every activity it started on its own. click can then treat the next
 * started intent as the one the tile opened. The update tests log in through a new TestApp and
 * build a second menu from the first one's intent, since the check runs as that menu starts. One
 * of them places a build file where the backend serves it and deletes it afterwards.
 */
package com.pelverel.nvideo.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.service.ServiceChunYuVideoActivity;
import com.pelverel.nvideo.ui.service.ServiceOfNwtActivity;
import com.pelverel.nvideo.ui.service.ServiceSuNingActivity;
import com.pelverel.nvideo.ui.widget.StandardDialogActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuMainTest {
    private Application app;
    private MenuMain menu;

    @Before
    public void openMenu() {
        app = RuntimeEnvironment.getApplication();
        // The main menu is activity class 6 of the program's context.
        Intent intent = new Intent(app, NVideoContext.getInstance().getActivityClass(6));
        menu = (MenuMain) Robolectric.buildActivity(MenuMain.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Empty loop body: each call removes one intent until the queue is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drops what the menu itself started
        }
    }

    private Intent click(int id) {
        menu.findViewById(id).performClick();
        // Null if the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void serviceTilesOpenWhatTheyName() {
        assertEquals(MenuVideoActivity.class.getName(),
                click(R.id.menu_item_shipintonghua).getComponent().getClassName());
        assertEquals(MenuMoreActivity.class.getName(),
                click(R.id.menu_item_setting).getComponent().getClassName());
        assertEquals(ServiceChunYuVideoActivity.class.getName(),
                click(R.id.menu_item_jiankang).getComponent().getClassName());
        assertEquals(ServiceSuNingActivity.class.getName(),
                click(R.id.menu_item_shangcheng).getComponent().getClassName());
        Intent care = click(R.id.menu_item_yanglao);
        assertEquals(ServiceOfNwtActivity.class.getName(), care.getComponent().getClassName());
        // menu_item_yanglao passes category 0, and menu_item_lianmeng passes category 4.
        assertEquals("0", care.getStringExtra("category"));
        assertEquals("4", click(R.id.menu_item_lianmeng).getStringExtra("category"));
        // The account line opens the "more" pages.
        assertEquals(MenuMoreActivity.class.getName(),
                click(R.id.layout).getComponent().getClassName());
    }

    @Test
    public void focusedTileGrowsAndShrinksBack() {
        View care = menu.findViewById(R.id.menu_item_yanglao);
        View call = menu.findViewById(R.id.menu_item_shipintonghua);
        // Focus starts the grow animation; 1 s of idle time lets it finish.
        care.requestFocus();
        TestApp.idle(1000);
        // This tile grows to 107% wide and 115% high; the video call tile to 107% both ways.
        assertEquals(1.07f, care.getScaleX(), 0.001f);
        assertEquals(1.15f, care.getScaleY(), 0.001f);
        call.requestFocus();
        TestApp.idle(1000);
        // Once it loses focus, menu_item_yanglao is back at scale 1.
        assertEquals(1.0f, care.getScaleY(), 0.001f);
        assertEquals(1.07f, call.getScaleY(), 0.001f);
    }

    @Test
    public void missedCallCountIsCappedAndHiddenAtZero() {
        // The badge is set through the sub-menu page, but it lives in the menu's layout.
        MenuSub page = menu.subMenu;
        TextView badge = (TextView) menu.findViewById(R.id.missed_call_text);
        // 150 is shown as 99, the highest value the badge prints.
        page.setMissedCallCount(150);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99", badge.getText().toString());
        page.setMissedCallCount(0);
        // At zero the badge is hidden rather than showing 0.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void updateCheckOffersNothingWithoutANewerBuild() throws Exception {
        // A menu opened by a logged-in TV: its update check goes to the backend.
        new TestApp().logIn();
        // A second menu on the same intent; its startup runs the update check.
        Robolectric.buildActivity(MenuMain.class, menu.getIntent()).setup();
        TestApp.run(2);
        // Every started activity is checked, and none may be the standard dialog.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(StandardDialogActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void updateCheckOffersTheNewerBuildInTheBackendsFolder() throws Exception {
        // The file name holds the next build number and the version name: with build number 41 it
        // is nvideo-42-9.0.apk.
        File build = new File(System.getProperty("java.io.tmpdir"),
                "nvideo-backend/nvideo-" + (AppConfig.getBuildNumber() + 1) + "-9.0.apk");
        Map<String, Object> offer;
        new TestApp().logIn();
        try {
            // 3000 zero bytes, the size the offer and the download must report.
            Files.write(build.toPath(), new byte[3000]);
            Robolectric.buildActivity(MenuMain.class, menu.getIntent()).setup();
            // The app starts its update prompt (dialog 10) for the build, which the backend serves.
            Intent prompt = TestApp.nextStarted(StandardDialogActivity.class);
            assertEquals(10, prompt.getIntExtra("dialog_id", 0));
            // The offer arrives as a serialized ServerMessage extra and is read back as a map.
            offer = ServerMessage.wrap(prompt.getSerializableExtra("ServerMessage")).getObjectAsMap();
            // The download must read the whole file while it still exists, so it stays inside the
            // try.
            try (InputStream download = new URL((String) offer.get("download_url")).openStream()) {
                assertEquals(3000, download.readAllBytes().length);
            }
        } finally {
            // Deleted in finally, so a failed test leaves no newer build behind for the no-update
            // test.
            build.delete();
        }
        // Must match the 9.0 in the file name and the 3000 bytes written.
        assertEquals("9.0", offer.get("app_version_name"));
        assertEquals(3000, ((Number) offer.get("file_size")).intValue());
    }

    @Test
    public void finishInstanceClosesTheMenuOnce() {
        // Static call: it finishes the current menu and clears MenuMainAbstract.current.
        MenuMainAbstract.finishInstance();
        assertEquals(true, menu.isFinishing());
        assertNull(MenuMainAbstract.current);
    }
}
