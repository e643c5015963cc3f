/*
 * Static helpers decide whether a number may be offered as a relative, send the add request (code
 * 64), send name updates and build a confirm dialog. relativeList is a shared static cache of
 * server entries: setRelativeList fills it, and checkNotAdded reads and then empties it. Each fill
 * therefore serves one shouldSkipAdd check. isAddBlocked is the same test without the cache, and
 * it is what CallRecordListActivity uses.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RelativeAddHelper implements DialogInterface.OnClickListener {

	private String relativeQid;

	private String phoneNumber;
	private AbstractStandardActivity activity;
	/**
	 * Static input field shared across instances; sendRelativeRequest reads it when no name is
	 * passed in, and onClick uses it directly.
	 */
	static EditText inputField;
	private int relationType;
	/**
	 * 联系人列表缓存<br>
	 */
	private static List<Map<String, Object>> relativeList = new ArrayList<Map<String, Object>>();

	/**
	 * Both buttons get listeners from createConfirmListener: OK calls pickRelatives and Cancel
	 * finishes the activity, and Back also dismisses the dialog and finishes the activity.
	 */
	static Dialog createDialog(
			final AddToRelativeBookActivityAbstract activity, String qid,
			String phone, final Handler handler, final Integer msg) {

		Dialog dialog = new CustomAlertDialog.Builder(activity)
		.setTitle(ResourceIds2.getStringId("tip"))
		.setCustomViewResource(ResourceIds2.getLayoutId("os_list_dialog"))
		.setMessage(ResourceIds2.getStringId("confirm_to_add_to_relative_book"))
		.setPositiveButton(ResourceIds2.getStringId("ok"),
				createConfirmListener(activity, qid, phone, handler,
						msg))
						.setNegativeButton(ResourceIds2.getStringId("cancel"),
								createConfirmListener(activity, qid,
										phone, handler, msg)).show();
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean mbHandled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dialog.dismiss();
					activity.finish();
					mbHandled = true;
					break;
				}
				return mbHandled;
			}
		});
		return dialog;
	}

	/**
	 * Returns the cache field itself, so any change a caller makes affects the next checkNotAdded.
	 */
	public static List<Map<String, Object>> getRelativeList() {
		return relativeList;
	}

	/**
	 * 添加为联系人
	 */
	public static void addRelativeContact(String relativeQid,
			String phoneStr) {
		// Builds one entry from the qid followed by the trimmed phone, using country code 0 and
		// the app's terminal type, and sends it as request 64 without keeping the request id.
		List<String> phonesQid = new ArrayList<String>();
		StringBuilder phoneBuilder = new StringBuilder().append(relativeQid);
		phoneBuilder.append(ToolKit.trimLastCharacter(phoneStr, 0, AppConfig.getTerminalType()));
		phonesQid.add(phoneBuilder.toString());
		// 向服务器发送请求
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("list_of_contact_phone", phonesQid);
		ServerMessageDispatcher.sendMessage(64, map);
	}

	static void sendRelativeRequest(String relativeQid,
			String relativeInfo, String labelPrefix, int relationType) {
		// When no name is given, the trimmed text of the shared input field is used if that field
		// is set.
		if (relativeInfo == null && inputField != null) {
			relativeInfo = inputField.getText().toString().trim();
		}
		ServerMessageDispatcher.updateRelativeName(relativeQid,
				ToolKit.formatNumberForCountry(relativeQid,
						relativeInfo, 0, labelPrefix, relationType));
	}

	/**
	 * 手动设置常用联系人列表的信息
	 * 
	 * @param list
	 *            需要设置的信息
	 */
	public static void setRelativeList(List<Map<String, Object>> list) {
		// The cache is cleared first, so a null or empty list leaves it empty.
		relativeList.clear();
		if (list == null || list.isEmpty())
			return;
		relativeList.addAll(list);
	}

	static boolean shouldSkipAdd(String relativeQid, Integer recordType,
			String callerQid) {
		boolean mbHandled = false;
		// The conditions are checked in order and stop at the first true one, so checkNotAdded
		// runs, and empties the cache, only when the first three are all false.
		if (relativeQid == null || RecordInfo.isSpecial(recordType)
				|| RelativeBookTable.hasRelative(relativeQid, callerQid)
				|| checkNotAdded(relativeQid, callerQid)) {
			mbHandled = true;
		}
		return mbHandled;
	}

	/**
	 * 添加为常用联系人回调处理接口的创建方法
	 * 
	 * @param activity
	 *            所在的ACTIVITY
	 * @param relativeQid
	 *            所要添加的联系人QID
	 * @param relativeInfo
	 *            所要添加的联系人电话号码
	 * @param handler
	 *            处理消息句柄
	 * @param msg
	 *            处理的消息
	 * @return 监听接口
	 */
	private static DialogInterface.OnClickListener createConfirmListener(
			final AddToRelativeBookActivityAbstract activity,
			final String relativeQid, final String relativeInfo,
			final Handler handler, final Integer msg) {
		// Removes the caller's pending message so it cannot fire after the user has answered.
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (handler != null && msg != null) {
					handler.removeMessages(msg);
				}
				if (DialogInterface.BUTTON_POSITIVE == which) {
					activity.pickRelatives();
				} else {
					activity.finish();
				}
			}
		};
	}

	static boolean isAddBlocked(String relativeQid, Integer recordType,
			String phoneNo) {
		boolean shouldBlock = false;
		// Blocks when there is no qid, the record type is special, or the relative book already
		// holds the number; unlike shouldSkipAdd, it never touches the cache.
		if (relativeQid == null || RecordInfo.isSpecial(recordType)
				|| RelativeBookTable.hasRelative(relativeQid, phoneNo)) {
			shouldBlock = true;
		}
		return shouldBlock;
	}

	/**
	 * 在缓存列表中查找该联系人是否尚未添加，判断的条件为联系人QID和电话，查找后清空缓存
	 * 
	 * @param relativeQid
	 *            联系人QID
	 * @param relativeInfo
	 *            联系电话
	 * @return <code>FALSE</code>为缓存中有该联系人且尚未添加，否则为<code>TRUE</code>
	 */
	private static boolean checkNotAdded(String relativeQid,
			String relativeInfo) {
		// An empty cache counts as not added. Otherwise a match needs relativeInfo + relativeQid
		// to equal country_code + relative_qid with is_added false; for example "44" + "123"
		// matches country_code 44 with qid "123".
		boolean mbNotAdded = true;
		if (relativeList == null || relativeList.isEmpty())
			return mbNotAdded;
		boolean mbFound = false;
		int i = 0;
		for (i = 0; i < relativeList.size(); i++) {
			String qid = (String) relativeList.get(i).get("relative_qid");
			String phone = String.valueOf(relativeList.get(i).get(
					"country_code"));
			boolean added = (Boolean) relativeList.get(i).get("is_added");
			if ((relativeInfo + relativeQid).equals(phone + qid) && !added) {
				mbFound = true;
				break;
			}
		}
		// The cache is emptied whether or not a match was found.
		relativeList.clear();
		mbNotAdded = !mbFound;
		return mbNotAdded;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Re-enables the field and hides the keyboard, finishes the activity, then sends the name
		// update built from this instance's fields.
		inputField.setEnabled(true);
		ToolKit.hideSoftKeyboard(inputField);
		dialog.dismiss();
		activity.finish();
		sendRelativeRequest(relativeQid, null, phoneNumber,
				relationType);
	}
}
