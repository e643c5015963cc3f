/*
 * Two ObjectAnimators, one for scaleX and one for scaleY, are played together by one AnimatorSet.
 * The constructor fixes the 200 ms duration; setScaleX, setScaleY and setTarget reconfigure the
 * animators in place, and start, end and cancel drive the set. To reuse the effect on another
 * view, cancel first, then call setTarget before the next start.
 */
package com.pelverel.nvideo.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** 动画辅助类 */
public class ZoomScaleEffect {
    private ObjectAnimator xZoomAni;
    private ObjectAnimator yZoomAni;
    private AnimatorSet animatorSet;

    /**
     * Scales both axes together over 200 ms, e.g. start 1.0 and end 1.2 enlarge the target by 20%.
     */
    public ZoomScaleEffect(float start, float end) {
        this(start, end, start, end);
    }

    /**
     * Scales X from startX to endX and Y from startY to endY, together over 200 ms.
     */
    public ZoomScaleEffect(float startX, float endX, float startY, float endY) {
        xZoomAni = new ObjectAnimator();
        yZoomAni = new ObjectAnimator();

        xZoomAni.setPropertyName("scaleX");
        yZoomAni.setPropertyName("scaleY");
        xZoomAni.setDuration(200);
        yZoomAni.setDuration(200);
        xZoomAni.setFloatValues(startX, endX);
        yZoomAni.setFloatValues(startY, endY);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(xZoomAni, yZoomAni);
    }

    /**
     * Replaces the X animator's start and end values, which the next start() uses.
     */
    public void setScaleX(float start, float end) {
        xZoomAni.setFloatValues(start, end);
    }

    public void setScaleY(float start, float end) {
        yZoomAni.setFloatValues(start, end);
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
     * Stops a running animation where it is, so the effect can be pointed at another view.
     */
    public void cancel() {
        animatorSet.cancel();
    }

    /**
     * Same as cancel(); the target and values stay as they were.
     */
    public void reset() {
        cancel();
    }

    /**
     * The target needs scaleX and scaleY setters, e.g. a View, and must be set before start().
     */
    public void setTarget(Object target) {
        xZoomAni.setTarget(target);
        yZoomAni.setTarget(target);
    }

    /**
     * attach and apply both only set the target; neither starts the animation.
     */
    public void attach(View view) {
        setTarget(view);
    }

    public void apply(View view) {
        setTarget(view);
    }
}
