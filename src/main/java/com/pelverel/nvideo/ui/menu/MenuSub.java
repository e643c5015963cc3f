/*
 * Base fragment for grid menus. A subclass supplies a layout, its item ids and default scale
 * values. This class inflates the layout, tags each item with its position and registers itself
 * for clicks and, when scaling is enabled, for focus changes. Focus gain and loss run two reusable
 * ZoomScaleEffect animators on the item, and a subclass may adjust their ranges per item through
 * applyFocusScale.
 */
package com.pelverel.nvideo.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ZoomScaleEffect;

import java.util.List;
import java.util.Map;

public abstract class MenuSub extends BaseMenuFragment implements
		View.OnClickListener, View.OnFocusChangeListener {

        private ZoomScaleEffect focusGainAnimator;
	private ZoomScaleEffect focusLossAnimator;
	/**
	 * Read from the "index" argument and set as the root view's tag; stays 0 when there are no
	 * arguments.
	 */
	private int index;
	
	protected abstract int getLayoutId();

	protected abstract int[] getItemIds();

	protected abstract boolean applyDefaultScale(float[] scaleFrom, float[] scaleTo);

	public void updateItems(int msgId, List<Map<String, Object>> object) {
	}

	protected void bindItems(View root) {
		int[] ids = getItemIds();
		for (int index = 0; index < ids.length; index++) {
			View item = root.findViewById(ids[index]);
			// Each item's tag is its position in getItemIds.
			item.setTag(index);
			item.setOnClickListener(this);
			// Focus listeners are attached only when applyDefaultScale returned true in onCreate,
			// which runs before onCreateView.
			if(focusGainAnimator != null && focusLossAnimator != null) {
                            item.setOnFocusChangeListener(this);
                        }
		}
	}
	
	public void setMissedCallCount(int count) {
	    View root = getView();
	    if (root == null) {
	        return;
	    }
	    TextView textView = (TextView) root.findViewById(R.id.missed_call_text);
	    if (count > 0) {
	        // Counts above 99 show as "99", e.g. 150 displays "99", while zero or less hides the
	        // badge with GONE.
	        count = Math.min(count, 99);
	        textView.setVisibility(View.VISIBLE);
	        textView.setText(String.valueOf(count));
	    } else {
	        textView.setVisibility(View.GONE);
	    }
	}

	/**
	 * Shared scratch arrays that applyDefaultScale and applyFocusScale write into. The first holds
	 * the range later passed to setScaleX and the second the range passed to setScaleY.
	 */
	float[] scaleFrom;
        float[] scaleTo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (null != args) {
			index = args.getInt("index");
		}

		scaleFrom = new float[2];
		scaleTo = new float[2];
		if(applyDefaultScale(scaleFrom, scaleTo)) {
                        focusGainAnimator = new ZoomScaleEffect(scaleFrom[0], scaleFrom[1], scaleTo[0], scaleTo[1]);
                        // The loss animator reverses both ranges, e.g. defaults of 1.0 and 1.15
                        // make gain run from 1.0 to 1.15 and loss run from 1.15 to 1.0.
                        focusLossAnimator = new ZoomScaleEffect(scaleFrom[1], scaleFrom[0], scaleTo[1], scaleTo[0]);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layout = getLayoutId();
		View view = inflater.inflate(layout, null);
                bindItems(view);
                view.setTag(index);
		return view;
	}

	// implements View.OnClickListener
	@Override
	public void onClick(View v) {

	}

	// implements View.OnFocusChangeListener
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (focusGainAnimator != null && focusLossAnimator != null) {
			if (!hasFocus) {
				// Cancelling first stops a running animation before its ranges and target are
				// changed.
				focusLossAnimator.cancel();
				if(applyFocusScale(v.getId(), scaleFrom, scaleTo)) {
                                        // The ranges are swapped here, so loss runs from the
                                        // per-item size back to its start.
                                        focusLossAnimator.setScaleX(scaleFrom[1], scaleFrom[0]);
                                        focusLossAnimator.setScaleY(scaleTo[1], scaleTo[0]);
				}
				focusLossAnimator.setTarget(v);
				focusLossAnimator.start();
			} else {
				focusGainAnimator.cancel();
                                if(applyFocusScale(v.getId(), scaleFrom, scaleTo)) {
                                        focusGainAnimator.setScaleX(scaleFrom[0], scaleFrom[1]);
                                        focusGainAnimator.setScaleY(scaleTo[0], scaleTo[1]);
                                }
				focusGainAnimator.setTarget(v);
				focusGainAnimator.start();
			}
		}
	}
	
	/**
	 * The default returns false, leaving each animator with the ranges set in onCreate.
	 */
	protected boolean applyFocusScale(int viewId, float[] scaleFrom, float[] scaleTo) {
	        return false;
	}
	
}
