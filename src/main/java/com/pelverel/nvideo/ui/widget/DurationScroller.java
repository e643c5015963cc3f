/*
 * A Scroller whose scrolls always last the duration stored through setDuration, 200 ms unless
 * changed, because both startScroll overloads pass that stored value on.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    private int duration = 200;
    
    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    @Override  
    public void startScroll(int startX, int startY, int dx, int dy) {  
        super.startScroll(startX, startY, dx, dy, duration);  
    }  
    
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored in favour of the stored one.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

}
