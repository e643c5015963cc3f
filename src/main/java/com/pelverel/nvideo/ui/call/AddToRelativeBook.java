/*
 * Decides whether a contact qid may be offered for adding to the relative book, and runs the
 * confirm and rename dialogs that end by sending the relative's name to the server. ignoreRelative
 * combines local checks with the server's verdict held in the static listOFMapOfQid, which
 * setListOFMapOfQid fills and each server lookup empties. On the confirm dialog's OK, TV builds
 * add at once while others open the rename dialog. modifyRelativeDialog stores its text field in
 * the static editText, which addRelative and the instance onClick then read, so it must run before
 * them.
 */
package com.pelverel.nvideo.ui.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.EditText;

import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.RelativeInfo;
import com.pelverel.nvideo.db.TableRelativeBook;
import com.pelverel.nvideo.kit.ToolKit;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.ui.widget.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AddToRelativeBook implements DialogInterface.OnClickListener {
	private AbstractStandardActivity activity;
	private String qid;

	private AddToRelativeBook(AbstractStandardActivity activity, String qid,
			String userId) {
		this.activity = activity;
		this.qid = qid;
	}

	/**
	 * Handles both buttons of the rename dialog alike: it passes a null name, so addRelative takes
	 * the typed text from the shared editText, and it finishes the activity before sending.
	 */
	public void onClick(DialogInterface dialog, int which) {
		editText.setEnabled(true);
		ToolKit.hideKeyboard(editText);
		dialog.dismiss();
		activity.finish();
		addRelative(qid, null);
	}

	public static boolean ignoreRelative(String qid, Integer ca_user_type) {
		// The server check runs last and only when the local checks pass, because it empties
		// listOFMapOfQid.
		boolean cannt_add_relative = qid == null
				|| RelativeInfo.isSpecialQid(ca_user_type)
				|| TableRelativeBook.hasRelative(qid)
				|| ignoreRelativeFromServer(qid);
		if (cannt_add_relative) {
			return true;
		}
		return false;
	}
	
	/**
	 * 仅根据本地信息判断是否忽略该联系人，不查询服务器
	 *
	 */
	public static boolean ignoreRelativeLocal(String qid, Integer ca_user_type){
		// Unlike ignoreRelative, this leaves listOFMapOfQid untouched.
		return  qid == null || RelativeInfo.isSpecialQid(ca_user_type)
				|| TableRelativeBook.hasRelative(qid);
	}
	/**
	 * 向服务器发起消息，验证该好友是否可以添加到我们的好友列表
	 * 
	 * @param qid
	 */
	public static void checkRelativeFromServer(String qid) {
		// Sends one phone number, derived from qid, under list_of_contact_phone as message 64.
		HashMap<String, Object> map = new HashMap<String, Object>();
		List<String> list = new ArrayList<String>();
		list.add(ToolKit.getPhoneNumber(qid, null));
		map.put("list_of_contact_phone", list);
		ServerMessageDispatcher
				.sendMessage(
						64,
						map);
	}

	private static boolean ignoreRelativeFromServer(String qid) {		
		// A missing or empty list means ignore. Otherwise the qid is kept only if an entry with
		// the same relative_qid has is_added false: for qid "a", an entry {relative_qid "a",
		// is_added true} leaves count at 0 and so returns true.
		if (listOFMapOfQid !=null
				&&!listOFMapOfQid.isEmpty()) {
			int count=0;
			for (int i = 0; i < listOFMapOfQid.size(); i++) {
				String relative_qid =(String) listOFMapOfQid.get(i).get(
						"relative_qid");
				boolean is_added = (Boolean) listOFMapOfQid.get(i).get(
						"is_added");
				//如果该好友尚未添加到我的好友列表，且qid与listOFMapOfQid里的相同，则count值加1
				if (qid.equals(relative_qid) && !is_added) {
					count++;
					break;
				}
			}
			// The list is emptied after any non-empty lookup, so a second call without fresh data
			// returns true.
			listOFMapOfQid.clear();
			//count<=0表示无需添加该好友
			if (count<=0) {
				return true;
			}
			return false;
		}
		return true;
	}


	public static Dialog showAddRelativeDialog(
			final AbstractStandardActivity activity, final String qid,
			final String name, final Handler mHandler,final Integer message_num) {
		Dialog mDialog = new CustomDialog.Builder(activity)
				.setTitle(ResourceManager.getString("tip"))
				.setContentView(ResourceManager.getLayout("os_list_dialog"))
				.setMessage(
						ResourceManager
								.getString("confirm_to_add_to_relative_book"))
				.setPositiveButton(ResourceManager.getString("ok"),
						getOnclicklistener(activity, qid, name,mHandler,message_num))
				.setNegativeButton(ResourceManager.getString("cancel"),
						getOnclicklistener(activity, qid, name,mHandler,message_num)).show();
		// Back dismisses the dialog and finishes the activity without adding the relative.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					dialogInterface.dismiss();
					activity.finish();
					handled = true;
					break;
				}
				return handled;
			}

		});

		return mDialog;
	}

	private static DialogInterface.OnClickListener getOnclicklistener(
			final AbstractStandardActivity activity, final String qid,
			final String name,final Handler mHandler,final Integer message_num) {

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Any button click cancels messages still queued on mHandler with code
				// message_num.
				if (null!=mHandler && null!=message_num) {
					mHandler.removeMessages(message_num);
				}
				// 如果是点击确定
				if (DialogInterface.BUTTON_POSITIVE == which) {
					// On TV the given name is sent at once and the activity closes; elsewhere the
					// activity stays open while the rename dialog is shown.
					if (ConfigOfApplication.isTv()) {
						addRelative(qid, name);
						activity.finish();
					} else {

						modifyRelativeDialog(activity, qid, name);
					}
				}else {
					activity.finish();
				}
			}
		};
	}

	/**
	 * Last rename field, shared across calls; addRelative reads it whenever it gets a null name,
	 * and onClick needs it set before any click.
	 */
	static EditText editText;
	
	public static void modifyRelativeDialog(
			final AbstractStandardActivity activity, final String qid,
			final String name) {
		editText = ToolKit.initEditTextOfModifyRelativeName(activity, name, qid);
		UiKit.modifyRelativeName(activity, editText, new AddToRelativeBook(
				activity, qid, editText.getText().toString().trim()),
				new AddToRelativeBook(activity, qid, name),
				new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialogInterface,
							int keyCode, KeyEvent event) {
						boolean handled = false;
						switch (keyCode) {
						// Back in the rename dialog sends the typed name but, unlike the buttons,
						// does not finish the activity.
						case KeyEvent.KEYCODE_BACK:
							ToolKit.hideKeyboard(editText);
							addRelative(qid, null);
							handled = true;
							break;
						}
						return handled;
					}

				});
	}

	private static void addRelative(String qid, String name) {
		// A given name wins; otherwise the trimmed text of editText is used, or null when no
		// rename dialog has been opened.
		name = name == null ? (editText == null ? null : editText.getText()
				.toString().trim()) : name;
		String realname = ToolKit.createRelativeNameFromQid(qid, name, null);
		// Sent as the relative's qid and name.
		ServerMessageDispatcher.updateRelativeName(qid, realname);
	}

	public static boolean isValidUser(int userType) {
		boolean isValid = false;
		switch (userType) {
		case 0:
		case 1:
		case 4:
		case 11:
			isValid = true;
			break;
		}
		return isValid;
	}
	/**
	 * Entries hold a String under relative_qid and a Boolean under is_added;
	 * ignoreRelativeFromServer clears whatever list is set here, including one passed to
	 * setListOFMapOfQid.
	 */
	public static List<Map<String, Object>> listOFMapOfQid=new ArrayList<Map<String,Object>>();
	
	/**
	 * 获取从服务器返回的Qid数据的列表
	 * */
	public static List<Map<String, Object>> getListOFMapOfQid() {
		return listOFMapOfQid;
	}
	/**
	 * 设置qid列表数据来源
	 * */
	public static void setListOFMapOfQid(List<Map<String, Object>> listOFMapOfQid) {
		AddToRelativeBook.listOFMapOfQid = listOFMapOfQid;
	}
		
	

	

}
