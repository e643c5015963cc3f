/*
 * Steps the guide's ViewPager with D-pad key events. The tests check the page index, the last
 * page's button, finishing with RESULT_OK, and the automatic page timer. Each test gets a freshly
 * set up guide from open. press dispatches a full key down and up pair and idles the main looper,
 * so the page change has happened before page() reads the current item.
 */
package com.pelverel.nvideo.ui.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideManagerActivityTest {
    /**
     * A new instance per test, built in open.
     */
    private GuideManagerActivity guide;

    @Before
    public void open() {
        // The guide is activity class 7 of the program's context.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                NVideoContext.getInstance().getActivityClass(7));
        guide = (GuideManagerActivity) Robolectric.buildActivity(GuideManagerActivity.class, intent)
                .setup().get();
    }

    private void press(int keyCode) {
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Both halves are sent, so handlers acting on either key down or key up see the press.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int page() {
        return ((ViewPager) guide.findViewById(R.id.guide_page_manager)).getCurrentItem();
    }

    @Test
    public void rightPagesThroughAndEndsTheGuide() {
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // One right press moves from page 0 to page 1.
        assertEquals(1, page());
        // Centre ends the guide only on the last page.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(guide.isFinishing());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, page());
        // Index 2 is the last page; its button is visible there.
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_page_3_btn).getVisibility());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right on the last page ends the guide instead of paging on.
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void leftStopsAtTheFirstPage() {
        // Left on page 0 stays on 0.
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, page());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // Right then left comes back to 0, never below it.
        assertEquals(0, page());
    }

    @Test
    public void pagesAdvanceByThemselvesEveryFourSeconds() {
        // Each 4.1 s idle passes one four-second tick: first page 0 to 1, then 1 to 2.
        TestApp.idle(4100);
        assertEquals(1, page());
        TestApp.idle(4100);
        assertEquals(2, page());
    }
}
