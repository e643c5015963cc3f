/*
 * Shows the visible contacts of the relative book for D-pad navigation: a row of first letters, a
 * paged list with one record per group for the focused letter, and a detail row with every member
 * of the focused record's group. loadRelatives reads the table, keeps every row in allRelatives
 * and one row per trimmed qid in sortedRelatives, rebuilds the letter row and posts a message that
 * fills the pager. Changing the shown letter or group goes through the single handler, usually
 * after a 300 ms delay whose pending message is removed first, so rapid focus movement acts only
 * on where focus stops. The pager and detail row keep the letter or record they show in their view
 * tags, which the handler compares against to skip redundant work. A long press or the menu key on
 * a detail item opens a grid menu that sends rename, delete or flag-toggle requests through
 * ServerMessageDispatcher, and table changes arrive through onChanged as a delayed reload.
 */
package com.pelverel.nvideo.ui.relative;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.AbstractRecoverableActivity;
import com.pelverel.nvideo.ui.widget.GridPopupMenu;
import com.pelverel.nvideo.ui.widget.PageListenerAdapter;
import com.pelverel.nvideo.ui.widget.ZoomScaleEffect;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both listener interfaces lead back to loadRelatives through the handler: DbObserver reports
 * table changes and RelativeBookListener reports the manager's loading and refresh events.
 */
public final class RelativeBookActivity extends AbstractRecoverableActivity implements DBHelper.DbObserver, RelativeBookManager.RelativeBookListener {
	private ViewPager listPager;
	private LinearLayout firstLetterContainer;
	private LinearLayout detailContainer;
	private RelativePagerAdapter adapter;
	private View bookContainer;
	private View noDataView;

	/**
	 * Letter whose view last gained focus; DPAD_DOWN from a pager item returns focus to its view,
	 * and loadRelatives resets it to the first letter.
	 */
	private String currentLetter;

	/**
	 * Snapshot of letters taken before each rebuild, so MSG_FOCUS_LETTER can fall back to the
	 * letter that preceded a removed one.
	 */
	private List<String> previousLetters = new ArrayList<String>();
	private List<String> letters = new ArrayList<String>();
	/**
	 * Every parsed row, group members included; findGroupMembers searches this list, while
	 * sortedRelatives holds one row per group and is what the adapter pages through.
	 */
	private List<RecordInfo> allRelatives = new ArrayList<RecordInfo>();
	private List<RecordInfo> sortedRelatives = new ArrayList<RecordInfo>();
	/**
	 * Uptime in ms of the last load that went through the manager; initViews compares it against a
	 * 60 s window.
	 */
	private long lastLoadTime = 0;

	/**
	 * Pager record that focus last rested on; MSG_FOCUS_DETAIL_DELAY refocuses it and
	 * MSG_FOCUS_DETAIL keeps retrying only while it matches. Reset to null whenever the pager data
	 * is replaced.
	 */
	private RecordInfo selectedRelative;
	private GridPopupMenu gridPopupMenu;
	/**
	 * Record the open grid menu and rename dialog act on, set by showContextMenu.
	 */
	private RecordInfo actionRelative;

	private OnClickListener callClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each detail item's tag is the RecordInfo that showDetails bound to it.
			RecordInfo info = (RecordInfo) v.getTag();
			NVideoSipCallOutActivityAbstract.startCallOut(info, true);
		}
	};

	private OnFocusChangeListener letterFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				String tag = (String) v.getTag();
				// Only a real change of letter is acted on. If focus crosses A, B and C within 300
				// ms, the removals cancel the messages for A and B and only C is displayed.
				if (TextUtils.isEmpty(currentLetter) || !tag.equals(currentLetter)) {
					currentLetter = tag;
					handler.removeMessages(MSG_DISPLAY_FRAGMENT);
					handler.removeMessages(MSG_CHANGE_LETTER_DELAY);
					Message msg = handler.obtainMessage(MSG_CHANGE_LETTER_DELAY, currentLetter);
					handler.sendMessageDelayed(msg, 300);
				}
			}
		}
	};

	private OnFocusChangeListener detailFocusListener = new OnFocusChangeListener() {
		// One animator pair is shared by every detail item, so each is cancelled before being
		// retargeted; otherwise a running animation would keep scaling the previously focused
		// view.
		private ZoomScaleEffect enlargeAnimator = new ZoomScaleEffect(1f, 1.2f);
		private ZoomScaleEffect shrinkAnimator = new ZoomScaleEffect(1.2f, 1f);

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			ZoomScaleEffect animator = hasFocus ? enlargeAnimator : shrinkAnimator;
			animator.cancel();
			animator.setTarget(v.findViewById(R.id.scale_container));
			animator.start();
		}

	};

	private PageListenerAdapter.Listener detailListener = new PageListenerAdapter.Listener() {
		private ZoomScaleEffect enlargeAnimator = new ZoomScaleEffect(1f, 1.2f);
		private ZoomScaleEffect shrinkAnimator = new ZoomScaleEffect(1.2f, 1f);
		
		@Override
		public void onViewClick(View clickedView) {
			// The detail row may still show another group at this point, so MSG_FOCUS_DETAIL
			// re-posts itself until the row shows this record.
			RecordInfo tag = (RecordInfo) clickedView.getTag();
			handler.removeMessages(MSG_FOCUS_DETAIL);
			Message msg = handler.obtainMessage(MSG_FOCUS_DETAIL, tag);
			handler.sendMessage(msg);
		}
		
		/* 详情依次放大或缩小 */
		@Override
		public void onViewFocusChange(View view, boolean selected) {
			view.setSelected(selected);
			if(!selected) {
				View scaleContainer = view.findViewById(R.id.scale_container);
				shrinkAnimator.cancel();
				shrinkAnimator.setTarget(scaleContainer);
				shrinkAnimator.start();
				view.findViewById(R.id.phone_number).setVisibility(View.GONE);
			} else {
				View scaleContainer = view.findViewById(R.id.scale_container);
				enlargeAnimator.cancel();
				enlargeAnimator.setTarget(scaleContainer);
				enlargeAnimator.start();
				view.findViewById(R.id.phone_number).setVisibility(View.VISIBLE);
			}
			
			if(selected) {
				//当详情获得焦点，改变详情
				selectedRelative = (RecordInfo)view.getTag();
				handler.removeMessages(MSG_CLEAR_DETAIL);
				Message msg = handler.obtainMessage(MSG_CLEAR_DETAIL, selectedRelative);
				handler.sendMessageDelayed(msg, 300);
			}
		}

		@Override
		public boolean onViewKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Boolean isLast = (Boolean) v.getTag(R.id.is_last);
				// A true is_last tag marks the row's end, so the key is consumed and focus cannot
				// leave the row to the right.
				if (isLast != null && isLast) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				Boolean isFirst = (Boolean) v.getTag(R.id.is_first);
				if (isFirst != null && isFirst) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Only ACTION_DOWN is consumed; focus moves to the letter view tagged with
				// currentLetter.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					View newTarget = firstLetterContainer.findViewWithTag(currentLetter);
					newTarget.requestFocus();
					return true;
				}
				break;
			}
			return false;
		}

		@Override
		public boolean onViewLongClick(View v) {
			return false;
		}

	};

	/**
	 * Start time in ms of the current center-key press, 0 while none is timed; on release it
	 * briefly holds the elapsed time. longPressed is set by detailLongClickListener so a release
	 * after 3 s does not open the menu a second time.
	 */
	private long keyDownTime = 0;
	private boolean longPressed = false;
	private OnKeyListener detailKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// 滑动到右侧不可见时，继续滑动需要将当前view屏蔽掉
				Boolean isLast = (Boolean) v.getTag(R.id.is_last);
				if (isLast != null && isLast) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// 滑动到左侧不可见时，继续滑动需要将当前view屏蔽掉
				Boolean isFirst = (Boolean) v.getTag(R.id.is_first);
				if (isFirst != null && isFirst) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// The detail row's tag is the record whose group it shows, which is also the
					// tag of the pager item it came from, so focus goes back to that item.
					RecordInfo info = (RecordInfo) detailContainer.getTag();
					View newTarget = listPager.findViewWithTag(info);
					newTarget.requestFocus();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// Acting on release opens the same menu as a long press.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					v.performLongClick();
				}
				break;
			// holding the center key for 3 seconds opens the context menu
			case KeyEvent.KEYCODE_DPAD_CENTER:				
				// Auto-repeated ACTION_DOWN events arrive while keyDownTime is already non-zero,
				// so only the first one starts the timing.
				if(event.getAction() == KeyEvent.ACTION_DOWN && 0 == keyDownTime) {
					keyDownTime = System.currentTimeMillis();
				}
				if(KeyEvent.ACTION_UP == event.getAction()) {
					keyDownTime = (System.currentTimeMillis() - keyDownTime);
					// Example: down at 10000 ms and up at 13500 ms gives 3500, so the menu opens
					// and the release is consumed.
					if(keyDownTime >= 3000) {
						if(!longPressed) {
							v.performLongClick();
						}
						longPressed = false;
						keyDownTime = 0;
						return true;
					} else {
						// A shorter press resets the timer and returns false, letting the view
						// handle the key as usual, which is how a center press places a call.
						keyDownTime = 0;
					}
				}				
			}
			return false;
		}
	};

	private OnKeyListener letterKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				Boolean isFirst = (Boolean) v.getTag(R.id.is_first);
				if (isFirst != null && isFirst) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Boolean isLast = (Boolean) v.getTag(R.id.is_last);
				if (isLast != null && isLast) {
					return true;// absorb event
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// UP from a letter moves focus into the pager after 300 ms; re-posting first
				// removes an earlier pending request.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					handler.removeMessages(MSG_FOCUS_DETAIL_DELAY);
					handler.sendEmptyMessageDelayed(MSG_FOCUS_DETAIL_DELAY, 300);
					return true;
				}
				break;
			}
			return false;
		}

	};

	private OnLongClickListener detailLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// The event is consumed even for read-only records, which get no menu.
			longPressed = true;
			RecordInfo info = (RecordInfo) v.getTag();
			if (!info.isReadOnly()) {
				showContextMenu(info);
			}
			return true;
		}
	};
	/**
	 * What each message code makes the handler do is shown in handleMessage below.
	 */
	private static final int MSG_LOAD_UI = 1;
	private static final int MSG_REGISTER_OBSERVER = 2;
	private static final int MSG_SHOW_LOADING = 3;
	private static final int MSG_RELOAD_ITEMS = 4;
	private static final int MSG_SHOW_CONTENT = 5;
	private static final int MSG_FOCUS_LETTER = 6;
	private static final int MSG_CHANGE_LETTER_DELAY = 7;
	private static final int MSG_DISPLAY_FRAGMENT = 8;
	private static final int MSG_CLEAR_DETAIL = 9;
	private static final int MSG_FOCUS_DETAIL_DELAY = 10;
	private static final int MSG_FOCUS_DETAIL = 11;
	private static final int MSG_FROM_FIRST_LETTER = 12;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_UI:
				loadRelatives();
				break;
			case MSG_REGISTER_OBSERVER:
				RelativeBookManager.getInstance().attach(RelativeBookActivity.this);
				break;
			case MSG_SHOW_LOADING:
			// Loading, reload and refresh events all rebuild the whole screen from the table.
			case MSG_RELOAD_ITEMS:
			case MSG_SHOW_CONTENT:
			{
				loadRelatives();
			}
				break;
			case MSG_FOCUS_LETTER: {
				String letter = (String) msg.obj;
				if(!TextUtils.isEmpty(letter)) {
					View letterView = firstLetterContainer.findViewWithTag(letter);
					if(letterView != null) {
						letterView.requestFocus();
						//请求获得焦点，显示item
						handler.removeMessages(MSG_DISPLAY_FRAGMENT);
						handler.obtainMessage(MSG_DISPLAY_FRAGMENT, currentLetter).sendToTarget();
						break;
					}
				}
				// Fallback when the letter's view is gone. Example: previousLetters is [A, B, C]
				// and C no longer exists, so B is tried next, then A; with no match the first
				// current letter, else the first child, takes focus.
				int position = previousLetters.indexOf(letter);
				if(position > 0) {
					handler.obtainMessage(MSG_FOCUS_LETTER, previousLetters.get(position - 1)).sendToTarget();
				}else if(!letters.isEmpty()) {
					handler.obtainMessage(MSG_FOCUS_LETTER, letters.get(0)).sendToTarget();
				}else{
					firstLetterContainer.getChildAt(0).requestFocus();
				}
			}
				break;
			case MSG_CHANGE_LETTER_DELAY: {
				String letter = (String) msg.obj;
				// The pager's tag is the letter it currently shows; the page is rebuilt only when
				// the letter differs.
				String tag = (String) listPager.getTag();
				if (tag == null || !letter.equals(tag)) {
					handler.removeMessages(MSG_DISPLAY_FRAGMENT);
					handler.obtainMessage(MSG_DISPLAY_FRAGMENT, letter).sendToTarget();
				}
			}
				break;
			case MSG_FOCUS_DETAIL: {
				RecordInfo info = (RecordInfo) msg.obj;
				// Compared by reference: showDetails stores the exact RecordInfo it was given, and
				// only after the 300 ms MSG_CLEAR_DETAIL delay, so this message re-posts itself
				// every 100 ms until the detail row shows this record, while it stays selected.
				if (info == detailContainer.getTag()) {
					if (detailContainer.getChildCount() > 0) {
						View child = detailContainer.getChildAt(0);
						Boolean isFirst = (Boolean) child.getTag(R.id.is_first);
						Boolean isLast = (Boolean) child.getTag(R.id.is_last);
						// Both the is_first and is_last tags on the first child mean the group has
						// one member, so the call is placed directly instead of moving focus.
						if (isFirst != null && isFirst && isLast != null && isLast) {
							// only one item
							NVideoSipCallOutActivityAbstract.startCallOut(info, true);
						}else{
							View v = detailContainer.findViewWithTag(info);
							if(v != null) {
								v.requestFocus();
							}
						}
					}
				} else if (info == selectedRelative) {
					Message msg1 = handler.obtainMessage(MSG_FOCUS_DETAIL, info);
					handler.sendMessageDelayed(msg1, 100);
				}
			}
				break;
			case MSG_FROM_FIRST_LETTER:	//from first letter to first detail			
			case MSG_DISPLAY_FRAGMENT: {
				String letter = (String) msg.obj;
				// The detail row and selection are cleared before the pager data changes so no
				// group from the previous letter stays visible.
				showDetails(null);
				selectedRelative = null;
				adapter.setData(letters, sortedRelatives);
				adapter.setCurrentQid(letter);
				adapter.notifyDataSetChanged();
				listPager.setTag(letter);
				listPager.setCurrentItem(0, true);
				// Only the message posted by loadRelatives also moves focus into the pager,
				// without delay.
				if(MSG_FROM_FIRST_LETTER == msg.what) {
					handler.sendEmptyMessage(MSG_FOCUS_DETAIL_DELAY);
				}

			}
				break;
			case MSG_CLEAR_DETAIL: {
				RecordInfo info = (RecordInfo)msg.obj;
				showDetails(info);
			}
				break;
			case MSG_FOCUS_DETAIL_DELAY: {
				// Focus goes to the selected record's pager item if it exists, else to the first
				// slot of page 0, else the message retries every 100 ms until one of them exists.
				if(selectedRelative != null) {
					//read selected focus record
					View detailView = listPager.findViewWithTag(selectedRelative);
					if(detailView != null) {
						// Requesting focus on a view that already holds it causes no focus change,
						// so the view's focus listener is called directly to replay its enlarge
						// and detail update.
						if(detailView.hasFocus()){
							//notify focus changed
							OnFocusChangeListener listener = detailView.getOnFocusChangeListener();
							if(listener != null) {
								listener.onFocusChange(detailView, true);
							}
						}else{
							detailView.requestFocus();
						}
						break;
					}
				}
				// The tag 0 is boxed to an Integer, so this matches the page view whose tag equals
				// Integer 0.
				View detailView = listPager.findViewWithTag(0);
				if(detailView != null) {
					detailView = detailView.findViewById(RelativePagerAdapter.pageSlotIds[0]);
					if(detailView != null) {
						if(detailView.hasFocus()){
							//notify focus changed
							OnFocusChangeListener listener = detailView.getOnFocusChangeListener();
							if(listener != null) {
								listener.onFocusChange(detailView, true);
							}
						}else{
							detailView.requestFocus();
						}
						break;
					}
				}
				handler.sendEmptyMessageDelayed(MSG_FOCUS_DETAIL_DELAY, 100);
			}
				break;
			}
		}

	};

	private Comparator<RecordInfo> nameComparator = new Comparator<RecordInfo>() {
		@SuppressWarnings("unused")
		public int compareByName(RecordInfo lhs, RecordInfo rhs) {
			// compare local friend name first
			String lhsTrimedName = ToolKit.trimLastCharacter(lhs.getQid(), lhs.getFlags(), lhs.getType());
			String rhsTrimedName = ToolKit.trimLastCharacter(rhs.getQid(), rhs.getFlags(), rhs.getType());
			// Records whose qids trim to the same value are ordered by type, so a group's members
			// stay together ahead of duplicate removal; other records are ordered by the full qid
			// string.
			if (TextUtils.equals(lhsTrimedName, rhsTrimedName)) {
				return idComparator.compare(lhs, rhs);
			}
			return lhs.getQid().compareTo(rhs.getQid());
		}

		@Override
		public int compare(RecordInfo lhs, RecordInfo rhs) {
			return compareByName(lhs, rhs);
		}
	};

	private Comparator<RecordInfo> orderComparator = new Comparator<RecordInfo>() {
		@SuppressWarnings("unused")
		public int compareByOrder(RecordInfo lhs, RecordInfo rhs) {
			// Subtracting the two ints orders ascending; for order chars 3 and 5 the result is -2.
			// Ties fall back to qid order.
			int result = lhs.getOrderChar() - rhs.getOrderChar();
			if (result == 0) {
				result = lhs.getQid().compareTo(rhs.getQid());
			}
			return result;
		}

		@Override
		public int compare(RecordInfo lhs, RecordInfo rhs) {
			return compareByOrder(lhs, rhs);
		}
	};

	private Comparator<RecordInfo> idComparator = new Comparator<RecordInfo>() {
		@SuppressWarnings("unused")
		public int compareById(RecordInfo lhs, RecordInfo rhs) {
			// Orders by type ascending through the difference of the two ints.
			return lhs.getType() - rhs.getType();
		}

		@Override
		public int compare(RecordInfo lhs, RecordInfo rhs) {
			return compareById(lhs, rhs);
		}
	};

	/**
	 * Turns each cursor row into a RecordInfo, looking column indices up once before the loop. A
	 * null cursor yields an empty list.
	 */
	private ArrayList<RecordInfo> parseRelatives(Cursor cursor) {
		ArrayList<RecordInfo> results = new ArrayList<RecordInfo>();
		if (cursor != null) {
			int indexId = cursor.getColumnIndex("relative_id");
			int indexQid = cursor.getColumnIndex("relative_qid");
			int indexRelativeName = cursor.getColumnIndex("relative_name");
			int indexRelativeType = cursor.getColumnIndex("relative_type");
			int indexFirstLetter = cursor.getColumnIndex("first_letter");
			int indexAvatarModifiedTime = cursor.getColumnIndex("avatar_modified_time");
			int indexFlag = cursor.getColumnIndex("flags");
			int indexOrderChar = cursor.getColumnIndex("order_char");
			while (cursor.moveToNext()) {
				long id = cursor.getLong(indexId);
				String qid = cursor.getString(indexQid);
				String name = cursor.getString(indexRelativeName);
				int type = cursor.getInt(indexRelativeType);
				String firstLetter = cursor.getString(indexFirstLetter);
				long modifiedTime = cursor.getLong(indexAvatarModifiedTime);
				int flags = cursor.getInt(indexFlag);
				int orderChar = cursor.getInt(indexOrderChar);
				RecordInfo relative = new RecordInfo();
				relative.setId(Long.valueOf(id));
				relative.setQid(qid);
				relative.setName(name);
				relative.setType(type);
				relative.setFirstLetter(firstLetter);
				relative.setAvatarModifiedTime(modifiedTime);
				relative.setFlags(flags);
				relative.setOrderChar(orderChar);
				results.add(relative);
			}
		}
		return results;
	}

	private static void removeDuplicates(List<RecordInfo> relatives) {
		if (!relatives.isEmpty()) {
			// compare the trimmed names of neighbouring records
			for (int i = relatives.size() - 1; i > 0; i--) {
				RecordInfo older = relatives.get(i);
				RecordInfo newer = relatives.get(i - 1);
				String olderTrimedName = ToolKit.trimLastCharacter(newer.getQid(), newer.getFlags(), newer.getType());
				String newerTrimedName = ToolKit.trimLastCharacter(older.getQid(), older.getFlags(), older.getType());
				boolean isDuplicate = TextUtils.equals(olderTrimedName, newerTrimedName);
				if (isDuplicate) {
					relatives.remove(i);
				}
			}
		}
	}

	/**
	 * 查找组成员 <根据组前缀来查>
	 */
	private List<RecordInfo> findGroupMembers(RecordInfo target) {
		// Members are all records whose qid starts with the target's trimmed qid. The target is
		// inserted first, and because Collections.sort is stable it stays ahead of members with
		// the same type.
		String prefix = ToolKit.trimLastCharacter(target.getQid(), target.getFlags(), target.getType());

		List<RecordInfo> resultReocrds = new ArrayList<RecordInfo>();
		for (RecordInfo record : allRelatives) {
			if (record.getQid().startsWith(prefix)) {
				// 把选中的相关人排在最前面
				if(record.getQid().equals(target.getQid())) {
					resultReocrds.add(0, record);
				}else{
					resultReocrds.add(record);
				}				
			}
		}
		Collections.sort(resultReocrds, idComparator);
		return resultReocrds;
	}

	/**
	 * Collects a letter each time it differs from the previous record's letter, so the list must
	 * already be ordered. Example: letters A, A, B, B, C give [A, B, C].
	 */
	private List<String> extractFirstLetters(List<RecordInfo> relatives) {
		String last = "";
		ArrayList<String> result = new ArrayList<String>();
		int count = relatives.size();
		for (int i = 0; i < count; i++) {
			RecordInfo relative = relatives.get(i);
			String current = relative.getFirstLetter();
			if (last != null && !last.equals(current)) {
				last = current;
				result.add(last);
			}
		}
		return result;
	}

	/**
	 * Fills the detail row with the target's group, reusing existing child views and inflating
	 * more only when the group is larger. A null target or an empty group hides every child and
	 * clears the row's tag.
	 */
	private void showDetails(RecordInfo target) {
		int childCount = detailContainer.getChildCount();
		if (target == null) {
			// hide all views
			for (int i = 0; i < childCount; i++) {
				View child = detailContainer.getChildAt(i);
				child.setVisibility(View.GONE);
			}
			detailContainer.setTag(null);
			return;
		}
		RecordInfo tag = (RecordInfo) detailContainer.getTag();
		// The same qid is already shown, so views, focus and loaded avatars are left untouched.
		if (tag != null && tag.getQid().equals(target.getQid())) {
			return;
		}
		List<RecordInfo> members = findGroupMembers(target);
		if (members.isEmpty()) {
			// hide all views
			for (int i = 0; i < childCount; i++) {
				View child = detailContainer.getChildAt(i);
				child.setVisibility(View.GONE);
			}
			detailContainer.setTag(null);
			return;
		}
		int count = members.size();
		for (int i = 0; i < count; i++) {
			View child;
			if (i < childCount) {
				child = detailContainer.getChildAt(i);
			} else {
				child = getLayoutInflater().inflate(R.layout.relative_book_detail_item, null);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int margin = getResources().getDimensionPixelSize(R.dimen.px_30);
				params.leftMargin = params.rightMargin = margin;
				detailContainer.addView(child, params);
				// Listeners are attached once, when a child is inflated; reused children keep
				// theirs.
				child.setOnKeyListener(detailKeyListener);
				child.setOnClickListener(callClickListener);
				child.setOnLongClickListener(detailLongClickListener);
				child.setOnFocusChangeListener(detailFocusListener);
			}
			RecordInfo info = members.get(i);
			child.setTag(info);
			child.setVisibility(View.VISIBLE);
			// Old edge markers are cleared on every reused child before the new first and last are
			// marked below.
			child.setTag(R.id.is_first, null);
			child.setTag(R.id.is_last, null);

			ImageView photo = (ImageView) child.findViewById(R.id.photo);
			ImageView terminal = (ImageView) child.findViewById(R.id.terminal);
			String qid = info.getQid();
			int type = Integer.valueOf(info.getType());
			// When a static icon is applied the terminal icon is hidden; otherwise the terminal
			// icon is shown and the avatar is loaded with its modified time.
			boolean applied = AvatarManager.applyStaticIcon(photo, qid, info.getFlags(), type);
			if (!applied) {
				AvatarManager.showTerminalIcon(terminal, type);
				Long timestamp = info.getAvatarModifiedTime();
				AvatarManager.getInstance().displayAvatarWithOptions(photo, info.getId(), qid, timestamp, false, true);
			} else {
				terminal.setVisibility(View.INVISIBLE);
			}
		}
		// The group is non-empty here, so count is at least 1; a single member receives both tags,
		// which MSG_FOCUS_DETAIL reads to call directly.
		View first = detailContainer.getChildAt(0);
		View last = detailContainer.getChildAt(count - 1);
		first.setTag(R.id.is_first, true);
		last.setTag(R.id.is_last, true);
		// Surplus children are hidden and untagged so findViewWithTag cannot match a record from
		// an earlier group.
		for (; count < childCount; count++) {
			View child = detailContainer.getChildAt(count);
			child.setVisibility(View.GONE);
			child.setTag(null);
			child.setTag(R.id.is_first, null);
			child.setTag(R.id.is_last, null);
		}
		// the tag should be the selected/focused item
		detailContainer.setTag(target);
	}

	private void showFirstLetters(List<String> firstLetters) {
		AppLog.debug("RelativeBookActivity", "setupFirstLetterView, first letters count is;" + firstLetters.size());

		// The letters shown until now are copied to previousLetters before letters is refilled.
		previousLetters.clear();
		previousLetters.addAll(letters);
		letters.clear();
		int letterCount = firstLetterContainer.getChildCount();
		int index = 0;
		TextView child;
		for (String letter : firstLetters) {
			letters.add(letter);
			if (index < letterCount) {
				child = (TextView) firstLetterContainer.getChildAt(index);
			} else {
				child = (TextView) getLayoutInflater().inflate(R.layout.relative_book_first_letter_text, null);
				firstLetterContainer.addView(child);
				child.setOnKeyListener(letterKeyListener);
				child.setOnFocusChangeListener(letterFocusListener);
			}
			child.setVisibility(View.VISIBLE);
			child.setText(letter);
			child.setTag(letter);
			child.setTag(R.id.is_first, null);
			child.setTag(R.id.is_last, null);
			index++;
		}
		// The is_first and is_last tags let letterKeyListener consume left and right presses at
		// the ends of the row.
		View first = firstLetterContainer.getChildAt(0);
		View last = firstLetterContainer.getChildAt(index - 1);
		first.setTag(R.id.is_first, true);
		last.setTag(R.id.is_last, true);
		for (; index < letterCount; index++) {
			View hideChild = firstLetterContainer.getChildAt(index);
			hideChild.setVisibility(View.GONE);
			hideChild.setTag(null);
			hideChild.setTag(R.id.is_first, null);
			hideChild.setTag(R.id.is_last, null);
		}
	}

	private void loadRelatives() {
		// Rebuilds every list from the table and redraws the letter row; the pager itself is
		// filled by the MSG_FROM_FIRST_LETTER message posted at the end.
		Cursor cursor = RelativeBookTable.queryVisibleContacts();
		ArrayList<RecordInfo> relatives = parseRelatives(cursor);
		cursor.close();

		allRelatives.clear();
		allRelatives.addAll(relatives);

		// Sorting by name first puts each group's records next to each other, so removeDuplicates
		// keeps one per group; the final sort sets display order by order char, then qid.
		Collections.sort(relatives, nameComparator);
		removeDuplicates(relatives);
		Collections.sort(relatives, orderComparator);
		sortedRelatives.clear();
		sortedRelatives.addAll(relatives);

		// Emptiness is checked on all rows, swapping the book views for the no-data view.
		if (allRelatives.isEmpty()) {
			bookContainer.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		} else {
			bookContainer.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);

			List<String> firstLetters = extractFirstLetters(sortedRelatives);

			showFirstLetters(firstLetters);

			// The adapter is created on the first non-empty load and reused afterwards.
			if (adapter == null) {
				adapter = new RelativePagerAdapter(detailListener);
				listPager.setAdapter(adapter);
			}
			currentLetter = letters.get(0);
			handler.obtainMessage(MSG_FROM_FIRST_LETTER, currentLetter).sendToTarget();
		}
	}

	private void showRenameDialog() {
		String originName = actionRelative.getName();
		final String qid = actionRelative.getQid();
		final EditText input1 = ToolKit.createEditText(this, originName, qid);
		UiHelper.showEditDialog(this, input1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only a name accepted by checkNameValid is sent; this listener then clears the
				// input and dismisses the dialog.
				String newName = input1.getText().toString().trim();
				if (ToolKit.checkNameValid(newName)) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The id is sent as a string by concatenating it onto an empty string.
					params.put("relative_id", "" + actionRelative.getId());
					params.put("relative_qid", qid);
					params.put("relative_name", newName);
					ServerMessageDispatcher.sendMessage(56, params);
					input1.setText("");
					dialog.dismiss();
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);

	}

	/**
	 * 弹出自定义的菜单
	 */
	public void showContextMenu(RecordInfo info) {
		this.actionRelative = info;
		boolean isIntimate;
		int[] icons;
		String[] texts;
		// isIntimate is true when bit 0x80 of the flags is set.
		if ((info.getFlags() & 0x80) == 128) {
			isIntimate = true;
		} else {
			isIntimate = false;
		}
		// With bit 2 set the menu has two entries; otherwise a third entry is added and its text
		// array depends on isIntimate.
		if ((info.getFlags() & 2) == 2) {
			icons = new int[] { R.drawable.relative_item_modify, R.drawable.relative_item_delete };
			texts = getResources().getStringArray(R.array.main_onlongclick);
		} else {
			icons = new int[] { R.drawable.relative_item_modify, R.drawable.relative_item_delete,
					R.drawable.relative_item_family };
			texts = isIntimate ? getResources().getStringArray(R.array.main_onlongclick_1) : getResources()
					.getStringArray(R.array.main_onlongclick_2);
		}

		// A final copy lets the anonymous listener read the state the menu was opened with.
		final boolean wasIntimate = isIntimate;
		gridPopupMenu = new GridPopupMenu(this, actionRelative.getName(), 0, icons, texts, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
				// Position matches the index in the icons and texts arrays.
				switch (position) {
				case 0:
					// notify list to rename item
					showRenameDialog();
					break;
				case 1:
					// delete item
					ArrayList<String> friendQids = new ArrayList<String>();
					friendQids.add(actionRelative.getQid());
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("list_of_contact_qid", friendQids);
					ServerMessageDispatcher.sendMessage(13, params);
					break;
				case 2:
					// toggle the intimate relationship flag of all group members
					Map<String, Object> map = new HashMap<String, Object>();
					List<RecordInfo> records = findGroupMembers(actionRelative);
					// The same map is cleared and refilled for each member, and each member gets
					// its own message carrying the inverse of wasIntimate.
					for (RecordInfo info : records) {
						map.clear();
						map.put("intimate_relationship_flag", !wasIntimate);
						map.put("relative_qid", info.getQid());
						map.put("relative_name", info.getName());
						ServerMessageDispatcher.sendMessage(140, map);
					}
					break;
				default:
					break;
				}
				// The menu is dismissed after any choice and the field cleared.
				gridPopupMenu.dismiss();
				gridPopupMenu = null;
			}
		});
		gridPopupMenu.show();
	}

	@Override
	public void onChanged(String storeName) {
		handler.removeMessages(MSG_RELOAD_ITEMS);
		handler.sendEmptyMessageDelayed(MSG_RELOAD_ITEMS, 1000);
	}

	@Override
	public String[] getWatchedKeys() {

		// Store name this observer is notified for, passed to onChanged.
		return new String[] { "TableRelativeBook" };
	}

	@Override
	public void onBookRefresh() {
		handler.sendEmptyMessage(MSG_SHOW_CONTENT);
	}

	@Override
	public void onBookLoading() {
		handler.sendEmptyMessage(MSG_SHOW_LOADING);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.relative_book_activity);
		firstLetterContainer = (LinearLayout) findViewById(R.id.first_letter_container);
		listPager = (ViewPager) findViewById(R.id.relative_list_container);
		detailContainer = (LinearLayout) findViewById(R.id.relative_detail_container);
		bookContainer = findViewById(R.id.relative_book_container);
		noDataView = findViewById(R.id.no_data_text);
		long time = SystemClock.uptimeMillis();
		// A load through the manager happens on the first call, once 60 s of uptime have passed,
		// or when the manager asks for a reset. Example: reopening 30 s later without a reset only
		// posts MSG_LOAD_UI, which reads the table directly.
		if (lastLoadTime == 0 || time - lastLoadTime >= 60 * 1000
				|| RelativeBookManager.getInstance().getNeedReset()) {
			lastLoadTime = time;
			DBHelper.getInstance().registerObserver(this);
			// Attaching makes this activity the manager's listener; its onBookLoading and
			// onBookRefresh callbacks then reload the screen.
			handler.sendEmptyMessageDelayed(MSG_REGISTER_OBSERVER, 100);
		} else {
			handler.sendEmptyMessageDelayed(MSG_LOAD_UI, 100);
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.relative_list_msg2;
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in initViews.
		RelativeBookManager.getInstance().detach();
		DBHelper.getInstance().unregisterObserver(this);
		super.onDestroy();
	}

}
