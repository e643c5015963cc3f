/*
 * Video-call submenu with three buttons that toggles an extra focused state on focusView. The
 * state is applied when the view is first created and removed when the third button gains focus. A
 * Right key press on that button restores it. The class also listens for server message 64,
 * rebuilds relativeMap and bookMap from its data list and refreshes the menus.
 */
package com.pelverel.nvideo.ui.menu;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.event.ViewEventHelper;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;

import java.util.Map;

/**
 * 视频通话-二级界面, 在此基础上新增了一些焦点切换时的变化
 */
public class MenuVideoMain extends MenuVideo implements View.OnKeyListener,
		ViewEventHelper.Listener, ServerManager.Listener, MenuManager.LifecycleListener {
	/**
	 * True while focusView is shown as focused through super.onFocusChange; it keeps that call
	 * from repeating.
	 */
	private boolean focusHandled = false;

	@Override
	protected int[] getButtonIds() {
		int[] ids = { R.id.menu_item_add_relative, R.id.menu_item_relative_book,
				R.id.menu_item_call_record };

		return ids;
	}

	@Override
	public boolean canBackgroundRunning() {
		return true;
	}

	@Override
	public void releaseDirectly() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The state is reapplied on a later view creation only if it was cleared in between.
		if (!focusHandled) {
			focusHandled = true;
			super.onFocusChange(focusView, true);
		}

		// 捕捉菜单区域中的左右按键事件
		view.findViewById(getButtonIds()[2]).setOnKeyListener(this);
		view.findViewById(getButtonIds()[1]).setOnKeyListener(this);

		ServerManager.addListener(this);

		return view;
	}

	@Override
	public void onFocusChange(View view, boolean isFocused) {
		// When the third button gains focus, the extra state is cleared first, then normal focus
		// handling runs for that button.
		if (view.getId() == getButtonIds()[2] && isFocused && focusHandled) {
			// 空出的电视丢失焦点
			focusHandled = false;
			// 丢失焦点
			super.onFocusChange(focusView, false);
		}

		super.onFocusChange(view, isFocused);
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// 处理方向键事件
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (view.getId() == getButtonIds()[2] && !focusHandled) {
					focusHandled = true;
					// 播放焦点得予处理
					super.onFocusChange(focusView, true);
				}
			}
		}

		// Returning false leaves the key to normal handling, so focus still moves.
		return false;
	}

	@Override
	public void onServerMessageReceived(int msgType, ServerMessage message) {
		switch (msgType) {
		
		// 更新亲情号码
		case 64:
			
			int status = message.getStatus();
			
			if (status == STATUS_RELATIVE_UPDATED || status == STATUS_RELATIVE_DELETED) {
				// 亲情号码配置已经改变
				dataReady = true;
				// Both maps are reset before the scan. A type missing from the list leaves its map
				// null, the last node of a type wins, and types other than 0 to 2 are ignored.
				relativeMap = null; // 亲情号
				bookMap = null; // 定时
				for (Map<String, Object> node : message.getDataList()) {
					int type = (Integer) node.get("relative_type");
					switch (type) {
					case 0:
						relativeMap = node;
						break;
					case 1: // 定时通话
					case 2: // 定时抓拍
						bookMap = node;
						break;
					}
				}

				// A deletion refreshes only the book menu. An update refreshes all menus.
				if (status == STATUS_RELATIVE_DELETED) {
					// 刷新定时菜单
					refreshBookMenu();
					return;
				}
				else if (status == STATUS_RELATIVE_UPDATED) {
					// 刷新多画面、定时菜单
					refreshAllMenus();
				}
			}
			
			break;
		}
	}

	@Override
	public void onServerMessageFailed(int msgType, int errorCode,
			boolean timeOut) {
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public boolean isForeground() {
		return true;
	}

	@Override
	public int[][] getListeningServerMessages() {
		// Subscribes to server message type 64 only, the one case handled above.
		int[][] msgs = { { 64, 0, 0 } };
		return msgs;
	}
}
