/*
 * Robolectric tests of the app's TV list, grid, pager and popup widgets, each built in a bare
 * activity and driven as a remote would drive it. show() puts one widget alone in a FrameLayout,
 * measures and lays it out at an exact size, and then drains the main looper. That fixes child
 * counts and pixel positions, and it means the selection callbacks that layout posts have already
 * run. Selection listeners append to the shared selected list, and each test asserts the exact
 * order of positions, draining the looper with idle() after every change before it looks.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.tv.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandardViewsTest {
    private Activity activity;
    /**
     * Positions in the order listeners reported them; JUnit makes a new test instance for each
     * test, so each test starts with this list empty.
     */
    private final List<Integer> selected = new ArrayList<Integer>();

    @Before
    public void setUp() {
        // A TV is moved by a remote: no touch mode, so lists keep a selection.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // setup() takes the activity through create, start and resume, so show() can set its
        // content view at once.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResourceIds2.init(activity.getApplicationContext());
    }

    /**
     * Lays the view out by hand rather than waiting for a frame: the root is measured at exactly
     * width by height and placed at the origin, and the child gets the same size through its
     * layout params.
     */
    private void show(View view, int width, int height) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new ViewGroup.LayoutParams(width, height));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // Layout posts selection callbacks instead of calling them, so the looper is drained here;
        // the grid test's first recorded 0 arrives at this point.
        idle();
    }

    /**
     * Runs every task already queued on the main looper; tests call it after each selection change
     * so that change's callback is in selected before they check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Appends each selected position to selected; a loss of selection is ignored.
     */
    private AdapterView.OnItemSelectedListener recorder() {
        return new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected.add(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    @Test
    public void pagerShowsItsPagesAndDotsTheSelectedOne() {
        // The point strip is turned on by the showPointStrip attribute, as a layout would set it,
        // not by a method call.
        ViewPagerWithPointStrip pager = new ViewPagerWithPointStrip(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.showPointStrip, "true").build());
        pager.setId(View.generateViewId());
        List<View> pages = new ArrayList<View>();
        for (String text : new String[] { "A", "B", "C" }) {
            TextView page = new TextView(activity);
            page.setText(text);
            pages.add(page);
        }
        pager.setAdapter(new ViewPagerAdapter(pages));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        show(pager, 300, 200);

        // Jumps without animation, so no page between 0 and 2 is reported; the assertion also
        // shows the initial page 0 was never reported.
        pager.setCurrentItem(2, false);
        assertEquals(Arrays.asList(2), selected);
        // The page view given to the adapter is itself added to the pager, not a copy of it.
        assertTrue(pages.get(2).getParent() == pager);

        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The pager scrolls its content one page width per page, so after the jump scrollX is 600
        // (2 × 300); shifting the canvas back by that amount brings what the pager draws for the
        // current page into the 300 px bitmap.
        canvas.translate(-pager.getScrollX(), 0);
        pager.draw(canvas);
        // Three dots 30 px apart, centred, 30 px above the bottom: 120, 150, 180. The current
        // page's dot (radius 6) reaches 4 px further than the others (radius 3).
        assertEquals(Color.YELLOW, bitmap.getPixel(184, 170));
        // The first dot, at 120, is yellow as well: every dot has the same colour and only its
        // size marks the current page.
        assertEquals(Color.YELLOW, bitmap.getPixel(120, 170));
        // x = 124 is 4 px from the centre of a radius-3 dot, so it lies outside that dot, while x
        // = 184 lies inside the radius-6 dot centred at 180.
        assertFalse(bitmap.getPixel(124, 170) == Color.YELLOW);
    }

    /**
     * Three items in three columns of a 600 px grid fill one row, so the left and right keys
     * change the column within that row.
     */
    @Test
    public void gridShowsItsItemsAndKeepsFocusOnTheLastOne() {
        StandardGridView grid = new StandardGridView(activity);
        grid.setNumColumns(3);
        grid.setAdapter(new LayoutAdapter<String>(activity, Arrays.asList("one", "two", "three"),
                R.layout.os_list_dialog_list_item));
        grid.setOnItemSelectedListener(recorder());
        show(grid, 600, 200);

        // Each adapter item has a child view, since one row fits in the 200 px height.
        assertEquals(3, grid.getChildCount());
        // The adapter inflates the given row layout for each item and writes the item's string
        // into that row's textView.
        assertEquals("two", ((TextView) grid.getChildAt(1).findViewById(R.id.textView)).getText());

        grid.setSelection(2);
        idle();
        // onKeyDown is called directly, so only the grid's own key handling runs, with no focus
        // search in the window.
        grid.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT));
        idle();
        assertEquals(1, grid.getSelectedItemPosition());
        grid.setSelection(2);
        idle();
        // Traced: 0 from the first layout, 2 from setSelection, 1 from the left key, and 2 again
        // from the second setSelection.
        assertEquals(Arrays.asList(0, 2, 1, 2), selected);
        // Right on the last item is swallowed, so focus does not leave the grid.
        assertTrue(grid.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        // The swallowed key leaves the selection where it was.
        assertEquals(2, grid.getSelectedItemPosition());
    }

    /**
     * Two rows fit in 400 px. The selector's colour follows focus, and the test calls the list's
     * own focus listener directly so the check does not depend on which view the window focuses.
     */
    @Test
    public void listShowsItsItemsAndHighlightsTheSelectionOnlyWithFocus() {
        StandardListView list = new StandardListView(activity);
        list.setAdapter(new LayoutAdapter<String>(activity, Arrays.asList("one", "two"),
                R.layout.os_list_dialog_list_item));
        list.setOnItemSelectedListener(recorder());
        show(list, 300, 400);
        assertEquals(2, list.getChildCount());

        list.setSelection(1);
        idle();
        // 0 is the selection the first layout makes with touch mode off; 1 comes from
        // setSelection.
        assertEquals(Arrays.asList(0, 1), selected);
        list.getOnFocusChangeListener().onFocusChange(list, true);
        // The selector is a ColorDrawable whose colour the focus listener switches.
        assertEquals(activity.getColor(R.color.list_select),
                ((ColorDrawable) list.getSelector()).getColor());
        list.getOnFocusChangeListener().onFocusChange(list, false);
        assertEquals(activity.getColor(R.color.list_item_content),
                ((ColorDrawable) list.getSelector()).getColor());
    }

    /**
     * Builds the menu with a title and three texts, shows it, and reads its rows through the
     * list's adapter.
     */
    @Test
    public void listPopupMenuListsItsTextsAndReportsTheChosenOne() {
        final List<Integer> clicked = new ArrayList<Integer>();
        ListPopupMenu menu = new ListPopupMenu(activity, "Layout", 1, null,
                new String[] { "N x M", "1 + 7", "1 + 0" }, new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        clicked.add(position);
                    }
                });
        menu.show();
        idle();

        assertEquals("Layout", ((TextView) menu.findViewById(R.id.list_popup_menu_title)).getText());
        ListView list = (ListView) menu.findViewById(R.id.list_popup_menu_view);
        assertEquals(3, list.getAdapter().getCount());
        // getView with no view to reuse builds a new row for position 2, apart from whatever rows
        // the list has laid out.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("1 + 0", ((TextView) row.findViewById(R.id.list_popup_menu_item_text)).getText());
        // No images were given: the image view of a row is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.list_popup_menu_item_image).getVisibility());

        // performItemClick hands the click to the listener given to the constructor, which records
        // position 2.
        list.performItemClick(row, 2, 2);
        assertEquals(Arrays.asList(2), clicked);
    }
}
