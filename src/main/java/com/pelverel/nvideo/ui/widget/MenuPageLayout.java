/*
 * Builds a rows-by-columns grid of menu cells from styled attributes. The attributes name four
 * parallel arrays (ids, icons, texts and backgrounds) and give the row and column counts. Each
 * cell is inflated, sized as a percentage of the layout and placed with RelativeLayout rules
 * against cells already placed. A cell scales up when it gains focus and back down when it loses
 * it.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelverel.nvideo.tv.R;

import java.lang.reflect.Array;

public class MenuPageLayout extends PercentRelativeLayout {
	
	private ZoomScaleEffect focusScaleUp;
	private ZoomScaleEffect focusScaleDown;

	public MenuPageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, com.pelverel.nvideo.res.ResourceTable.Styleable.menu_fragment_view);
		final int idsId = a.getResourceId(0, 0);
		final int iconsId = a.getResourceId(1, 0);
		final int textsId = a.getResourceId(2, 0);
		final int bgsId = a.getResourceId(3, 0);
		
		Resources res = getResources();
		final TypedArray ids = res.obtainTypedArray(idsId);
		final TypedArray icons = res.obtainTypedArray(iconsId);
		final TypedArray backgrounds = res.obtainTypedArray(bgsId);
		final String [] texts = res.getStringArray(textsId);
		
		int len = ids.length();
		// Each cell reads entry r * columns + c, so besides matching each other the arrays need at
		// least rows * columns entries.
		if (icons.length() != len || texts.length != len || backgrounds.length() != len) {
			throw new IllegalArgumentException("各种数组长度必须相等");
		}
		
		final int rows = a.getInteger(4, 0);
		final int columns = a.getInteger(5, 0);
		
		if (rows <= 0 || columns <= 0) {
			throw new IllegalArgumentException("ROW和COLUMN必须大于0");
		}
		
		/*
		 * 获取每个格子的宽度和高度（百分比）。
		 */
		float percentX = 0.96F / columns;
		// Cells share 96% of each side. With the 2% top-left margin, 2% is left after the last
		// cell; for example, 3 columns give 0.32 each.
		float percentY = 0.96F / rows;
		
		final int[] dims = new int[]{
				rows, columns	
		};
		
		// Creates a View[rows][columns] array so later cells can reference earlier ones by row and
		// column.
		View[][] cells = (View[][]) Array.newInstance(View.class, dims);
		
		/*
		 * 焦点变化时，触发和取消特效。
		 */
		focusScaleUp = new ZoomScaleEffect(1.0f, 1.06f, 1.0f, 1.08f);
		// One shared pair of effects serves all cells, and each focus change resets the effect and
		// attaches it to the view involved. The second effect uses the first's values in reverse
		// order, which undoes the scale-up.
		focusScaleDown = new ZoomScaleEffect(1.06f, 1.0f, 1.08f, 1.0f);
		
		View.OnFocusChangeListener focusDispatcher = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					focusScaleDown.reset();
					focusScaleDown.attach(v);
					focusScaleDown.start();
				} else {
					focusScaleUp.reset();
					focusScaleUp.attach(v);
					focusScaleUp.start();
				}
			}
		};
		
		for (int r = 0; r < rows; r ++) {
			for (int c = 0, pos, cellId; c < columns; c ++) {
				pos = (r * columns)+ c;
				final View view = View.inflate(context, R.layout.menu_fragment_item, null);
				cells[r][c] = view;
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				PercentLayoutHelper.PercentLayoutInfo info = lp.getPercentInfo();
				
				// Only the top-left cell gets margins. The rest of row 0 chains right of its left
				// neighbour, and column 0 stacks below the cell above. Inner cells take their left
				// edge from row 0 and their top from column 0.
				if (r == 0) {
					if (c == 0) {
						//左上角
						info.leftMarginPercent = 0.02f;
						info.topMarginPercent = 0.02f;
					} else {
						View base = cells[r][0];
						View left = cells[r][c - 1];
						lp.addRule(ALIGN_TOP, base.getId());
						lp.addRule(RIGHT_OF, left.getId());
					}
				} else if (c == 0) {
					//第一列
					View base = cells[0][c];
					View above = cells[r - 1][c];
					lp.addRule(ALIGN_LEFT, base.getId());
					lp.addRule(BELOW, above.getId());
				} else {
					View byRow = cells[0][c];
					View byCol = cells[r][0];
					lp.addRule(ALIGN_LEFT, byRow.getId());
					lp.addRule(ALIGN_TOP, byCol.getId());
				}
				info.widthPercent = percentX;
				info.heightPercent = percentY;
				
				// The rules above refer only to cells from earlier iterations, whose ids are
				// already set, so setting this cell's id after its rules is enough.
				cellId = ids.getResourceId(pos, 0);
				view.setId(cellId);
				
				TextView item = (TextView) view.findViewById(R.id.menu_item_content);
				item.setBackgroundResource(backgrounds.getResourceId(pos, 0));
				item.setCompoundDrawablesWithIntrinsicBounds(icons.getDrawable(pos), null, null, null);
				item.setText(texts[pos]);
				view.setOnFocusChangeListener(focusDispatcher);
				
				addView(view, lp);
			}
		}
		
		// TypedArrays are recycled once all cells are built; the string array needs no recycling.
		ids.recycle();
		icons.recycle();
		backgrounds.recycle();
		a.recycle();
	}
}
