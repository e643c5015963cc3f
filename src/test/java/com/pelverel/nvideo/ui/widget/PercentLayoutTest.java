/*
 * Checks the percent layouts by measuring and laying them out at fixed sizes. measureAndLayout
 * passes EXACTLY specs so the parent's size is fixed, then lays the view out from the origin. The
 * first test parses percent attributes into LayoutParams as inflation would and lays out twice at
 * different sizes. The second test shows that plain sizes pass through unchanged.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PercentLayoutTest {

    private static void measureAndLayout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void sizesChildrenFromTheParentsSizeOnEveryMeasure() {
        PercentRelativeLayout layout = new PercentRelativeLayout(RuntimeEnvironment.getApplication());
        // A child as a layout file declares it: percents only, no layout_width or layout_height.
        PercentRelativeLayout.LayoutParams lp = layout.generateLayoutParams(
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.layout_widthPercent, "50%")
                        .addAttribute(R.attr.layout_heightPercent, "25%")
                        .addAttribute(R.attr.layout_marginLeftPercent, "10%")
                        .build());
        View child = new TextView(RuntimeEnvironment.getApplication());
        layout.addView(child, lp);

        // At 400 by 200: 50% of 400 gives a width of 200, 25% of 200 gives a height of 50, and 10%
        // of 400 gives a left margin of 40.
        measureAndLayout(layout, 400, 200);
        assertEquals(200, child.getWidth());
        assertEquals(50, child.getHeight());
        assertEquals(40, child.getLeft());
        // The declared values are back after layout, so the next measure starts from them.
        assertEquals(0, lp.width);

        // Doubling the parent gives 400, 100 and 80. These hold only if the percents are applied
        // again, not kept from the first pass.
        measureAndLayout(layout, 800, 400);
        assertEquals(400, child.getWidth());
        assertEquals(100, child.getHeight());
        assertEquals(80, child.getLeft());
    }

    @Test
    public void leavesChildrenWithoutPercentsAsDeclared() {
        PercentFrameLayout layout = new PercentFrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // The child is 120 pixels wide and match_parent high, so its height comes from the
        // parent's 200.
        layout.addView(child, new PercentFrameLayout.LayoutParams(120, ViewGroup.LayoutParams.MATCH_PARENT));

        measureAndLayout(layout, 400, 200);
        assertEquals(120, child.getWidth());
        assertEquals(200, child.getHeight());
    }
}
