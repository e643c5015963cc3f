/*
 * A RelativeLayout whose two XML constructors both prepare a yellow paint with a 10-pixel stroke,
 * while drawing is left to the parent class.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BorderLinearLayout extends RelativeLayout{
	
	private Paint borderPaint;

	public BorderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	
	public BorderLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		  super(context, attrs, defStyle);
		  initPaint();
		}
 
 
	/**
	 * Called from each constructor, so the paint exists before any draw.
	 */
	protected void initPaint() {
		borderPaint = new Paint();
		borderPaint.setColor(Color.YELLOW);
		borderPaint.setStrokeWidth(10.0f);
	}
 
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
}
