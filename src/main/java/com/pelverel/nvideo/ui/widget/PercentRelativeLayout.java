/*
 * A RelativeLayout with the same percentage sizing as the frame variant, plus two optional focus
 * hooks. A ViewPicker may replace the view that focus search would move to, and an
 * OffsetCalculator may rewrite the direction of an incoming focus request. With neither hook set,
 * focus behaves as in RelativeLayout.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
    private final PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);
    
    private ViewPicker focusSearcher;
    private OffsetCalculator focusDispatcher;

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }
    
    @Override
    public View focusSearch(View focused, int direction) {
    	View view = super.focusSearch(focused, direction);
    	// The picker gets the focused view, the direction and the framework's candidate, and
    	// whatever it returns, null included, becomes the result.
    	return focusSearcher == null ? view : focusSearcher.pickView(focused, direction, view);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }
    
    /**
     * Overridable hook for default child params; the default fills the parent in both directions.
     */
    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentHelper.handleMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures a second time only when the helper asks for it after the first pass.
        if (percentHelper.needsRemeasure()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        percentHelper.handleLayout();
    }
    
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
    	// The calculator gets this layout, the requested direction and the previous focus rect,
    	// and its result is passed on as the direction.
    	final int dispatchedDirection = focusDispatcher == null 
    			? direction 
    			: focusDispatcher.calculateOffset(this, direction, previouslyFocusedRect);
    	return super.requestFocus(dispatchedDirection, previouslyFocusedRect);
    }
    
    /**
     * Passing null restores plain direction handling.
     */
    public void setFocusDispatcher(OffsetCalculator dispatcher) {
    	this.focusDispatcher = dispatcher;
    }
    
    /**
     * Passing null keeps the framework's focus search result.
     */
    public void setFocusSearcher(ViewPicker picker) {
    	this.focusSearcher = picker;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // XML-inflated params read their percentages here. Params built from a width and
            // height get an empty info only when getPercentInfo is first called.
            percentInfo = PercentLayoutHelper.createPercentInfo(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentInfo() {
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Width and height attributes are handed to the helper rather than read by
            // RelativeLayout.
            PercentLayoutHelper.applyBaseAttributes(this, a, widthAttr, heightAttr);
        }
    }
}
