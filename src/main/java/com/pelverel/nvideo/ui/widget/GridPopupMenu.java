/*
 * Shows a dialog with a titled grid of image items, optionally with captions, and passes item
 * clicks to the caller's listener. Only one menu is tracked at a time: each constructor dismisses
 * the menu held in the static currentInstance and takes its place. show() displays the dialog,
 * then installs the layout, fills the grid and sets up the window. A handler then closes the
 * dialog once 3 seconds pass without a key press, and key presses refresh lastTouchTime.
 */
package com.pelverel.nvideo.ui.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;

import java.util.ArrayList;
import java.util.HashMap;

public final class GridPopupMenu extends AlertDialog
{
	private String title;
	private int selectedIndex;
	private String[] itemTexts;
	private int[] itemImages;
	private int itemCount;
	private AdapterView.OnItemClickListener itemClickListener;
	private Context context;
	private StandardGridView gridView;

	/**
	 * The last constructed menu; dismissCurrent closes and forgets it.
	 */
	private static GridPopupMenu currentInstance;
	/** 跟踪目前正在显示的对话框, 用于超时自动关闭 */
	private Dialog shownDialog;

	/**
	 * Time in milliseconds of the last key press or of window setup, compared by the timeout
	 * handler.
	 */
	private long lastTouchTime = 0;

	/** 对话框3秒钟无按键操作之后自动关闭 */
	@SuppressLint("HandlerLeak") 
	private Handler timeoutHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x01: {
				if (shownDialog != null) {
					// Polls every 3 seconds rather than rescheduling on each key, so closing
					// happens 3 to 6 seconds after the last key: a key at 2.5 s defers the check
					// at 3 s, and the check at 6 s closes.
					if (System.currentTimeMillis() - lastTouchTime >= 3000) {
						shownDialog.dismiss();
						shownDialog = null;
					} else {
						timeoutHandler.sendEmptyMessageDelayed(0x01, 3000);
					}
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	public GridPopupMenu(Context context, int theme) {
		super(context, theme);
		// Dismisses any open menu before this one becomes current, so at most one is tracked.
		dismissCurrent();
		currentInstance = this;
		this.context = context;
	}

	public GridPopupMenu(Context context, String title, int selectedIndex,
			int[] itemImages, String[] itemTexts,
			AdapterView.OnItemClickListener itemClickListener) {
		this(context, ResourceIds2
				.getStyleId("grid_popup_menu_style"));
		this.title = title;
		this.selectedIndex = selectedIndex;
		// itemImages sets the item count and must not be null; texts are optional.
		this.itemCount = itemImages.length;
		this.itemImages = itemImages;
		this.itemTexts = itemTexts;
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 关闭当前显示的对话框
	 */
	public static void dismissCurrent() {
		if (currentInstance != null) {
			currentInstance.dismiss();
			currentInstance = null;
		}
	}

	/**
	 * 准备菜单项
	 */
	private void setupGrid() {

		// Captions are shown only when there is one for every image; otherwise getView hides each
		// item's text view.
		final boolean showTexts = itemTexts != null
				&& itemTexts.length >= itemCount;

		gridView = (StandardGridView) findViewById(ResourceIds2
				.getIdId("grid_popup_menu_view"));

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		int i, len = this.itemCount;
		// 生成动态数组，加入数据
		for (i = 0; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("MenuItemImage", itemImages[i]);
			if (showTexts) {
				map.put("MenuItemText", itemTexts[i]);
			}
			data.add(map);
		}

		// 数组元素和层次控件一一对应
		String[] from = { "MenuItemImage", "MenuItemText" };
		int[] to = { ResourceIds2
				.getIdId("grid_popup_menu_item_image"),
				ResourceIds2
						.getIdId("grid_popup_menu_item_text") };
		final int textId = to[1];

		SimpleAdapter adapter = new SimpleAdapter(context, data,
				ResourceIds2
						.getLayoutId("os_grid_popup_menu_item"),
				from, to) {

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View result = super.getView(position, convertView, parent);
				if (!showTexts) {
					View textView = result.findViewById(textId);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return result;
			}
		};

		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);

		// -1 means no preselected item.
		if (-1 != selectedIndex) {
			gridView.setSelection(selectedIndex);
		}

		// Examples: 2 items give 2 columns, 6 give 2 columns in 3 rows, 12 give 4, and 5 or 7 fall
		// back to 4 columns.
		len = itemImages.length;
		// 调整网格的列数, 以达到合适的布局
		if (len < 4) {
			// 按菜单项的数量进行分配
			gridView.setNumColumns(len);
		} else if (len > 3 && (len % 3) == 0) {
			// 菜单项数为3的倍数, 分为3行
			gridView.setNumColumns(len / 3);
		} else {
			// 其余情况固定为4列
			gridView.setNumColumns(4);
		}
	}

	private void setupWindow() {
		TextView titleView = (TextView) findViewById(ResourceIds2
				.getIdId("grid_popup_menu_title"));
		if (title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(title);
		}

		setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returns false so the key still reaches the dialog; this only records activity
				// for the timeout.
				lastTouchTime = System.currentTimeMillis();
				return false;
			}
		});

		lastTouchTime = System.currentTimeMillis();
		// Starts the timeout; setupWindow runs on each show(), and each call posts another check.
		timeoutHandler.sendEmptyMessageDelayed(0x01, 3000);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();

		window.setGravity(Gravity.CENTER);

		params.alpha = 1.0f;
		window.setAttributes(params);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// shownDialog is what the timeout handler dismisses; it is set when the dialog is first
		// created.
		super.onCreate(savedInstanceState);

		// 记录当前显示的窗口
		shownDialog = this;
	}

	/**
	 * 调用此方法显示菜单
	 */
	@Override
	public void show() {
		// Content is set after super.show(), which creates the dialog, and before setupGrid and
		// setupWindow, which look up views inside it.
		getWindow().setBackgroundDrawable(new BitmapDrawable());

		super.show();
		setContentView(ResourceIds2
				.getLayoutId("os_grid_popup_menu"));
		setupGrid();
		setupWindow();
	}

	
}
