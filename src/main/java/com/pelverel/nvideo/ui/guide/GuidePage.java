/*
 * Shows one full-page picture in a support-library fragment; the picture id has to be set before
 * the view is created.
 */
package com.pelverel.nvideo.ui.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 引导页: one guide picture filling the page.
 */
public final class GuidePage extends Fragment {

    private int imageResId;
    private ImageView imageView;

    /**
     * The id is only read in onCreateView, so a call after the view exists changes nothing on
     * screen.
     */
    public void setImageResId(int resId) {
        imageResId = resId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        // FIT_XY stretches the picture to fill the page without keeping its proportions.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(imageResId);
        return imageView;
    }

    /**
     * Drops the picture so its bitmap can be freed when the guide closes.
     */
    public void release() {
        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView = null;
        }
    }
}
