/*
 * Opens the country code picker from the class the context maps to 4 and checks that its
 * first-letter tabs are in strictly rising order, with one pager page per tab. It then clicks
 * United States on the U page and reads the picked country back from the result intent.
 */
package com.pelverel.nvideo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ViewPagerAdapter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesListActivityTest {

    @Test
    public void picksACodeAndReturnsIt() {
        // The picker is activity class 4 of the program's context.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                NVideoContext.getInstance().getActivityClass(4));
        CountryCodesListActivity picker = (CountryCodesListActivity) Robolectric
                .buildActivity(CountryCodesListActivity.class, intent).setup().get();
        // Idling the main looper runs the posted work, so the tabs and pages are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // One tab for each first letter, in order, and one page of countries for each tab.
        LinearLayout letters = (LinearLayout) picker.findViewById(R.id.first_letter_container);
        ViewPager pager = (ViewPager) picker.findViewById(R.id.view_pager);
        ViewPagerAdapter pages = (ViewPagerAdapter) pager.getAdapter();
        assertEquals(letters.getChildCount(), pages.getCount());
        // u stays -1 when no tab reads U, and the page lookup below is then given -1.
        int u = -1;
        for (int i = 0; i < letters.getChildCount(); i++) {
            String letter = ((TextView) letters.getChildAt(i)).getText().toString();
            // Requiring compareTo above zero, not at least zero, also fails on a repeated letter.
            assertTrue(i == 0 || letter.compareTo(
                    ((TextView) letters.getChildAt(i - 1)).getText().toString()) > 0);
            if ("U".equals(letter)) {
                u = i;
            }
        }
        GridView grid = (GridView) pages.getViews().get(u);
        for (int i = 0; i < grid.getCount(); i++) {
            Map<?, ?> country = (Map<?, ?>) grid.getItemAtPosition(i);
            // Every item on the U page must start with U, so a country filed under the wrong page
            // fails even when it is not the one clicked.
            assertEquals("U", country.get("first_letter"));
            if ("United States".equals(country.get("country_name"))) {
                // The loop goes on after the click, so the items after United States are still
                // checked for their letter.
                grid.performItemClick(null, i, i);
            }
        }

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the whole country map as a serializable extra, and for United States
        // the code must be 1 and the short name US.
        Map<?, ?> picked = (Map<?, ?>) shadowOf(picker).getResultIntent()
                .getSerializableExtra("list_of_country_code");
        assertEquals("1", picked.get("country_code"));
        assertEquals("US", picked.get("short_country_name"));
    }
}
