/*
 * Draws the image with a vertical fade. The content goes into an offscreen layer and is then
 * masked by a gradient, so it runs from partly opaque at the top to transparent lower down.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示ImageView倒影效果
 */
public class ReflectImageView extends ImageView {
	
	private LinearGradient gradient;
	private Paint paint;

    //重写三个构造方法
    public ReflectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ReflectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReflectImageView(Context context) {
		super(context);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		int layer = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		
		Rect clip = canvas.getClipBounds();
		
		// Built on the first draw from that draw's clip and reused after that. With top 0 and
		// height 100, alpha falls from 0x70 at y 0 to 0 at y 80, and CLAMP keeps it at 0 below.
		if(gradient == null){
			//x0, y0, x1, y1  
	        gradient = new LinearGradient(
	        		0, 
	        		clip.top, 
	        		0, 
	        		(int) (clip.top + clip.height()*0.8f), 
	        		0x70000000, 
	        		0,
	        		Shader.TileMode.CLAMP );
		}
        
        // Set up shader  
        if(paint == null){
        	paint = new Paint();  
        	paint.setShader(gradient);  
        	// DST_IN keeps the drawn image scaled by the gradient's alpha, which is why the image
        	// is drawn into its own layer first.
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));  
        }
        
        canvas.drawRect(clip, paint);
        canvas.restoreToCount(layer);
    }
}
