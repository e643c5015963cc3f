package com.pelverel.nvideo.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

/** 动画辅助类 */
public class ZoomAnimatorHelper {
    private ObjectAnimator xZoomAni;
    private ObjectAnimator yZoomAni;
    private AnimatorSet animatorSet;

    /**
     * Scales both axes together over 200 ms, e.g. start 1.0 and end 1.2 enlarge the target by 20%.
     */
    public ZoomAnimatorHelper(float start, float end) {
        xZoomAni = new ObjectAnimator();
        yZoomAni = new ObjectAnimator();

        xZoomAni.setPropertyName("scaleX");
        yZoomAni.setPropertyName("scaleY");
        xZoomAni.setDuration(200);
        yZoomAni.setDuration(200);
        xZoomAni.setFloatValues(start, end);
        yZoomAni.setFloatValues(start, end);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(xZoomAni, yZoomAni);
    }

    public void start() {
        animatorSet.start();
    }

    /**
     * Jumps straight to the end values instead of stopping midway.
     */
    public void end() {
        animatorSet.end();
    }

    /**
     * The target needs scaleX and scaleY setters, e.g. a View, and must be set before start().
     */
    public void setTarget(Object target) {
        xZoomAni.setTarget(target);
        yZoomAni.setTarget(target);
    }
}
