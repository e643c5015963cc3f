/*
 * ViewPager that can paint a row of page dots over its pages, switched on by the first attribute
 * of its styleable. draw paints the pages first and then the dots, so the dots stay on top.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ViewPagerWithPointStrip extends ViewPager {

    /**
     * Read from index 0 of the styleable array, defaulting to false, so dots are off unless the
     * attribute is set.
     */
    private boolean showDots;

    private Paint dotPaint;

    public ViewPagerWithPointStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs,
                com.pelverel.nvideo.res.ResourceTable.Styleable.ViewPagerWithPointStrip);
        showDots = a.getBoolean(0, false);
        a.recycle();
    }

    private void drawDots(Canvas canvas) {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            // No dots for zero or one page. The Paint is created once on first use and reused for
            // later frames.
            if (count > 1) {
                if (dotPaint == null) {
                    dotPaint = new Paint();
                    dotPaint.setColor(Color.YELLOW);
                    dotPaint.setStrokeWidth(5);
                }

                // Draw dots
                int selectedItem = getCurrentItem();

                int width = getWidth();
                int height = getHeight();
                // The scroll offsets are added because the canvas is in scrolled content
                // coordinates; without them the dots would slide away with the pages.
                int scrollX = getScrollX();
                int scrollY = getScrollY();

                int pointSize = 30;
                int pointY = height - pointSize;
                // Centres the row: with width 1080 and 4 pages, pointX is (1080 - 90) / 2 = 495,
                // giving dots at 495, 525, 555 and 585, centred on 540.
                int pointX = (width - (count - 1) * pointSize) / 2;
                for (int i = 0; i < count; i++) {
                    // The current page's dot has radius 6 and the others 3, drawn 30 px above the
                    // bottom edge.
                    canvas.drawCircle(scrollX + pointX + i * pointSize, scrollY + pointY,
                            i == selectedItem ? 6f : 3f, dotPaint);
                }
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (showDots) {
            drawDots(canvas);
        }
    }
}
