/*
 * Base activity that shows one relative from the RecordInfo in the intent extra
 * "mCurrentRelative": name, phone with its country prefix, and an avatar or terminal icon. bt1
 * starts a call to the relative and bt2 opens a rename dialog. A confirmed rename goes through
 * saveRelativeName, which sends request 56 for each matching book entry and then updates the name
 * view and relativeInfo. Layouts, strings and view ids are looked up by name through ResourceIds2.
 */
package com.pelverel.nvideo.ui.call;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipCallOutActivityAbstract;
import com.pelverel.nvideo.ui.UiHelper;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;
import com.pelverel.nvideo.util.AvatarManager;
import com.pelverel.nvideo.util.ToolKit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 抽象的联系人查看<br>
 * 
 */
public abstract class RelativeViewActivityAbstract extends
AbstractStandardActivity implements View.OnClickListener {
	/** 联系人姓名 */
	protected TextView nameView;
	/** 联系电话 */
	protected TextView phoneView;
	/** 联系人QID */
	private String relativeQid;
	/** 联系人名称 */
	private String relativeName;
	/** 联系人详细信息 */
	protected RecordInfo relativeInfo;
	/** 联系人头像 */
	private ImageView photoView;
	/** 服务输入框第一个按钮控件 */
	private Button button1;
	/** 服务输入框第二个按钮控件 */
	private Button button2;
	/** 服务类型图标 */
	private ImageView terminalTypeView;

	/*
	 * 实现服务处理接口
	 */
	@Override
	public void onServerMessage(int requestCode, ServerMessage serverMessage) {
	}

	/*
	 * 更新联系人名称
	 */
	protected boolean saveRelativeName(String modifyName) {
		// Returns true only for a name that passes checkNameValid; an invalid name puts the stored
		// name back and returns false, which keeps the edit dialog open.
		boolean mbSaved = false;
		if (ToolKit.checkNameValid(modifyName)) {
			String relativeQid = relativeInfo.getQid();
			String originName = relativeInfo.getDisplayLabel();
			int relativeType = relativeInfo.getRelativeType();
			// The trimmed qid and the current display label select the book entries that all
			// receive the new name.
			String relativePrefix = ToolKit.trimLastCharacter(relativeQid,
					relativeInfo.getFlags(), relativeType);
			// 更新联系人在服务器中的姓名信息
			List<HashMap<String, Object>> relativeList = RelativeBookTable
					.getRelativesByQidPrefix(relativePrefix, originName);
			// One map is cleared and refilled for each entry, and each entry sends its own request
			// 56.
			Map<String, Object> map = new HashMap<String, Object>();
			for (HashMap<String, Object> relative : relativeList) {
				if (null == relative || relative.isEmpty()) continue;
				map.clear();
				map.put("country_code", String.valueOf(relative.get("country_code")));
				map.put("relative_qid", relative.get("relative_qid"));
				map.put("relative_name", modifyName);
				ServerMessageDispatcher.sendMessage(56, map);
			}
			// 本地更新常用联系人姓名
			nameView.setText(modifyName);
			relativeInfo.setRelativeName(modifyName);
			mbSaved = true;
		} else {
			nameView.setText(relativeInfo.getRelativeName());
		}
		return mbSaved;
	}

	@Override
	public int[][] getMethodCodes() {
		return null;
	}

	@Override
	protected void initViews() {
		setContentView(ResourceIds2.getLayoutId("os_relative_info_activity"));

		// When the extra is absent, the views are still found but no text, avatar or button
		// listeners are set.
		relativeInfo = (RecordInfo) getIntent().getSerializableExtra(
				"mCurrentRelative");
		nameView = (TextView) findViewById(ResourceIds2.getIdId("name"));
		phoneView = (TextView) findViewById(ResourceIds2
				.getIdId("relative_phone_number"));
		photoView = (ImageView) this.findViewById(ResourceIds2.getIdId("photo"));
		terminalTypeView = (ImageView) this
				.findViewById(ResourceIds2.getIdId("terminal_type"));
				button1 = (Button) findViewById(ResourceIds2.getIdId("bt1"));
				button2 = (Button) findViewById(ResourceIds2.getIdId("bt2"));
				if (relativeInfo != null) {
					relativeName = relativeInfo.getRelativeName();
					relativeQid = relativeInfo.getQid();
					String relativePhone = ToolKit.trimLastCharacter(relativeQid, 0, relativeInfo
							.getRelativeType());
					nameView.setText(relativeInfo.getRelativeName());
					phoneView.setText(ToolKit.withCountryPrefix(relativeInfo.getDisplayLabel(), relativePhone));
					int relativeFlags = relativeInfo.getFlags();
					int terminalType = Integer.valueOf(relativeInfo.getRelativeType());
					// When a static icon applies, the terminal type icon is hidden; otherwise it
					// is shown and the avatar is loaded or set to the default.
					boolean loadedIcon = AvatarManager.applyStaticIcon(photoView, relativeQid, relativeFlags,
							terminalType);
					if (!loadedIcon) {
						AvatarManager.showTerminalIcon(terminalTypeView, terminalType);
						long createdTime = relativeInfo.getCreatedTime();
						// An avatar is loaded only for a nonzero creation time on a record whose
						// flags are not special; all other records get the default image.
						if (0 != createdTime && !RecordInfo.isSpecial(relativeFlags)) {
							long recordId = relativeInfo.getId();
							AvatarManager.getInstance().displayAvatar(photoView, recordId, relativeQid, createdTime);
						} else {
							photoView.setTag(null);
							photoView.setImageResource(AvatarManager.defaultAvatarRes);
						}
					} else {
						terminalTypeView.setVisibility(View.INVISIBLE);
					}
					if (button1 != null) button1.setOnClickListener(this);
					if (button2 != null) button2.setOnClickListener(this);
				}
	}

	/**
	 * 显示编辑联系人姓名对话框
	 */
	public void showEditNameDialog() {
		// The dialog closes on confirm only when saveRelativeName accepts the name; Cancel always
		// closes it.
		final EditText editText = ToolKit.createEditText(this, relativeName,
				relativeQid);
		UiHelper.showEditDialog(this,
				editText, // 编辑器
				new DialogInterface.OnClickListener() { // 确认按钮监听
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String modifyName = editText.getText().toString()
								.trim();
						if (saveRelativeName(modifyName)) {
							editText.setText("");
							dialog.dismiss();
						}
					}
				},
				new DialogInterface.OnClickListener() { // 取消按钮监听
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				},
				null);
	}

	@Override
	protected int getTitleResId() {
		return ResourceIds2.getStringId("relative_view");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Clicks are told apart by comparing the view id with the ids looked up by name.
		if (id == ResourceIds2.getIdId("bt1")) {
			NVideoSipCallOutActivityAbstract.startCallOut(
					relativeInfo, true);
		} else if (id == ResourceIds2.getIdId("bt2")) {
			showEditNameDialog();
		}
	}
}
