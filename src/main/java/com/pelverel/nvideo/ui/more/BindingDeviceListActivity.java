/*
 * Lists the devices bound to the account in a ViewPager, with a row of radio buttons as page
 * markers. The user checks devices and unbinds them after confirming. initViews requests the list
 * (96). Code-1 responses to 95, 96 and 97 all carry the current list and go through showBindings,
 * so an unbind refreshes the pager and markers. Checked state is kept in the adapter, which
 * itemListener updates on each click.
 */
package com.pelverel.nvideo.ui.more;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.PageListenerAdapter;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.ui.widget.ZoomScaleEffect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BindingDeviceListActivity extends
		AbstractStandardActivity
		implements View.OnClickListener {
	
	private ViewPager devicePager;
	private RadioGroup markGroup;
	private DevicePagerAdapter adapter;
	private List<Map<String, Object>> bindingList = new ArrayList<Map<String, Object>>();
	
	private View contentView;
	private View emptyView;
	
	/**
	 * Each row starts with one of the method codes handled in onServerMessage, followed by two
	 * further values.
	 */
	@Override
	public int[][] getMethodCodes() {
		return new int[][]{
			{96,
				0, 1},
			{97,
				1, 1},
			{95,
				0, 0}
		};
	}
	
	/**
	 * The list is cleared first. A null or empty result shows the empty view and leaves the
	 * adapter and markers untouched. Otherwise the adapter is set again, which resets the pager,
	 * and the markers are rebuilt to match.
	 */
	private void showBindings(List<Map<String, Object>> bindings) {
		bindingList.clear();
		if (bindings == null || bindings.isEmpty()) {
			contentView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		bindingList.addAll(bindings);
		contentView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		
		adapter.setDevices(bindingList);
		devicePager.setAdapter(adapter);
		updateMarkers();
	}

	@Override
	public void onServerMessage(int method, ServerMessage message) {
		switch (method) {
		case 95:
		case 96:
		case 97:
			if (1 == message.getCode()) {
				// 更新数据
				showBindings(message.getDataAsMapList());
			}
			break;
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.binding_divice_list_activity);
		devicePager = (ViewPager) findViewById(R.id.binding_devices);
		devicePager.setOnPageChangeListener(pageListener);
		markGroup = (RadioGroup) findViewById(R.id.mark_container);
		
		contentView = findViewById(R.id.content_container);
		emptyView = findViewById(R.id.no_data_text);
		adapter = new DevicePagerAdapter(itemListener);
		findViewById(R.id.unbinding).setOnClickListener(this);
		
		ServerMessageDispatcher.sendMessage(96);
	}

	@Override
	protected int getTitleResId() {
		return R.string.binding_manager;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.unbinding:
			// With nothing checked, only a toast is shown and no dialog opens.
			String[] ids = adapter.getCheckedIds();
			if (ids == null || ids.length == 0) {
				ToastUtils.showToast(R.string.binding_manager_no);
				return;
			}
			confirmUnbind(ids);
			break;
		}
	}
	
	/**
	 * Both buttons share one listener; only the positive button sends 97 with the checked qids as
	 * list_of_contact_qid.
	 */
	private void confirmUnbind(final String[] ids) {
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("list_of_contact_qid", Arrays.asList(ids));
					ServerMessageDispatcher.sendMessage(97, param);
					break;
				}
			}
		};
		dialog = new CustomAlertDialog.Builder(this)
				.setTitle(R.string.tip)
				.setMessage(R.string.confirm_unbinding)
				.setPositiveButton(R.string.ok, ocl)
				.setNegativeButton(R.string.cancel, ocl).show();
	}
	
	/**
	 * Existing marker children are reused and extra ones created, each given its page index as id
	 * so markGroup.check(index) selects it. With 5 children and 3 pages, markers 0–2 show and 3–4
	 * are hidden. With 2 children and 4 pages, two new ones are appended.
	 */
	private void updateMarkers() {
		int total = adapter.getCount();
		int count = markGroup.getChildCount();
		for (int i = 0; i < total; i++) {
			View v = null;
			if (i < count) {
				v = markGroup.getChildAt(i);
			} else {
				v = new RadioButton(this);
				int width = getResources().getDimensionPixelSize(R.dimen.px_30);
				int margin = getResources().getDimensionPixelSize(R.dimen.px_10);
				RadioGroup.LayoutParams rlp = new RadioGroup.LayoutParams(width, width);
				rlp.rightMargin = margin;
				((RadioButton) v).setButtonDrawable(R.drawable.circle_bg);
				// Markers take no focus, so key navigation stays on the pager items.
				v.setFocusable(false);
				markGroup.addView(v, rlp);
			}
			v.setId(i);
			v.setVisibility(View.VISIBLE);
		}
		for (int i = total; i < count; i++) {
			markGroup.getChildAt(i).setVisibility(View.GONE);
		}
		
		// Selects the first marker, matching the pager's first page after the adapter is set.
		markGroup.check(0);
	}
	
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			// Keeps the marker row in step with the visible page.
			markGroup.check(arg0);
		}
	};
	
	private PageListenerAdapter.Listener itemListener = new PageListenerAdapter.Listener() {
		
		 private ZoomScaleEffect zoomIn = new ZoomScaleEffect(1.0f, 1.2f);
	     private ZoomScaleEffect zoomOut = new ZoomScaleEffect(1.2f, 1.0f);
	     
		@Override
		public boolean onViewLongClick(View arg0) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void onViewClick(View v) {
			// The clicked item must be Checkable and tagged with its device map; its relative_qid
			// and new checked state are recorded in the adapter.
			boolean checked = ((Checkable) v).isChecked();
			Map<String, Object> entity = (Map<String, Object>) v.getTag();
			String qid = entity.get("relative_qid").toString();
			adapter.setDeviceChecked(qid, checked);
		}
		
		@Override
		public void onViewFocusChange(View v, boolean hasFocus) {
			// The focused item scales from 1.0 to 1.2, and the one losing focus scales back. Both
			// effects are reused, so each is reset before it runs.
			v.setSelected(hasFocus);
			View scaleView = v.findViewById(R.id.scale_container);
			ZoomScaleEffect scale = hasFocus ? zoomIn : zoomOut;
	        scale.reset();
	        scale.apply(scaleView);
	        scale.start();
		}
		
		@Override
		public boolean onViewKey(View v, int keyCode, KeyEvent event) {
			// Returning false leaves key and long-click events unconsumed.
			return false;
		}
	};
}
