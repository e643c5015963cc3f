/*
 * Shows the call history as a list beside a paged detail panel, and lets the user call a number
 * back, delete a record or offer its number as a relative. refreshRecordList reloads the records
 * on resume and whenever a watched table changes, then queues selection of the first row. A row
 * selection schedules showRecordDetails, which loads up to 25 details and shows them five per page
 * through CallRecordDetailFragment instances cached in detailFragments. One uiHandler runs these
 * steps in order, and its 200 ms delays fold quick selection changes into one detail load. Adding
 * a relative sends request 64 and keeps phoneNumber and contactName until onServerMessage handles
 * the reply whose request id matches.
 */
package com.pelverel.nvideo.ui.call;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.CallRecordData;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.CallRecordDetailDao;
import com.pelverel.nvideo.database.CallStats;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.widget.AbstractRecoverableActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.GridPopupMenu;
import com.pelverel.nvideo.ui.widget.PercentRelativeLayout;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通话记录页<br>
 * 
 */
public class CallRecordListActivity extends AbstractRecoverableActivity
		implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		DBHelper.DbObserver {

	/**
	 * Backing list handed to the adapter; refreshRecordList clears and refills this same list
	 * rather than replacing it.
	 */
	private List<CallRecordData> recordList = new ArrayList<CallRecordData>();
	private CallRecordAdapter recordAdapter;
	/**
	 * Details of selectedRecord, at most 25 entries; each detail page is a subList view of this
	 * list, so it is rebuilt only in showRecordDetails, together with the fragment cache.
	 */
	private List<CallStats> detailList = new ArrayList<CallStats>();
	/**
	 * Page index to fragment, filled lazily by showDetailPage and reset to page 0 alone by
	 * showRecordDetails, which also uses its emptiness to choose between add and replace.
	 */
	private HashMap<Integer, CallRecordDetailFragment> detailFragments = new HashMap<Integer, CallRecordDetailFragment>();
	/** 记录列表主容器<br/> */
	private ViewGroup recordContainer;
	/** 记录列表里的List控件 */
	private ListView recordListView;
	/** 通话记录详情控件 */
	private View detailContainer;
	/** 记录列表容器 */
	private View listContainer;
	/** 高亮指示控件 */
	private View highlightView;
	/** 详情信息翻页向上控件 */
	private View pageUpButton;
	/** 详情信息翻页向下控件 */
	private View pageDownButton;
	/** 标记成常用联系人 */
	private View addToRelativeButton;
	/** 删除一条通话记录 */
	private View deleteButton;
	/** 空数据文本控件 */
	private View noDataView;
	/**
	 * Record whose details are shown and which the add and delete buttons act on;
	 * refreshRecordList sets it to null so the next selection reloads even an unchanged record id.
	 */
	private CallRecordData selectedRecord;
	/** 详情信息页总数 */
	private int pageCount;
	/** 详情信息的当前页 */
	private int currentPage;
	/** 电话号码用于获取contact_name **/
	private String phoneNumber;
	/** 联系人姓名用于保存联系人信息 **/
	private String contactName;

	/**
	 * Kept with phoneType for the trimLastCharacter call that formats the number in the
	 * add-relative dialog once the reply arrives.
	 */
	private int countryCode;
	/** 联系人类型 **/
	private int phoneType;

	/**
	 * Id returned by the last request 64; onServerMessage ignores replies that carry any other id.
	 */
	private int requestId;

	/**
	 * Set by the Back key so that the table changes made by markAllRead do not trigger another
	 * list reload.
	 */
	private boolean backPressed = false;

	/**
	 * Scratch rectangles that positionHighlight reuses on every selection instead of allocating
	 * new ones.
	 */
	private Rect containerRect = new Rect();
	private Rect listRect = new Rect();
	private Rect anchorRect = new Rect();
	private Rect targetRect = new Rect();
	private Rect paddingRect = new Rect();

	@Override
	public void onServerMessage(int requestCode,
			ServerMessage serverMessage) {
		switch (requestCode) {
		case 64:
			// Only the reply to the latest startAddToRelative request is handled; other replies
			// leave phoneNumber and contactName untouched.
			if (this.requestId == serverMessage
					.getRequestCode()) {
				int code = serverMessage.getCode();
				boolean mbReceived = false;
				// Only a reply code of 1 has its list read; with any other code mbReceived stays
				// false and the name update below is sent instead.
				if (1 == code) {
					List<Map<String, Object>> fileList = serverMessage
							.getDataAsMapList();
					if (null != fileList && !fileList.isEmpty()) {
						// The loop walks backwards so that remove(i) never shifts an entry that
						// has not been checked yet; it keeps only entries whose relative_qid
						// equals phoneNumber.
						for (int i = fileList.size() - 1; i >= 0; i--) {
							if (!TextUtils.equals(
									(String) fileList.get(i).get(
											"relative_qid"), phoneNumber)) {
								fileList.remove(i);
							}
						}
						mbReceived = !fileList.isEmpty();
						if (mbReceived) {
							AddRelativeByPhoneActivity
									.showAddRelativeDialog(this, ToolKit
											.trimLastCharacter(phoneNumber,
													countryCode, phoneType),
											fileList, true, false);
						}
					}
				}
				// 该手机号码无可备注的联系人姓名，则通知服务器修改此联系人
				if (!mbReceived && phoneNumber != null && contactName != null) {
					ServerMessageDispatcher.updateRelativeName(phoneNumber,
							contactName);
				}
				// Cleared after every matching reply, so a later reply cannot reuse an old number
				// and name.
				phoneNumber = null;
				contactName = null;
			}
			break;
		}
	}

	/**
	 * Caps the details at 25, which gives at most five pages of five; for example, 30 stored
	 * details become the first 25.
	 */
	private List<CallStats> loadDetailRecords(long recordId) {
		List<CallStats> list1 = CallRecordDetailDao.listDetailsByRecordId((int) recordId);
		if (list1 != null && !list1.isEmpty() &&
				list1.size() > 25) {
			list1 = list1.subList(0, 25);
		}
		return list1;
	}

	/**
	 * For example, with 13 details and page index 2 the page covers indexes 10 to min(15, 13), so
	 * three entries. Moving to a higher page slides the content in from the bottom, and moving
	 * lower slides it in from the top.
	 */
	private void showDetailPage(final int newPageIndex) {
		// Asking for the page already shown does nothing, not even the transaction or the button
		// update.
		if (currentPage == newPageIndex) return;
		CallRecordDetailFragment fragment = detailFragments.get(newPageIndex);
		if (fragment == null) {
			final int total = detailList.size();
			int fromIndex = newPageIndex * 5;
			int endIndex = Math.min(fromIndex + 5,
					total);
			List<CallStats> pageList = detailList.subList(
					fromIndex, endIndex);
			fragment = new CallRecordDetailFragment();
			fragment.setRecords(pageList);
			detailFragments.put(newPageIndex, fragment);
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (newPageIndex > currentPage) {
			transaction.setCustomAnimations(R.anim.animation_enter_from_bottom,
					R.anim.animation_exit_from_top);
		} else {
			transaction.setCustomAnimations(R.anim.animation_enter_from_top,
					R.anim.animation_exit_from_bottom);
		}
		transaction.replace(R.id.call_record_detail_container, fragment);
		transaction.commit();
		currentPage = newPageIndex;
		// Queued after currentPage changes, so the buttons are enabled or disabled for the new
		// page.
		uiHandler.sendEmptyMessage(MSG_UI_UPDATE_PAGE_UI);
	}

	/**
	 * Moves the overlay highlight to the selected row. For example, a row top of 300 with the list
	 * container at 100, the list view at 120 and the record container at 50 gives 300 - 100 + 20 +
	 * 50 = 270, and the top margin is 270 minus the background's top padding.
	 */
	private void positionHighlight(View target) {
		if (target == null) {
			return;
		}
		recordContainer.getGlobalVisibleRect(containerRect);
		listContainer.getGlobalVisibleRect(listRect);
		recordListView.getGlobalVisibleRect(anchorRect);
		target.getGlobalVisibleRect(targetRect);
		targetRect.left -= listRect.left;
		targetRect.top -= listRect.top;
		targetRect.left += (anchorRect.left - listRect.left);
		targetRect.top += (anchorRect.top - listRect.top);

		targetRect.left += containerRect.left;
		targetRect.top += containerRect.top;

		// The background padding is added above and below so the highlight frame surrounds the row
		// instead of covering it.
		highlightView.getBackground().getPadding(paddingRect);
		PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) highlightView
				.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		layoutParams.height = target.getHeight() + paddingRect.top
				+ paddingRect.bottom;
		// The left and right rules stretch the highlight across the list container, whatever the
		// WRAP_CONTENT width says.
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, listContainer.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, listContainer.getId());
		layoutParams.topMargin = targetRect.top - paddingRect.top;
		highlightView.setLayoutParams(layoutParams);
		highlightView.setVisibility(View.VISIBLE);
		// The selected state follows list focus here and in onFocusChange, so the highlight looks
		// focused only while the list has focus.
		highlightView.setSelected(recordListView.hasFocus());
	}

	/**
	 * Message codes for uiHandler; the only requirement is that they are distinct.
	 */
	private static final int MSG_UI_HIGHLIGHT_LIST_ITEM = 7;
	private static final int MSG_UI_UPDATE_PAGE_INFO = 3;
	private static final int MSG_UI_UPDATE_PAGE_UI = 5;
	private static final int MSG_UI_SELECT_FIRST_ITEM = 4;
	private static final int MSG_UI_SHOW_LONG_CLICK_MENU = 2;
	private static final int MSG_UI_SWITCH_DETAIL_PAGE = 6;
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UI_HIGHLIGHT_LIST_ITEM:
				positionHighlight((View) msg.obj);
				break;
			case MSG_UI_SHOW_LONG_CLICK_MENU:
				showLongClickMenu((CallRecordData) msg.obj);
				break;
			case MSG_UI_UPDATE_PAGE_INFO:
				CallRecordData record = ((CallRecordData) msg.obj);
				showRecordDetails(record);
				break;
			case MSG_UI_UPDATE_PAGE_UI:
				updatePageButtons();
				updateAddButtonVisibility();
				break;
			case MSG_UI_SELECT_FIRST_ITEM:
				// When row 0 is already selected, setting it again would not report a new
				// selection, so its details are shown directly.
				int selection = recordListView.getSelectedItemPosition();
				if (selection != 0) {
					recordListView.setSelection(0);
				} else {
					CallRecordData record1 = ((CallRecordData) recordListView
							.getSelectedItem());
					showRecordDetails(record1);
				}
				break;
			case MSG_UI_SWITCH_DETAIL_PAGE:
				// arg1 carries the target page index set in onClick.
				final int newPageIndex = msg.arg1;
				showDetailPage(newPageIndex);
				break;
			}
		}
	};

	/**
	 * 详情信息选定第一条记录
	 * 
	 * @param record
	 *            详情信息
	 */
	private void showRecordDetails(CallRecordData record) {
		if (record == null)
			return;
		long recordId = record.getRecordId();
		// Reselecting the record already shown skips the database reload and the fragment rebuild.
		if (selectedRecord != null && selectedRecord.getRecordId() == recordId) {
			return;
		}
		selectedRecord = record;
		detailList.clear();
		detailList.addAll(loadDetailRecords(recordId));
		// With no details the panel is hidden, and pageCount, currentPage and the fragment cache
		// are left unchanged.
		if (detailList.isEmpty()) {
			detailContainer.setVisibility(View.INVISIBLE);
			return;
		} else {
			detailContainer.setVisibility(View.VISIBLE);
		}
		final int total = detailList.size();
		// Ceiling division by the page size: 12 details give 2 full pages, the remainder of 2 adds
		// a third.
		pageCount = total / 5;
		if (total % 5 > 0) {
			pageCount++;
		}
		currentPage = 0;
		int fromIndex = currentPage * 5;
		int endIndex = Math.min(fromIndex + 5, total);
		List<CallStats> sublist = detailList.subList(fromIndex, endIndex);
		CallRecordDetailFragment fragment = new CallRecordDetailFragment();
		fragment.setRecords(sublist);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The first fragment is added to the empty container; later records replace the fragment
		// that is showing.
		if (detailFragments.isEmpty()) {
			transaction.add(com.pelverel.nvideo.tv.R.id.call_record_detail_container, fragment);
		} else {
			transaction.replace(com.pelverel.nvideo.tv.R.id.call_record_detail_container, fragment);
		}
		// commitAllowingStateLoss lets a delayed handler message arriving after the activity state
		// is saved commit without throwing.
		transaction.commitAllowingStateLoss();
		// Cleared after the commit so pages built for the previous record are never reused.
		detailFragments.clear();
		detailFragments.put(currentPage, fragment);
		uiHandler.sendEmptyMessage(MSG_UI_UPDATE_PAGE_UI);
	}

	/**
	 * Offers delete and add, or only delete when isAddBlocked rejects the record; the icon and
	 * title arrays are kept the same length.
	 */
	private void showLongClickMenu(
			final CallRecordData record) {
		int[] iconResIds = new int[] { R.drawable.relative_item_delete,
				R.drawable.relative_item_add };
		String[] menuTitles = getResources().getStringArray(
				R.array.callreccord_onlongclick);
		if (RelativeAddHelper.isAddBlocked(record.getQid(), record.getFlags(), record.getCountryCode())) {
			menuTitles = getResources().getStringArray(
					R.array.callreccord_onlongclick2);
			iconResIds = new int[] { R.drawable.relative_item_delete };
		}
		progressDialog = new GridPopupMenu(
				this,
				record.getName(),
				0,
				iconResIds,
				menuTitles,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int which, long id) {
						// which is the menu position: 0 deletes and 1 adds, and position 1 exists
						// only in the full menu.
						switch (which) {
						case 0:
							CallRecordDao.deleteRecord(
									(int) record.getRecordId(),
									record.getQid(), record.getCountryCode());
							break;
						case 1:
							startAddToRelative(record.getCountryCode(), record.getQid(), record.getName(), record.getFlags(), record.getType());
							break;
						}
						// progressDialog is an inherited field, so it is cleared after dismissing
						// to drop the reference to this menu.
						progressDialog.dismiss();
						progressDialog = null;
					}

				});
		progressDialog.show();
	}

	private void refreshRecordList() {
		recordList.clear();
		recordList.addAll(loadRecordList());
		if (recordList.isEmpty()) {
			recordContainer.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			recordContainer.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			// Setting this to null makes the queued first-row selection reload the details even
			// when the record id is the same.
			selectedRecord = null;
			recordAdapter.setRecords(recordList);
			recordAdapter.notifyDataSetChanged();
			// Dropping any pending selection means a burst of table changes results in one
			// first-row selection 200 ms after the last one.
			uiHandler.removeMessages(MSG_UI_SELECT_FIRST_ITEM);
			uiHandler.sendEmptyMessageDelayed(MSG_UI_SELECT_FIRST_ITEM, 200);
		}
	}

	/**
	 * Each record takes its status and timestamp from its latest detail; records without a detail
	 * keep their stored values.
	 */
	private List<CallRecordData> loadRecordList() {
		List<CallRecordData> list = CallRecordDao.queryAll();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CallRecordData record = list.get(i);
				CallStats detail = CallRecordDetailDao.getLatestDetail((int) record.getRecordId());
				if (detail != null) {
					record.setStatus(detail.getDirection());
					record.setTimestamp(detail.getCallStartTime());
				}
			}
		}
		return list;
	}

	@Override
	public void onChanged(String tableName) {
		// After Back no reload happens, and none happens while the activity is inactive; onResume
		// reloads in that case.
		if (backPressed) {
			return;
		}
		if (!isActive())
			return;
		refreshRecordList();
	}

	/**
	 * For example, with pageCount 3 and currentPage 0 both buttons are shown and only page down is
	 * enabled; with a single page both are hidden.
	 */
	private void updatePageButtons() {
		boolean canUp = currentPage > 0;
		boolean canDown = currentPage < pageCount - 1;
		if (!canUp && !canDown) {
			pageUpButton.setVisibility(View.INVISIBLE);
			pageDownButton.setVisibility(View.INVISIBLE);
		} else {
			pageUpButton.setVisibility(View.VISIBLE);
			pageDownButton.setVisibility(View.VISIBLE);
			pageUpButton.setEnabled(canUp);
			pageDownButton.setEnabled(canDown);
		}
	}

	/**
	 * Hides the add button's parent view when isAddBlocked holds for the selected record, and
	 * shows it when nothing is selected.
	 */
	private void updateAddButtonVisibility() {
		View panel = (View) addToRelativeButton.getParent();
		CallRecordData record = selectedRecord;
		if (record != null && RelativeAddHelper.isAddBlocked(record.getQid(), record.getFlags(), record.getCountryCode())) {
			panel.setVisibility(View.GONE);
		} else {
			panel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The record is read from selectedRecord when OK is pressed, not when the dialog opens, so it
	 * deletes whatever is selected at confirm time.
	 */
	private void showDeleteConfirm() {
		new CustomAlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.callrecord_delete_confirm)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CallRecordData record = selectedRecord;
				if (record != null) {
					CallRecordDao.deleteRecord(
							(int) record.getRecordId(),
							record.getQid(),
							record.getCountryCode());
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Saves the values the reply handler needs, then sends request 64 with one entry made of the
	 * first argument followed by the trimmed second one.
	 */
	public void startAddToRelative(String qid, String phone, String displayName, int country, int type) {
		this.phoneNumber = phone;
		this.contactName = displayName;
		this.countryCode = country;
		this.phoneType = type;
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<String> phonesQid = new ArrayList<String>();
		StringBuilder phoneStr = new StringBuilder().append(qid);
		phoneStr.append(ToolKit.trimLastCharacter(phone, country, type));
		phonesQid.add(phoneStr.toString());
		map.put("list_of_contact_phone", phonesQid);

		requestId = ServerMessageDispatcher.sendMessage(64, map);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Page changes go through the handler with the new index; showDetailPage has no bounds
		// check and depends on updatePageButtons disabling the button on the first and last page.
		if (id == R.id.detail_page_up) {
			Message msg = uiHandler.obtainMessage(MSG_UI_SWITCH_DETAIL_PAGE);
			msg.arg1 = currentPage - 1;
			msg.sendToTarget();
		} else if (id == R.id.detail_page_down) {
			Message msg = uiHandler.obtainMessage(MSG_UI_SWITCH_DETAIL_PAGE);
			msg.arg1 = currentPage + 1;
			msg.sendToTarget();
		} else if (id == R.id.add_to_relative) {
			if (selectedRecord != null) {
				startAddToRelative(selectedRecord.getCountryCode(), selectedRecord.getQid(), selectedRecord.getName(), selectedRecord.getFlags(), selectedRecord.getType());
			}
		} else if (id == R.id.delete_call_record) {
			showDeleteConfirm();
		}
	}

	@Override
	public String[] getWatchedKeys() {
		return new String[] { "CallRecord", "CallRecordDetail" };
	}

	@Override
	public int[][] getMethodCodes() {
		// Adds method code 64 to the superclass codes so that replies to the add-relative request
		// reach onServerMessage.
		int[][] codes = new int[][] {
				{64, 0, 0} };
		return concatRows(super.getMethodCodes(), codes);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.call_record_list_activity);

		// Registered here and unregistered in onDestroy, so onChanged runs only while the activity
		// exists.
		DBHelper.getInstance().registerObserver(this);

		recordContainer = (ViewGroup) findViewById(R.id.record_container);
		detailContainer = findViewById(R.id.record_detail_container);
		noDataView = findViewById(R.id.no_data_text);

		listContainer = findViewById(R.id.list_container);
		recordAdapter = new CallRecordAdapter();
		recordListView = (ListView) findViewById(R.id.record_list_view);
		recordListView.setAdapter(recordAdapter);
		recordListView.setOnItemSelectedListener(this);
		recordListView.setOnItemClickListener(this);
		recordListView.setOnFocusChangeListener(this);

		pageUpButton = findViewById(R.id.detail_page_up);
		pageDownButton = findViewById(R.id.detail_page_down);
		addToRelativeButton = findViewById(R.id.add_to_relative);
		deleteButton = findViewById(R.id.delete_call_record);
		pageUpButton.setOnClickListener(this);
		pageDownButton.setOnClickListener(this);
		addToRelativeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		// The highlight is built in code and added as the last child of recordContainer, so it is
		// drawn above the container's other children.
		highlightView = new View(this);
		highlightView.setBackgroundResource(R.drawable.call_list_item);
		highlightView.setSelected(false);
		highlightView.setVisibility(View.INVISIBLE);
		recordContainer.addView(highlightView);
	}

	@Override
	protected int getTitleResId() {
		return R.string.call_record;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focus changes affect the highlight only once a record has been selected.
		if (v.getId() == R.id.record_list_view && selectedRecord != null) {
			highlightView.setSelected(hasFocus);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's tag holds its record; a RecordInfo is built from it and stored in ShareState
		// before the call starts.
		CallRecordData record = (CallRecordData) view.getTag();
		RecordInfo serviceInfo = new RecordInfo();
		serviceInfo.setId(record.getRecordId());
		serviceInfo.setRelativeName(record.getName());
		serviceInfo.setQid(record.getQid());
		serviceInfo.setRelativeType(record.getType());
		serviceInfo.setDisplayLabel(record.getCountryCode());
		ShareState.setService(serviceInfo);
		NVideoSipCallOutActivityAbstract.startCallOut(serviceInfo, true);
		return;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Detail loading waits 200 ms and replaces any pending load, so scrolling through rows
		// loads only the row where it stops, while the highlight moves at once.
		uiHandler.removeMessages(MSG_UI_UPDATE_PAGE_INFO);
		/** 绑定view与List数据源 */
		Message msg = uiHandler.obtainMessage(MSG_UI_UPDATE_PAGE_INFO,
				view.getTag());
		uiHandler.sendMessageDelayed(msg, 200);
		uiHandler.removeMessages(MSG_UI_HIGHLIGHT_LIST_ITEM);
		uiHandler.obtainMessage(MSG_UI_HIGHLIGHT_LIST_ITEM, view)
		.sendToTarget();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/*
	 * 按键监听(non-Javadoc)<br>
	 * 
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int,
	 * android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		v.getId();
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backPressed = true;
			// Marks every detail read on Back and sets backPressed first, so the resulting table
			// change does not reload the list.
			CallRecordDetailDao.markAllRead();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		DBHelper.getInstance().unregisterObserver(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, which also covers changes skipped by onChanged while the
		// activity was inactive.
		refreshRecordList();
	}
}
