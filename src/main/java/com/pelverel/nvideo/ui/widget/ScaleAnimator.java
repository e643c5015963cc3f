package com.pelverel.nvideo.ui.widget;

/**
 * The zoom effect of the service pages, under the name those pages use.
 */
public class ScaleAnimator extends ZoomScaleEffect {
    public ScaleAnimator(float start, float end) {
        super(start, end);
    }
}
