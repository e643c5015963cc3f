/*
 * applyLayout is the only entry point. It measures the area, asks the subclass for one cell per
 * picture, then moves each view with FrameLayout margins or hides it. The picture list always
 * starts with the remote layout, followed by the channel views in their given order, so channel
 * view i is picture i + 1 and takes cell i + 1. The local layout is placed last and brought to the
 * front so it draws over the other pictures.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * Places the pictures of a meeting on the screen: the main channel (the remote layout) and the
 * views of the secondary channels take the cells that the subclass lays out, spacing pixels apart.
 * This terminal's own picture (the local layout) takes the cell of its channel, or else a small
 * box in the bottom right corner in the preview's shape. All views sit in frame layouts that fill
 * the same screen area.
 */
abstract class MateSelector {

    protected final Context context;
    protected final int spacing;

    MateSelector(Context context, int spacing) {
        this.context = context;
        this.spacing = spacing;
    }

    /**
     * The cells of count pictures on a width x height area, the main channel first. A null cell
     * hides its picture.
     */
    protected abstract Rect[] arrange(int count, int width, int height);

    void applyLayout(boolean isMainChannel, ViewGroup remoteLayout, List<View> channelViews,
            Map<String, NgnAVSession> channelSessions, int selectedIndex, ViewGroup localLayout,
            int[] previewSize) {
        if (remoteLayout == null || localLayout == null) {
            return;
        }
        int[] area = areaOf(remoteLayout);
        List<View> pictures = new ArrayList<View>();
        pictures.add(remoteLayout);
        pictures.addAll(channelViews);
        Rect[] cells = arrange(pictures.size(), area[0], area[1]);

        // the own picture replaces the picture of this terminal's channel
        int own = isMainChannel ? 0 : (selectedIndex >= 0 ? selectedIndex + 1 : -1);
        // When the index is out of range or its cell is hidden, the own picture goes to the corner
        // box instead. Example: selectedIndex 2 gives own 3, so channel view 2 is hidden and the
        // local layout takes cells[3].
        if (own < 0 || own >= pictures.size() || own >= cells.length || cells[own] == null) {
            own = -1;
        }
        for (int i = 0; i < pictures.size(); i++) {
            // Pictures beyond the returned cells, and the picture of the own channel, are made
            // invisible.
            place(pictures.get(i), i == own ? null : (i < cells.length ? cells[i] : null));
        }

        Rect ownCell = own >= 0 ? cells[own] : cornerBox(area[0], area[1], previewSize);
        place(localLayout, ownCell);
        localLayout.bringToFront();
    }

    /**
     * previewSize is read as width, then height; without a usable one the box is 4:3. On 1280 x
     * 720 with spacing 10 and a 640 x 480 preview, w = 256 and h = 192, giving a box from (1014,
     * 518) to (1270, 710).
     */
    private Rect cornerBox(int width, int height, int[] previewSize) {
        int w = width / 5;
        int h = w * 3 / 4;
        if (previewSize != null && previewSize.length > 1 && previewSize[0] > 0 && previewSize[1] > 0) {
            h = w * previewSize[1] / previewSize[0];
        }
        return new Rect(width - spacing - w, height - spacing - h, width - spacing, height - spacing);
    }

    /**
     * A parent with zero width or height, as before its first layout, or no parent at all, falls
     * back to the display size in pixels.
     */
    private int[] areaOf(View view) {
        View parent = (View) view.getParent();
        int width = parent == null ? 0 : parent.getWidth();
        int height = parent == null ? 0 : parent.getHeight();
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[] { width, height };
    }

    private static void place(View view, Rect cell) {
        if (cell == null) {
            // A hidden view keeps its old layout params.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        // LEFT | TOP gravity makes the margins count from the top left corner of the frame layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cell.width(), cell.height(),
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = cell.left;
        params.topMargin = cell.top;
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
    }
}
