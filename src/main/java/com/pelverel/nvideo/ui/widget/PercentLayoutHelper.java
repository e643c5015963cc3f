/*
 * A host ViewGroup calls handleMeasure before measuring its children, needsRemeasure after, and
 * handleLayout once laid out; createPercentInfo and applyBaseAttributes serve while its
 * LayoutParams are inflated. Each child's PercentLayoutInfo carries both the fractions and a saved
 * copy of the written sizes, and an applied flag ties the two calls together: apply saves once,
 * restore puts back once. Children whose LayoutParams don't implement PercentLayoutParams, or that
 * have no info, are left untouched.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.tv.R;

/**
 * Sizes the children of a percent layout from fractions of the parent's size. Before each measure
 * the children's sizes and margins are set from their percent info; after layout the values
 * written in the layout are put back, so the next measure starts from them again.
 */
public class PercentLayoutHelper {

    /** Implemented by the LayoutParams of a percent layout. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentInfo();
    }

    /** Fractions of the parent's width (left, right) or height (top, bottom); below 0 means unset. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;

        /** The values of the layout, kept while the percent ones are applied. */
        final ViewGroup.MarginLayoutParams preserved = new ViewGroup.MarginLayoutParams(0, 0);
        /**
         * True between apply and restore; keeps a second apply in the same cycle from saving
         * percent-derived sizes as the layout's own.
         */
        private boolean applied;

        void apply(ViewGroup.LayoutParams lp, int parentWidth, int parentHeight) {
            // Only the first apply after a restore saves lp, so measuring twice before layout
            // still keeps the values from the layout file.
            if (!applied) {
                preserved.width = lp.width;
                preserved.height = lp.height;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                    preserved.setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
                }
                applied = true;
            }
            if (widthPercent >= 0) {
                // Math.round of the fraction times the parent size: parentWidth 300 with
                // widthPercent 0.25 gives 75; an unset (-1) fraction keeps the layout value.
                lp.width = Math.round(parentWidth * widthPercent);
            }
            if (heightPercent >= 0) {
                lp.height = Math.round(parentHeight * heightPercent);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lp;
                // Left and right margins scale with the width, top and bottom with the height;
                // margins are only touched when lp carries them.
                if (leftMarginPercent >= 0) {
                    m.leftMargin = Math.round(parentWidth * leftMarginPercent);
                }
                if (topMarginPercent >= 0) {
                    m.topMargin = Math.round(parentHeight * topMarginPercent);
                }
                if (rightMarginPercent >= 0) {
                    m.rightMargin = Math.round(parentWidth * rightMarginPercent);
                }
                if (bottomMarginPercent >= 0) {
                    m.bottomMargin = Math.round(parentHeight * bottomMarginPercent);
                }
            }
        }

        void restore(ViewGroup.LayoutParams lp) {
            // Without a prior apply nothing is saved, so restore does nothing; clearing applied
            // lets the next measure save again.
            if (applied) {
                lp.width = preserved.width;
                lp.height = preserved.height;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) lp).setMargins(preserved.leftMargin,
                            preserved.topMargin, preserved.rightMargin, preserved.bottomMargin);
                }
                applied = false;
            }
        }
    }

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * Reads the percent attributes of a child in a layout file; null when it has none.
     */
    public static PercentLayoutInfo createPercentInfo(Context context, AttributeSet attrs) {
        // getFraction with base and pbase 1 turns "50%" into 0.5 and leaves a missing attribute at
        // -1, the unset marker.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
        PercentLayoutInfo info = new PercentLayoutInfo();
        info.widthPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
        info.heightPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
        info.leftMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
        info.topMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginTopPercent, 1, 1, -1f);
        info.rightMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginRightPercent, 1, 1, -1f);
        info.bottomMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginBottomPercent, 1, 1, -1f);
        // Null is returned when the child set none of the styleable's attributes, so plain
        // children carry no info.
        boolean any = a.getIndexCount() > 0;
        // The index count is read before recycle, since the TypedArray must not be used
        // afterwards.
        a.recycle();
        return any ? info : null;
    }

    /**
     * Reads layout_width and layout_height, which a child sized by percent may leave out (0).
     */
    public static void applyBaseAttributes(ViewGroup.LayoutParams params, TypedArray a,
            int widthAttr, int heightAttr) {
        // With a default of 0, a missing layout_width or layout_height reads as 0 rather than an
        // error; the percent values give the size during measure.
        params.width = a.getLayoutDimension(widthAttr, 0);
        params.height = a.getLayoutDimension(heightAttr, 0);
    }

    public void handleMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fractions are of the content area: a 1000 px spec with 20 px padding on each side
        // gives 960.
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft()
                - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop()
                - host.getPaddingBottom();
        for (int i = 0, n = host.getChildCount(); i < n; i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.apply(host.getChildAt(i).getLayoutParams(), width, height);
            }
        }
    }

    /**
     * True when a child sized by percent did not fit its content; it then wraps its content and
     * the host measures again.
     */
    public boolean needsRemeasure() {
        boolean remeasure = false;
        for (int i = 0, n = host.getChildCount(); i < n; i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = infoOf(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only a dimension the layout wrote as WRAP_CONTENT falls back; children sized
            // match_parent or in pixels keep the percent size even when flagged too small.
            if (info.widthPercent >= 0 && info.preserved.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                // lp is changed directly, not through apply, so the saved values stay those of the
                // layout and handleLayout restores them.
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
            if (info.heightPercent >= 0 && info.preserved.height == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
        }
        return remeasure;
    }

    public void handleLayout() {
        for (int i = 0, n = host.getChildCount(); i < n; i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                // Putting the layout values back after layout means the next handleMeasure saves
                // and scales from them, not from the last pass's results.
                info.restore(host.getChildAt(i).getLayoutParams());
            }
        }
    }

    private static PercentLayoutInfo infoOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Only LayoutParams that implement PercentLayoutParams carry info; any other child yields
        // null and is skipped by every pass.
        return lp instanceof PercentLayoutParams ? ((PercentLayoutParams) lp).getPercentInfo() : null;
    }
}
