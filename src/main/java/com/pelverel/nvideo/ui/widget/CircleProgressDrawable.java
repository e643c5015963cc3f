/*
 * Draws a round countdown badge: a filled disc, a number with a label above it, and a round-capped
 * stroke arc whose length follows a progress fraction. setProgress and setShowNumber only store a
 * value and call invalidateSelf, so the next draw picks it up. One Paint is reused for every
 * shape, with its style, color and text size reset before each one, so the order of steps in draw
 * matters.
 */
package com.pelverel.nvideo.ui.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircleProgressDrawable extends Drawable {
	private Paint paint = new Paint();
	private RectF arcBounds = new RectF();
	private int showNumber;
	private int strokeWidth, fillColor, strokeColor, textColor;
	private float sweepAngle;
	private String label;

	public CircleProgressDrawable(int strokeWidth, int fillColor,
			int strokeColor, int showNumber, int textColor, String label) {
		super();
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.showNumber = showNumber;
		// The ring starts full.
		this.sweepAngle = 360f;
		this.textColor = textColor;
		this.label = label;
	}

	/**
	 * The ring's share of a full circle, from 1 to 0. Set by the start screen's animator.
	 */
	public void setProgress(float fraction) {
		this.sweepAngle = fraction * 360f;
		invalidateSelf();
	}

	/**
	 * The number shown in the ring. Set by the start screen's animator.
	 */
	public void setShowNumber(int number) {
		this.showNumber = number;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int min = 0;
		if(bounds.height()>bounds.width())
			min = bounds.width();
		else
			min = bounds.height();
		// min / 2 is integer division, done before the float scaling. For bounds of 200 by 300,
		// min is 200, radius is 100*0.75*0.937 = 70.275 and radiusInner is 100*0.5625 = 56.25,
		// which gives a number size of 45 and a label size of 33.75.
		float radius = min / 2 * 0.75f * 0.937f;
		float radiusInner = min / 2 * 0.75f * 0.75f;
		float sX = (bounds.width() - (radius * 2)) / 2;// top-left of the circle's bounding square
		float sY = (bounds.height() - (radius * 2)) / 2;

		// Background circle
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL	);
		paint.setColor(fillColor);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

		paint.setTextSize(radiusInner * 2 * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textColor);
		float textX = bounds.centerX();
		// Subtracting half of ascent plus descent centres the glyphs on the middle line. The
		// number is then moved down by radiusInner/3 and the label up by radiusInner/2.
		float textY = bounds.centerY() - (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(Integer.toString(showNumber), textX, textY
				+ radiusInner / 3, paint);
		paint.setTextSize(radiusInner * 2 * 0.3f);
		canvas.drawText(label, textX, textY - radiusInner / 2, paint);
		// Animation progress
		int halfWidth = strokeWidth / 2;
		paint.setColor(strokeColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The arc rectangle is inset by half the stroke width so the stroke stays inside the
		// disc's square.
		arcBounds.set(sX + halfWidth, sY + halfWidth, sX + radius * 2
				- halfWidth, sY + radius * 2 - halfWidth);
		// Android measures angles clockwise from three o'clock, so a start at 89 degrees puts the
		// start of the arc at the bottom, and a sweep of 360 closes the ring.
		canvas.drawArc(arcBounds, 89, sweepAngle, false, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Ignored
	}

	@Override
	public int getOpacity() {
		return paint.getAlpha();
	}
}
