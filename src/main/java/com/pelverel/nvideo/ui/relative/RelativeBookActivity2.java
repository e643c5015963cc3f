/*
 * Shows the contact book as a horizontal pager of contact groups, with a row of letter views above
 * it and action buttons below, driven by D-pad keys. reloadContacts reads visible contacts from
 * the table, sorts them, groups them by a formatted number key and sorts the groups. It then
 * rebuilds the letter row and hands the groups to the pager adapter. Every reload, focus hop,
 * delayed refresh and server request goes through one Handler, which runs them on the thread that
 * built the activity. pendingQids carries the page to reselect across reloads. It comes from the
 * launch intent and is then refreshed from the current page each time the buttons update.
 */
package com.pelverel.nvideo.ui.relative;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookManager;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.DurationScroller;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.ToolKit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativeBookActivity2 extends AbstractStandardActivity implements OnClickListener, DBHelper.DbObserver,
        RelativeBookManager.RelativeBookListener {
    private static final String TAG = "RelativeBookActivity2";
    // UI
    private LinearLayout firstLetterContainer;
    private View bookContainer;
    private RelativeBookPagerAdapter adapter;
    private View noDataView;
    private ViewPager letterPager;
    private View buttonContainer;
    private View focusedMark;

    /**
     * Copy of firstLetters taken at the start of each setupFirstLetterView call, before the list
     * is rebuilt.
     */
    private List<String> previousFirstLetters = new ArrayList<String>();
    /**
     * Letters currently shown, one per run of consecutive groups sharing a letter.
     */
    private List<String> firstLetters = new ArrayList<String>();
    /**
     * Visible contacts in cursor order, unsorted; reloadContacts uses it to decide between the
     * book and the no-data view.
     */
    private List<RecordInfo> contacts = new ArrayList<RecordInfo>();
    /**
     * One array per formatted number key, in the order the pager shows them.
     */
    private List<RecordInfo[]> contactGroups = new ArrayList<RecordInfo[]>();
    /**
     * Last state passed to setTranslucentStatus, reapplied to letter views rebuilt by
     * setupFirstLetterView.
     */
    private boolean lettersEnabled;
    /**
     * Qids whose group should become the current page after the next reload; cleared once
     * consumed.
     */
    private String[] pendingQids;
    /**
     * Uptime in milliseconds of the last full load, compared against a 60 second window in
     * initViews.
     */
    private long lastLoadTime = 0;
    // Contacts with the same trimmed qid are ordered by relative type,
    // others by qid.
    private Comparator<RecordInfo> contactComparator = new Comparator<RecordInfo>() {

        @Override
        public int compare(RecordInfo lhs, RecordInfo rhs) {
            // Both sides are trimmed with their own flags and relative type, so records whose qids
            // differ only in the trimmed last character fall together. For example, two records
            // that trim to the same key with relative types 2 and 1 sort as type 1 first.
            String qid1 = ToolKit.trimLastCharacter(lhs.getQid(), lhs.getFlags(), lhs.getRelativeType());
            String qid2 = ToolKit.trimLastCharacter(rhs.getQid(), rhs.getFlags(), rhs.getRelativeType());
            if (TextUtils.equals(qid1, qid2)) {
                return nameComparator.compare(lhs, rhs);
            }
            // Untrimmed qids are compared here, so records with different trimmed keys keep plain
            // string order.
            return lhs.getQid().compareTo(rhs.getQid());
        }

    };
    // Orders by relative type.
    private Comparator<RecordInfo> nameComparator = new Comparator<RecordInfo>() {

        @Override
        public int compare(RecordInfo lhs, RecordInfo rhs) {
            // A negative result puts the smaller relative type first.
            return lhs.getRelativeType() - rhs.getRelativeType();
        }

    };

    /**
     * Five of these message kinds all end in reloadContacts; they differ only in who sends them
     * and with what delay.
     */
    private static final int MSG_QUERY_CONTACT = 1;
    private static final int MSG_REGISTER_LISTENER = 2;
    private static final int MSG_ON_REFRESHING_CONTACTS = 3;
    private static final int MSG_SCHEDULE_REFRESH_CONTACTS = 4;
    private static final int MSG_ON_REFRESH_CONTACTS_DONE = 5;

    /**
     * The remaining message kinds cover focus moves, button refresh, paging and server requests.
     */
    private static final int MSG_REFRESH_TRANSLUCENT_STATUS = 13;
    private static final int MSG_MOVE_FOCUS_TO_LETTER_VIEW = 14;
    private static final int MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON = 16;
    private static final int MSG_DELETE_CONTACTS = 17;
    private static final int MSG_RENAME_QID = 18;
    private static final int MSG_SET_FAVOURITE = 19;
    private static final int MSG_UNSET_FAVOURITE = 20;
    private static final int MSG_UPDATE_CALL_BUTTON = 21;
    private static final int MSG_SCROLL_RELATIVES = 22;
    private static final int MSG_SELECT_BY_QID = 23;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every case below runs there, in posting order.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            AppLog.debug(TAG, "handleMessage:" + msg.what);

            switch (msg.what) {
            case MSG_QUERY_CONTACT:
                reloadContacts();
                break;
            case MSG_REGISTER_LISTENER:
                RelativeBookManager.getInstance().attach(RelativeBookActivity2.this);
                break;
            case MSG_ON_REFRESHING_CONTACTS:
                reloadContacts();
                break;
            case MSG_SCHEDULE_REFRESH_CONTACTS:
                reloadContacts();
                break;
            case MSG_ON_REFRESH_CONTACTS_DONE:
                reloadContacts();
                break;
            case MSG_REFRESH_TRANSLUCENT_STATUS:
                // msg.obj must be a Boolean; a null obj fails on unboxing.
                boolean enable = (Boolean) msg.obj;
                setTranslucentStatus(enable);
                break;
            case MSG_MOVE_FOCUS_TO_LETTER_VIEW:
                // Letter views are made focusable first, because requestFocus on a disabled,
                // unfocusable view would not take focus. Only the currently selected visible
                // letter gets focus; if none is selected, focus stays where it is.
                setTranslucentStatus(true);
                for (int i = 0; i < firstLetterContainer.getChildCount(); i++) {
                    View column = firstLetterContainer.getChildAt(i);
                    if (column.getVisibility() == View.VISIBLE && column.isSelected()) {
                        column.requestFocus();
                        break;
                    }
                }
                break;
            case MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON:
                // Focus goes to the first visible button, and only while the button row itself is
                // visible.
                ViewGroup allButtons = (ViewGroup) buttonContainer.findViewById(R.id.all_buttons);
                if (allButtons.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < allButtons.getChildCount(); i++) {
                        View button = allButtons.getChildAt(i);
                        if (button.getVisibility() == View.VISIBLE) {
                            button.requestFocus();
                            break;
                        }
                    }
                }
                break;
            case MSG_DELETE_CONTACTS:
                RecordInfo[] infos = (RecordInfo[]) msg.obj;
                if (infos != null) {
                    // Each record becomes a "label_qid" string. For example, label "86" and qid
                    // "123" give "86_123". Null slots, such as a missing phone or TV entry, are
                    // skipped.
                    ArrayList<String> qids = new ArrayList<String>();
                    for (RecordInfo info : infos) {
                        if (info != null) {
                            qids.add(info.getDisplayLabel() + "_" + info.getQid());
                        }
                    }
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("list_of_contact_qid", qids);
                    ServerMessageDispatcher.sendMessage(13, params);
                }
                break;
            case MSG_SET_FAVOURITE:
                RecordInfo[] favInfos = (RecordInfo[]) msg.obj;
                // One dispatch is sent per non-null record, with the flag set to true.
                if (favInfos != null) {
                    Map<String, Object> set_favourite_params = new HashMap<String, Object>();
                    for (RecordInfo info : favInfos)
                        if (info != null) {
                            set_favourite_params.clear();
                            set_favourite_params.put("intimate_relationship_flag", true);
                            set_favourite_params.put("country_code", info.getDisplayLabel());
                            set_favourite_params.put("relative_qid", info.getQid());
                            set_favourite_params.put("relative_name", info.getRelativeName());
                            ServerMessageDispatcher.sendMessage(140, set_favourite_params);
                        }
                }
                break;
            case MSG_UNSET_FAVOURITE:
                RecordInfo[] unsetInfos = (RecordInfo[]) msg.obj;
                // This mirrors MSG_SET_FAVOURITE with the flag set to false, again one dispatch
                // per non-null record.
                if (unsetInfos != null) {
                    Map<String, Object> unset_favourite_params = new HashMap<String, Object>();
                    for (RecordInfo info : unsetInfos) {
                        if (info != null) {
                            unset_favourite_params.clear();
                            unset_favourite_params.put("intimate_relationship_flag", false);
                            unset_favourite_params.put("relative_qid", info.getQid());
                            unset_favourite_params.put("country_code", info.getDisplayLabel());
                            unset_favourite_params.put("relative_name", info.getRelativeName());
                            ServerMessageDispatcher.sendMessage(140, unset_favourite_params);
                        }
                    }
                }
                break;
            case MSG_RENAME_QID:
                RecordInfo[] renameInfos = (RecordInfo[]) msg.obj;
                showRenameDialog(renameInfos);
                break;
            case MSG_UPDATE_CALL_BUTTON: {
                // Index 0 of the terminals array is treated as the phone entry and index 1 as the
                // TV entry.
                int page = letterPager.getCurrentItem();
                RecordInfo[] terminals = adapter.getTerminals(page);
                RecordInfo phone = terminals[0];
                RecordInfo tv = terminals[1];
                View allButton = buttonContainer.findViewById(R.id.all_buttons);
                // The phone entry is preferred over the TV entry as the source of hidden state,
                // favourite flag and letter. A group with only a TV entry uses the TV entry.
                RecordInfo valid = phone != null ? phone : tv;
                if (valid != null) {
                    // For a hidden record the whole row is made INVISIBLE rather than GONE, which
                    // keeps its space in the layout.
                    if (valid.isHidden()) {
                        allButton.setVisibility(View.INVISIBLE);
                    } else {
                        allButton.setVisibility(View.VISIBLE);

                        View callPhone = allButton.findViewById(R.id.relative_call_phone);
                        View callTv = allButton.findViewById(R.id.relative_call_tv);
                        View setFavourite = allButton.findViewById(R.id.relative_set_favourite);
                        View unsetFavourite = allButton.findViewById(R.id.relative_unset_favourite);

                        // Each call button shows only when its terminal exists, so a group with
                        // just a phone hides the TV call button.
                        callPhone.setVisibility(phone != null ? View.VISIBLE : View.GONE);
                        callTv.setVisibility(tv != null ? View.VISIBLE : View.GONE);

                        // Exactly one of the set and unset favourite buttons is visible, chosen by
                        // the INTIMATE flag.
                        boolean favour = valid.checkFlag(ContactFlags.INTIMATE);
                        setFavourite.setVisibility(favour ? View.GONE : View.VISIBLE);
                        unsetFavourite.setVisibility(favour ? View.VISIBLE : View.GONE);
                    }

                    String letter = valid.getCountryCode();
                    // The letter row follows the current page, and the page's qid is remembered so
                    // the next reload returns to this group.
                    selectFirstLetter(letter);
                    pendingQids = new String[] { valid.getQid() };
                } else {
                    allButton.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case MSG_SCROLL_RELATIVES: {
                String letter = (String) msg.obj;
                // getLetterRange gives the first and last group index for the letter, or {0, 0}
                // when it is missing.
                int[] startEnd = getLetterRange(letter);
                int page = letterPager.getCurrentItem();
                AppLog.debug(TAG, String.format("scroll relative, letter:%s, range:[%d, %d], current:%d", letter,
                        startEnd[0], startEnd[1], page));

                // The pager jumps to the start of the letter's range unless it is already strictly
                // inside it. With range [3, 6], page 4 stays put, while pages 2, 3 or 6 move to 3.
                if (page <= startEnd[0] || page >= startEnd[1]) {
                    letterPager.setCurrentItem(startEnd[0], true);
                } else {
                    letterPager.setCurrentItem(page, true);
                }
                break;
            }
            case MSG_SELECT_BY_QID: {
                String[] qids = (String[]) msg.obj;
                // Every matching group calls setCurrentItem in turn, so when several groups match,
                // the last one ends up current.
                for (int i = 0; i < contactGroups.size(); i++) {
                    RecordInfo[] items = contactGroups.get(i);
                    boolean found = false;
                    for (RecordInfo item : items) {
                        // Arrays.binarySearch gives defined results only on an array sorted in
                        // natural order; the one-element array built in MSG_UPDATE_CALL_BUTTON
                        // always qualifies.
                        if (Arrays.binarySearch(qids, item.getQid()) >= 0) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (i != letterPager.getCurrentItem()) {
                            letterPager.setCurrentItem(i, true);
                        } else {
                            handler.removeMessages(MSG_UPDATE_CALL_BUTTON);
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_CALL_BUTTON, 100);
                        }
                    }
                }
                break;
            }
            default:
                break;
            }

        }

    };

    /**
     * Attached to every bottom button by bindButtonListeners.
     */
    private OnKeyListener itemKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Up moves focus back to the pager only from the first visible button; from
                    // any other button the key falls through to default focus search.
                    if (isFirstVisibleButton(v)) {
                        letterPager.requestFocus();
                        return true;
                    }
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int page = letterPager.getCurrentItem();
                    // Left and Right are consumed for both key actions, even at the first or last
                    // page. At those ends the key is swallowed and focus stays on the button
                    // instead of moving sideways.
                    if (page > 0) {
                        letterPager.requestFocus();
                        page--;
                        letterPager.setCurrentItem(page, true);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int page = letterPager.getCurrentItem();
                    if (page < adapter.getCount() - 1) {
                        letterPager.requestFocus();
                        page++;
                        letterPager.setCurrentItem(page, true);
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Up and Down on the pager are always consumed and become handler messages, so the focus moves
     * happen on a later loop pass.
     */
    private OnKeyListener pagerKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handler.removeMessages(MSG_MOVE_FOCUS_TO_LETTER_VIEW);
                    handler.sendEmptyMessage(MSG_MOVE_FOCUS_TO_LETTER_VIEW);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    handler.removeMessages(MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON);
                    handler.sendEmptyMessage(MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON);
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Gives the letter row wrap-around navigation using the is_first and is_last tags set in
     * setupFirstLetterView.
     */
    private OnKeyListener firstLetterKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Boolean isFirst = (Boolean) v.getTag(R.id.is_first);
                // Left on the first letter jumps to the last visible letter. Both key actions are
                // consumed so default focus search cannot leave the row.
                if (isFirst != null && isFirst) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        for (int i = firstLetterContainer.getChildCount() - 1; i >= 0; i--) {
                            View child = firstLetterContainer.getChildAt(i);
                            if (child.getVisibility() == View.VISIBLE) {
                                child.requestFocus();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Boolean isLast = (Boolean) v.getTag(R.id.is_last);
                // Right on the last letter jumps to the first visible letter, the mirror of the
                // Left case.
                if (isLast != null && isLast) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        for (int i = 0; i < firstLetterContainer.getChildCount(); i++) {
                            View child = firstLetterContainer.getChildAt(i);
                            if (child.getVisibility() == View.VISIBLE) {
                                child.requestFocus();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
    };

    /**
     * Mirrors pager focus in focusedMark's selected state.
     */
    private OnFocusChangeListener pagerFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == letterPager) {
                focusedMark.setSelected(hasFocus);
            }
        }

    };

    private OnFocusChangeListener letterFocusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The highlight changes at once, while the pager scroll waits 300 ms, so fast movement
            // across letters only scrolls for the last one reached.
            if (hasFocus) {
                String letter = (String) v.getTag();
                scheduleLetterScroll(letter);
                selectFirstLetter(letter);
            }
        }
    };

    /**
     * Read contacts list from the given cursor, keeping the cursor order.
     */
    private ArrayList<RecordInfo> readContacts(Cursor cursor) {
        // The cursor is read forward from its current position and not closed here; the caller
        // owns it. A null cursor gives an empty list.
        ArrayList<RecordInfo> contacts = new ArrayList<RecordInfo>();

        if (cursor != null) {

            // Column indexes are looked up once, before the loop. A column missing from the cursor
            // gives index -1.
            int idIndex = cursor.getColumnIndex("relative_id");
            int qidIndex = cursor.getColumnIndex("relative_qid");
            int nameIndex = cursor.getColumnIndex("relative_name");
            int typeIndex = cursor.getColumnIndex("relative_type");
            int letterIndex = cursor.getColumnIndex("first_letter");
            int timeIndex = cursor.getColumnIndex("avatar_modified_time");
            int flagIndex = cursor.getColumnIndex("flags");
            int rankIndex = cursor.getColumnIndex("order_char");
            int labelIndex = cursor.getColumnIndex("country_code");

            while (cursor.moveToNext()) {

                long id = cursor.getLong(idIndex);
                String qid = cursor.getString(qidIndex);
                String name = cursor.getString(nameIndex);
                int type = cursor.getInt(typeIndex);
                String letter = cursor.getString(letterIndex);
                long time = cursor.getLong(timeIndex);
                int flags = cursor.getInt(flagIndex);
                int rank = cursor.getInt(rankIndex);
                String label = cursor.getString(labelIndex);

                RecordInfo info = new RecordInfo();
                info.setId(id);
                info.setQid(qid);
                info.setRelativeName(name);
                info.setRelativeType(type);
                // The first_letter column is stored as the country code, which the letter row and
                // getLetterRange later read. The country_code column is stored as the display
                // label.
                info.setCountryCode(letter);
                info.setCreatedTime(time);
                info.setFlags(flags);
                info.setRank(rank);
                info.setDisplayLabel(label);

                contacts.add(info);
            }
        }

        return contacts;
    }

    /**
     * Collapses consecutive groups with the same letter into one entry, reading each group's first
     * record. For example, letters A, A, B, A give [A, B, A], so the result is only unique when
     * groups are already ordered by letter. Every group must hold at least one record.
     */
    private List<String> extractFirstLetters(List<RecordInfo[]> contactGroups) {
        ArrayList<String> letters = new ArrayList<String>();
        String lastLetter = "";
        for (int i = 0, n = contactGroups.size(); i < n; i++) {
            String letter = contactGroups.get(i)[0].getCountryCode();
            if (lastLetter != null && !lastLetter.equals(letter)) {
                lastLetter = letter;
                letters.add(letter);
            }
        }
        return letters;
    }

    private void setScrollerSpeed(ViewPager viewPager) {
        // Replace the pager's private scroller by reflection to use a fixed
        // scroll duration.
        try {
            // The scroller is replaced by reflection because ViewPager does not expose it. If the
            // field lookup or set fails, the stack trace is printed and the default scroller
            // stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            DurationScroller scroller = new DurationScroller(this, new AccelerateInterpolator());
            scroller.setDuration(300);
            scrollerField.set(viewPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Group the contact list by their formatted number key; groups keep the
     * order in which their keys first appear.
     */
    private static void groupContacts(List<RecordInfo> source, List<RecordInfo[]> contactGroups) {
        // The output list is cleared first, so the same list can be refilled on every reload.
        contactGroups.clear();
        if (!source.isEmpty()) {
            ArrayList<String> sequence = new ArrayList<String>();
            HashMap<String, ArrayList<RecordInfo>> map = new HashMap<String, ArrayList<RecordInfo>>();
            for (int i = 0, n = source.size(); i < n; i++) {
                RecordInfo info = source.get(i);
                // Records whose formatted key matches share a group. Sequence keeps first-seen key
                // order, which the HashMap alone would lose. For example, records A(k1), B(k2),
                // C(k1) give groups [A, C] and [B].
                String key = ToolKit.formatNumber(info.getDisplayLabel(), info.getQid(), info.getFlags(),
                        info.getRelativeType());
                ArrayList<RecordInfo> value = map.get(key);
                if (value == null) {
                    value = new ArrayList<RecordInfo>();
                    map.put(key, value);
                    sequence.add(key);
                }
                value.add(info);
            }

            for (int i = 0; i < sequence.size(); i++) {
                String key = sequence.get(i);
                ArrayList<RecordInfo> value = map.get(key);
                RecordInfo[] group = new RecordInfo[value.size()];
                value.toArray(group);
                contactGroups.add(group);
            }
        }
    }

    /**
     * Enables or disables, and makes focusable or not, every letter view. The state is stored so
     * views rebuilt later get the same state.
     */
    private void setTranslucentStatus(boolean enable) {
        lettersEnabled = enable;
        int firstContainerChildCount = firstLetterContainer.getChildCount();
        if (firstContainerChildCount > 0) {
            for (int i = 0; i < firstContainerChildCount; i++) {
                View firstLetter = firstLetterContainer.getChildAt(i);
                firstLetter.setFocusable(enable);
                firstLetter.setEnabled(enable);
            }
        }
    }

    private void showRenameDialog(final RecordInfo[] infos) {
        // The dialog's initial text comes from the first non-null of entries 0 and 1. Reading
        // entry 1 needs at least two entries when entry 0 is null.
        final RecordInfo record = infos == null ? null : infos[0] != null ? infos[0] : infos[1];
        if (record != null) {
            final EditText editText = ToolKit.createEditText(this, record.getRelativeName(), record.getQid());
            UiHelper.showEditDialog(this, editText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = editText.getText().toString().trim();
                    // An invalid name leaves the dialog open, because dismiss runs only on the
                    // valid path.
                    if (ToolKit.checkNameValid(name)) {
                        for (RecordInfo info : infos) {
                            if (info != null) {
                                HashMap<String, Object> changeNameMap = new HashMap<String, Object>();
                                // One rename dispatch is sent per non-null record, so both
                                // terminals of a group get the same new name.
                                changeNameMap.put("relative_id", "" + info.getId());
                                changeNameMap.put("country_code", info.getDisplayLabel());
                                changeNameMap.put("relative_qid", info.getQid());
                                changeNameMap.put("relative_name", name);

                                ServerMessageDispatcher.sendMessage(56, changeNameMap);
                            }
                        }
                        editText.setText("");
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
    }

    /**
     * True only when the button row is visible and the view is its first visible child; hidden
     * buttons before it are skipped.
     */
    private boolean isFirstVisibleButton(View button) {
        ViewGroup allButtons = (ViewGroup) buttonContainer.findViewById(R.id.all_buttons);
        if (allButtons.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < allButtons.getChildCount(); i++) {
                View child = allButtons.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    return child == button;
                }
            }
        }
        return false;
    }

    private void scheduleLetterScroll(String letter) {
        // Removing the earlier message first debounces letter scrolls to the last request within
        // 300 ms.
        handler.removeMessages(MSG_SCROLL_RELATIVES);
        Message message = handler.obtainMessage(MSG_SCROLL_RELATIVES, letter);
        handler.sendMessageDelayed(message, 300);
    }

    /**
     * Letters must hold at least one entry, since the first and last views are read by index
     * afterwards; reloadContacts only calls this when contacts exist.
     */
    private void setupFirstLetterView(List<String> letters) {
        AppLog.debug(TAG, "setupFirstLetterView, first letters count is;" + letters.size());

        previousFirstLetters.clear();
        previousFirstLetters.addAll(firstLetters);

        firstLetters.clear();
        int childCount = firstLetterContainer.getChildCount();

        int j = 0;
        for (String letter : letters) {
            firstLetters.add(letter);

            TextView letterView;
            // Existing child views are reused by position, and new ones are inflated only for
            // extra letters. Listeners are attached only to new views, because reused ones already
            // carry them.
            if (j < childCount) {
                letterView = (TextView) firstLetterContainer.getChildAt(j);
            } else {
                letterView = (TextView) getLayoutInflater().inflate(R.layout.relative_book_first_letter_text, null);
                firstLetterContainer.addView(letterView);
                letterView.setOnKeyListener(firstLetterKeyListener);
                letterView.setOnFocusChangeListener(letterFocusListener);
            }

            letterView.setVisibility(View.VISIBLE);
            letterView.setText(letter);
            letterView.setTag(letter);
            // The edge tags are cleared on every reused view before the new first and last views
            // are marked, so an old edge view from a longer list does not keep its tag.
            letterView.setTag(R.id.is_first, null);
            letterView.setTag(R.id.is_last, null);
            j++;
        }

        View first = firstLetterContainer.getChildAt(0);
        View last = firstLetterContainer.getChildAt(j - 1);
        first.setTag(R.id.is_first, true);
        last.setTag(R.id.is_last, true);

        // Surplus views from a longer previous list are hidden and untagged, so selectFirstLetter
        // and the wrap-around search skip them.
        for (int i = j; i < childCount; i++) {
            View child = firstLetterContainer.getChildAt(i);
            child.setVisibility(View.GONE);
            child.setTag(null);
            child.setTag(R.id.is_first, null);
            child.setTag(R.id.is_last, null);
        }

        // Newly inflated views start in the default state, so the stored enabled state is
        // reapplied to all of them.
        setTranslucentStatus(lettersEnabled);
    }

    private void confirmDelete(final RecordInfo[] infos) {
        new CustomAlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.relative_delete_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The delete request is posted only after OK, with the same terminals
                        // array the caller passed.
                        handler.obtainMessage(MSG_DELETE_CONTACTS, infos).sendToTarget();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void selectFirstLetter(String letter) {
        int count = firstLetterContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = firstLetterContainer.getChildAt(i);
            String tag = (String) child.getTag();
            // Exactly the views whose tag equals the letter become selected; all others are
            // deselected.
            child.setSelected(TextUtils.equals(tag, letter));
        }
    }

    private int[] getLetterRange(String letter) {
        int[] ret = { 0, 0 };
        // The scan stops at the first group after a matching run. For example, letters A, B, B, C,
        // B with letter B give [1, 2], not [1, 4]; a letter with no group gives {0, 0}.
        if (contactGroups != null && !contactGroups.isEmpty()) {
            boolean hasSet = false;
            boolean finish = false;
            for (int i = 0; i < contactGroups.size(); i++) {
                if (TextUtils.equals(contactGroups.get(i)[0].getCountryCode(), letter)) {
                    if (!hasSet) {
                        ret[0] = i;
                        hasSet = true;
                    }
                    ret[1] = i;
                } else if (hasSet) {
                    finish = true;
                }
                if (hasSet && finish) {
                    break;
                }
            }
        }
        return ret;
    }

    private void updatePageMargin() {
        int width = bookContainer.getWidth();
        // Before layout the width is 0, so the calculation reposts itself until the container has
        // been measured.
        if (width <= 0) {
            bookContainer.post(new Runnable() {

                @Override
                public void run() {
                    updatePageMargin();
                }
            });
        } else {
            // A negative page margin lets neighbouring pages show beside the
            // current one.
            float pageMargin = ((float) width - getResources().getDimensionPixelSize(R.dimen.px_100)) * 4.f / 5.f;
            // For example, if the container is 1000 px wide and px_100 resolves to 100 px, the
            // margin is (1000 - 100) * 4 / 5 = 720 and the pager gets -720.
            letterPager.setPageMargin((int) -pageMargin);
        }
    }

    /**
     * Missing buttons are skipped. Each present button gets both the click handler and the key
     * listener that links it to the pager.
     */
    private void bindButtonListeners() {
        int[] ids = { R.id.relative_call_phone, R.id.relative_call_tv, R.id.relative_set_favourite,
                R.id.relative_unset_favourite, R.id.relative_modify_name, R.id.relative_delete };

        for (int id : ids) {
            View button = buttonContainer.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
                button.setOnKeyListener(itemKeyListener);
            }
        }
    }

    private void reloadContacts() {
        // The cursor is closed as soon as it has been read into records; everything after works on
        // the in-memory list.
        Cursor cursor = RelativeBookTable.queryVisibleContacts();
        ArrayList<RecordInfo> records = readContacts(cursor);
        cursor.close();

        contacts.clear();
        contacts.addAll(records);
        // Only the copy is sorted, so contacts keeps cursor order. Records must be sorted before
        // grouping, because group order follows first appearance.
        Collections.sort(records, contactComparator);
        groupContacts(records, contactGroups);
        Collections.sort(contactGroups, RelativeBookPagerAdapter.relativeComparator);

        if (contacts.isEmpty()) {
            bookContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            bookContainer.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);

            List<String> firstLetters = extractFirstLetters(contactGroups);
            setupFirstLetterView(firstLetters);
            if (adapter == null) {
                adapter = new RelativeBookPagerAdapter(getFragmentManager(), 0);
                letterPager.setAdapter(adapter);
            }
            // The adapter is created once and then gets the same contactGroups list on each
            // reload, followed by a data-change notification.
            adapter.setItems(contactGroups);
            adapter.notifyDataSetChanged();

            // A pending qid list takes priority and is consumed once. Otherwise the view returns
            // to the first letter.
            if (pendingQids != null && pendingQids.length > 0) {
                handler.obtainMessage(MSG_SELECT_BY_QID, pendingQids).sendToTarget();
                pendingQids = null;
            } else {
                String letter = firstLetters.get(0);
                scheduleLetterScroll(letter);
                selectFirstLetter(letter);
            }
        }
    }

    @Override
    public void onChanged(String key) {
        // Coalesce bursts of change notifications into a single reload.
        handler.removeMessages(MSG_SCHEDULE_REFRESH_CONTACTS);
        handler.sendEmptyMessageDelayed(MSG_SCHEDULE_REFRESH_CONTACTS, 1000);
    }

    @Override
    public String[] getWatchedKeys() {
        // Only changes under this key trigger onChanged.
        return new String[] { "TableRelativeBook" };
    }

    @Override
    public void onBookRefresh() {
        // Both book manager callbacks only post a reload, so the reload runs on the handler's
        // thread.
        handler.sendEmptyMessage(MSG_ON_REFRESH_CONTACTS_DONE);
    }

    @Override
    public void onBookLoading() {
        handler.sendEmptyMessage(MSG_ON_REFRESHING_CONTACTS);
    }

    @Override
    protected void initViews() {

        setContentView(R.layout.relative_book_activity_2);

        Intent intent = getIntent();
        // Qids passed in the launch intent select the starting group after the first reload.
        pendingQids = intent != null ? intent.getStringArrayExtra("key_qids") : null;
        AppLog.debug(TAG, "initQid:" + pendingQids);

        firstLetterContainer = (LinearLayout) findViewById(R.id.first_letter_container);
        letterPager = (ViewPager) findViewById(R.id.relative_list_container);
        bookContainer = findViewById(R.id.relative_book_container);
        noDataView = findViewById(R.id.no_data_text);
        buttonContainer = findViewById(R.id.relative_button_container);
        focusedMark = findViewById(R.id.relative_focused_mark);
        updatePageMargin();
        // Up to five pages on each side stay built, which the negative page margin makes visible.
        letterPager.setOffscreenPageLimit(5);
        letterPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                if (adapter != null) {
                    adapter.setCurrentPage(arg0);
                }
                handler.removeMessages(MSG_UPDATE_CALL_BUTTON);
                handler.sendEmptyMessageDelayed(MSG_UPDATE_CALL_BUTTON, 100);
            }
        });

        letterPager.setOnKeyListener(pagerKeyListener);
        letterPager.setOnFocusChangeListener(pagerFocusListener);
        letterPager.setOnClickListener(this);

        bindButtonListeners();

        // The child view of letter pager may get focus as well, and the
        // translucent status should be refreshed.
        bookContainer.getViewTreeObserver().addOnGlobalFocusChangeListener(new OnGlobalFocusChangeListener() {

            @Override
            public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                // Focus landing anywhere inside the pager, including its child views, disables the
                // letter row.
                if (UiHelper.isDescendantOf(letterPager, newFocus)) {
                    handler.obtainMessage(MSG_REFRESH_TRANSLUCENT_STATUS, false).sendToTarget();
                }
            }
        });

        setScrollerSpeed(letterPager);

        long now = SystemClock.uptimeMillis();
        // A full load within the last 60 seconds, with no reset requested, only schedules a local
        // query. Otherwise the time is recorded, the DB observer is registered, and the book
        // listener is attached 100 ms later.
        if (lastLoadTime != 0 && now - lastLoadTime < 60_000 && !RelativeBookManager.getInstance().getNeedReset()) {
            handler.sendEmptyMessageDelayed(MSG_QUERY_CONTACT, 100);
        } else {
            lastLoadTime = now;
            DBHelper.getInstance().registerObserver(this);
            handler.sendEmptyMessageDelayed(MSG_REGISTER_LISTENER, 100);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.menu_video_relative_book;
    }

    @Override
    protected void onDestroy() {
        // Both registrations made in initViews are removed before the activity is torn down.
        RelativeBookManager.getInstance().detach();
        DBHelper.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int page = letterPager.getCurrentItem();
        // Index 0 is used as the phone entry and index 1 as the TV entry, as in
        // MSG_UPDATE_CALL_BUTTON.
        RecordInfo[] infos = adapter.getTerminals(page);
        RecordInfo phone = infos[0];
        RecordInfo tv = infos[1];

        int id = v.getId();
        if (id == R.id.relative_list_container) {
            // A group with a single terminal is called directly when the pager is clicked. With
            // both terminals, focus moves to the buttons so one can be chosen. With neither,
            // nothing happens.
            if (phone == null || tv == null) {
                RecordInfo record = phone != null ? phone : tv;
                if (record != null) {
                    NVideoSipCallOutActivityAbstract.startCallOut(record, true);
                }
            } else {
                handler.removeMessages(MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON);
                handler.sendEmptyMessage(MSG_MOVE_FOCUS_TO_BOTTOM_BUTTON);
            }
        } else if (id == R.id.relative_call_phone) {
            if (phone != null) {
                NVideoSipCallOutActivityAbstract.startCallOut(phone, true);
            }
        } else if (id == R.id.relative_call_tv) {
            if (tv != null) {
                NVideoSipCallOutActivityAbstract.startCallOut(tv, true);
            }
        } else if (id == R.id.relative_set_favourite) {
            // Favourite changes and renames go through the handler; delete first asks for
            // confirmation.
            handler.obtainMessage(MSG_SET_FAVOURITE, infos).sendToTarget();
        } else if (id == R.id.relative_unset_favourite) {
            handler.obtainMessage(MSG_UNSET_FAVOURITE, infos).sendToTarget();
        } else if (id == R.id.relative_modify_name) {
            handler.obtainMessage(MSG_RENAME_QID, infos).sendToTarget();
        } else if (id == R.id.relative_delete) {
            confirmDelete(infos);
        }

    }

}
