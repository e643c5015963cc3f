/*
 * Clips ImageView's drawing to a circle centred in the padded content area before the normal
 * drawing runs.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to the largest circle that fits inside its padding.
 */
public class RoundImageView extends ImageView {
    /**
     * One Path reused for every draw, reset and rebuilt each time so size changes are picked up.
     */
    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        clip.reset();
        // The radius is half the shorter side: a 100 by 60 content area gives a circle of radius
        // 30 centred in it.
        clip.addCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // save and restore confine the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
