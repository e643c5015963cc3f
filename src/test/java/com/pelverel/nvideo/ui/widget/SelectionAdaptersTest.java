/*
 * Checks two list adapters by calling getView directly with no recycled view. The multi-selection
 * test passes rows as maps with relative keys, in letter order, and a check listener that records
 * the tag of the box that was toggled. It then checks the letter headers, the check state and the
 * section lookup. The country test puts CountryListAdapter in a StandardGridView and reads the
 * text of one cell.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.CountryListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectionAdaptersTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a newly built activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * is_checked sets the row's starting box state, and flags is always 0 here.
     */
    private static HashMap<String, Object> relative(String name, String letter, boolean checked) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("relative_name", name);
        map.put("first_letter", letter);
        map.put("relative_qid", "1380000000" + name.length());
        map.put("flags", 0);
        map.put("is_checked", checked);
        return map;
    }

    @Test
    public void multiSelectionListShowsLetterGroupsAndReportsTheToggledRow() {
        // The avatars of this older list are looked up through ResourceManager, set up as the
        // older application class does.
        ResourceManager.init(activity.getApplication());
        // The rows come in letter order, A, A, B, which is what the header checks below depend on.
        List<HashMap<String, Object>> rows = Arrays.asList(relative("Ann", "A", false),
                relative("Amy", "A", true), relative("Bob", "B", false));
        final List<Object> toggled = new ArrayList<Object>();
        MultiSelectionListAdapter adapter = new MultiSelectionListAdapter(activity,
                R.layout.os_multi_selection_list_item, rows,
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton box, boolean checked) {
                        toggled.add(box.getTag());
                    }
                }, true);

        View[] views = new View[3];
        for (int i = 0; i < 3; i++) {
            // A null convertView means each call inflates a new row view.
            views[i] = adapter.getView(i, null, null);
        }
        assertEquals("Amy", ((TextView) views[1].findViewById(R.id.item_name)).getText().toString());
        // The letter header shows on the first row of each letter only.
        assertEquals(View.VISIBLE, views[0].findViewById(R.id.catalog).getVisibility());
        assertEquals(View.GONE, views[1].findViewById(R.id.catalog).getVisibility());
        assertEquals("B", ((TextView) views[2].findViewById(R.id.catalog)).getText().toString());
        CheckBox box = (CheckBox) views[1].findViewById(R.id.check_box);
        assertEquals(true, box.isChecked());

        // Clearing the list means only the click below is counted, not any call made while the
        // rows were bound.
        toggled.clear();
        box.performClick();
        assertEquals(1, toggled.size());
        // assertSame shows that the box's tag is the row's own map.
        assertSame(rows.get(1), toggled.get(0));
        // Bob is the third row, at index 2, so section 'B' starts at position 2.
        assertEquals(2, adapter.getPositionForSection('B'));
    }

    @Test
    public void countryGridShowsEachCountryWithItsCode() {
        List<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> china = new HashMap<String, String>();
        china.put("country_name", "China");
        china.put("country_code", "86");
        countries.add(china);

        StandardGridView grid = new StandardGridView(activity);
        CountryListAdapter adapter = new CountryListAdapter(activity, countries);
        grid.setAdapter(adapter);
        // The grid is passed as the parent of the cell.
        View cell = adapter.getView(0, null, grid);

        assertEquals(1, adapter.getCount());
        assertEquals("China", ((TextView) cell.findViewById(R.id.country_name)).getText().toString());
        // The code text is the country_code_add string followed directly by "86".
        assertEquals(activity.getString(R.string.country_code_add) + "86",
                ((TextView) cell.findViewById(R.id.country_code)).getText().toString());
    }
}
