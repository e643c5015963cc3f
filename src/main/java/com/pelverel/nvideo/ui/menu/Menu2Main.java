/*
 * Main menu screen that lazily builds one sub-menu fragment per main-menu entry and shows the
 * account relative's avatar and name. Sub-menu data is flattened into static text, icon and range
 * arrays that getInstanceByIndex hands to each new Menu2Sub; service entries get a community
 * service list instead. Focus moves between the radio group, the account layout and the current
 * fragment's centre card through key handlers here and in Menu2Sub. Message 23 asks the server for
 * relative info, and onMessageReceived and onResume use the avatar timestamp, the local image
 * table and the layout's tag to decide whether to reload the avatar or ask again.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.ResourceManager;
import com.pelverel.nvideo.config.ConfigOfApplication;
import com.pelverel.nvideo.db.ImageEntity;
import com.pelverel.nvideo.db.TableImage;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.service.ServerOfNVideo;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.more.AccountInfoActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 类名称：Menu2Main 类描述：主菜单
 * 
 */
public final class Menu2Main extends MenuMainAbstract {
	private static final String TAG = "Menu2Main";
	public final static int MAIN_MENU_ITEM_COUNT = 5;
	public final static int SUB_MENU_ITEM_COUNT = 3;
	/**
	 * One {start offset, item count} row per main-menu index, up to 25 rows; rows for empty
	 * sub-menus keep the zeros they were allocated with.
	 */
	private static int[][] mSubMenuInfo;
	private static String[] mSubMenuTexts;
	private static int[] mSubMenuImages;
	private static List<HashMap<String, Object>> mSubMenuItemList;
	private static ImageView avater;
	private static LinearLayout layout;

	/**
	 * Whether the radio group held focus when the previous key event arrived.
	 */
	private boolean isfocuse = false;
	/**
	 * Set when an avatar upload finishes while this screen is not in the foreground, so that
	 * onResume requests fresh data.
	 */
	private boolean avaterImageChanged;

	@Override
	protected void init() {
		// changeMenu returns false while this array is still null.
		mSubMenuInfo = new int[25][2];
		super.init();

		avater = (ImageView) findViewById(R.id.account_avatar);

		// 从服务器同步账户关联人信息
		ServerOfNVideo
				.sendMessage(23);

		layout = (LinearLayout) this.findViewById(R.id.layout);
		// Down from the account layout gives up its focus and hands it to the current sub-menu's
		// centre card; other keys are left to default handling.
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_DOWN:
					Menu2Main.setLayoutFocuseable(false);
					((Menu2Sub) getInstanceByIndex(mCurrentFragmentIndex))
							.changeCardFocus();
					consumed = true;
					break;
				default:
					break;
				}

				return consumed;
			}
		});
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Menu2Main.this,
						AccountInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Menu2Main.this.startActivity(intent);
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.menu_2_main;
	}

	@Override
	protected void initMainMenu(List<HashMap<String, Object>> result) {
		super.initMainMenu(result);
	}

	/**
	 * Static so Menu2Sub can take focus back here on an up key; it uses the layout saved by init,
	 * so init must have run first.
	 */
	protected static void setLayoutFocuseable(boolean focuseable) {
		layout.setFocusable(focuseable);
		if (focuseable) {
			layout.requestFocus();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = false;

		// Up pressed while the radio group had focus jumps to the card instead of the default
		// focus search; isfocuse is refreshed after each event, so it describes the state before
		// the next one.
		if (isfocuse && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
			((Menu2Sub) getInstanceByIndex(mCurrentFragmentIndex))
					.changeCardFocus();
			isfocuse = mRadioGroup.hasFocus();
			consumed = true;
		} else {
			isfocuse = mRadioGroup.hasFocus();
			consumed = super.dispatchKeyEvent(event);
		}

		return consumed;
	}

	@Override
	protected MenuSubAbstract getInstanceByIndex(int index) {
		Log.d(TAG, "getInstanceByIndex() index=" + index);
		// Fragments are built once per index and cached; the cast below requires each chosen class
		// to be a Menu2Sub.
		if (mMenuFragments[index] == null) {
			String className = String.valueOf(getMainMenuItemList(index).get(
					"interface_name"));
			// The match is on the suffix of interface_name, so a fully qualified name also works;
			// unknown names fall back to MenuVideo.
			if (className.endsWith(MenuVideo.class.getSimpleName())) {
				mMenuFragments[index] = new MenuVideo();
			} else if (className.endsWith(MenuService.class.getSimpleName())) {
				mMenuFragments[index] = new MenuService();
			} else if (className.endsWith(MenuMore.class.getSimpleName())) {
				mMenuFragments[index] = new MenuMore();
			} else {
				mMenuFragments[index] = new MenuVideo();
			}
			if (!className.endsWith(MenuService.class.getSimpleName())) {
				// addSubMenuItems replaces the static arrays with new ones, so each fragment keeps
				// references to arrays built only for it.
				addSubMenuItems(index);
				((Menu2Sub) mMenuFragments[index]).setMenuInfo(index,
						mSubMenuItemList, mSubMenuTexts, mSubMenuImages,
						mSubMenuInfo[index]);
			} else {
				((Menu2Sub) mMenuFragments[index]).setMenuInfoOfService(index,
						getSubMenuItemsOfCommonCommunity());
			}
		}
		return mMenuFragments[index];
	}

	@SuppressWarnings("unchecked")
	private void addSubMenuItems(int index) {

		mSubMenuItemList = new LinkedList<HashMap<String, Object>>();

		List<HashMap<String, Object>> subMenu = (List<HashMap<String, Object>>) mMainMenuItemList
				.get(index).get("menu_item_sub");
		int mMenuCount = subMenu.size();
		mSubMenuTexts = new String[mMenuCount];
		mSubMenuImages = new int[mMenuCount];
		// An empty sub-menu leaves empty arrays and an unchanged info row.
		if (mMenuCount == 0) {
			return;
		}
		mSubMenuInfo[index] = new int[] { 0, mMenuCount };
		for (int i = 0; i < mMenuCount; i++) {
			HashMap<String, Object> map = subMenu.get(i);
			mSubMenuItemList.add(map);
			Object objectText = map.get("name");
			// Missing names and icons fall back to a placeholder string and drawable.
			mSubMenuTexts[i] = objectText == null ? NVideoTv.getContext().getResources()
					.getString(R.string.menu_waiting_for_new) : objectText
					.toString();
			Object objectImage = map.get("icon");
			mSubMenuImages[i] = objectImage == null ? R.drawable.menu_waiting_for
					: ResourceManager.getDrawable(objectImage.toString());
		}
	}

	public static boolean changeMenu(int index) {
		if (mSubMenuInfo == null) {
			return false;
		}
		// Out-of-range indexes wrap: with 5 fragments, 5 or more becomes 0 and -1 or less becomes
		// 4.
		if (mMenuFragments.length - 1 < index) {
			index = 0;
		}
		if (index < 0) {
			index = mMenuFragments.length - 1;
		}

		RadioButton rb = (RadioButton) mInstance.mRadioGroup.getChildAt(index);
		rb.setChecked(true);
		mInstance.mCurrentFragmentIndex = index;
		mInstance.switchFragment();
		return true;
	}

	@Override
	public int[][] getListeningMessages() {
		// Registers for message 23, the reply to the requests sent from init, onResume and
		// notifyAvatarImageUploaded.
		return new int[][] {
		{ 23, 0, 0 } };
	}

	@Override
	public void onMessageReceived(int what, ServerMessage message) {
		switch (what) {
		case 23:
			// State 1 is success; anything else only shows the server's description in a debug
			// toast.
			if (message.getState() == 1) {
				Map<String, Object> mapOfRelativeInfo = message.getData();

				// 从服务器获取头像更新时间和账户关联人昵称
				Long avatarTime = (Long) mapOfRelativeInfo.get("avatar_last_modified_time");
				AppRunningInfo.ACCOUNT_RELATIVE_NAME = (String) mapOfRelativeInfo
						.get("relative_nickname");

				// A null or zero avatar time means there is no avatar to load, so the QID is
				// stored only when one exists.
				if (avatarTime != null && 0 !=avatarTime) {
				
					long userId = Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
					AppRunningInfo.ACCOUNT_RELATIVE_QID = (String) mapOfRelativeInfo
							.get("relative_qid");
					String sendId = AppRunningInfo.ACCOUNT_RELATIVE_QID;
					AvatarManager.getInstance().showImageAsynOrNot(avater,
							ConfigOfApplication.getDownLoadAddress(userId, avatarTime),
							sendId, avatarTime);

				}
			} else {
				ToastKit.showToast4Debug(message.getDesc());
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Cleared here so that only an upload reported after this pause causes the refresh in
		// onResume.
		avaterImageChanged = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppRunningInfo.ACCOUNT_RELATIVE_QID != null) {

			// The layout's tag holds the QID whose avatar was last handled, so a different QID
			// means another relative is selected.
			String lastQid = (String) layout.getTag();
			// Relativ变化
			if (!AppRunningInfo.ACCOUNT_RELATIVE_QID.equals(lastQid)) {
				// The old avatar is cleared right away while fresh info is fetched.
				AvatarManager.setAvatar(avater, null, AppRunningInfo.ACCOUNT_RELATIVE_QID, 0);
				ServerOfNVideo
						.sendMessage(23);
			}
			// 是否上传头像
			else if (avaterImageChanged) {
				ServerOfNVideo
						.sendMessage(23);
			}

			// 判断Avater数据库中是否存在Relative信息
			else {
				ImageEntity imageEntity = TableImage
						.getImageBysendId(AppRunningInfo.ACCOUNT_RELATIVE_QID);
				// A cached entry with a nonzero time is loaded with no server call; no entry at
				// all triggers a request.
				if (imageEntity != null) {

					Long avatarTime =  imageEntity
							.getLastModifiedTime();
					if (avatarTime != null && 0 != avatarTime) {
						long userId = Long.valueOf(AppRunningInfo.ACCOUNT_RELATIVE_ID);
						String sendId = AppRunningInfo.ACCOUNT_RELATIVE_QID;
						AvatarManager.getInstance().showImageAsynOrNot(avater,
								ConfigOfApplication.getDownLoadAddress(userId, avatarTime),
								sendId, avatarTime);
					}
				}
				// 本地数据库没有保存该头象文件信息，从服务器获取新头象
				else {
					ServerOfNVideo
							.sendMessage(23);
				}
			}

			// Recorded for the comparison in the next onResume.
			layout.setTag(AppRunningInfo.ACCOUNT_RELATIVE_QID);
		}
	}

	// 头像上传完成后调用
	public static void notifyAvatarImageUploaded() {
		// Assumes mInstance is this class; in the foreground the refresh is immediate, otherwise
		// it waits for onResume.
		Menu2Main instance = (Menu2Main) mInstance;
		if (instance.isForeground) {
			ServerOfNVideo
					.sendMessage(23);
			instance.avaterImageChanged = false;
		} else {
			instance.avaterImageChanged = true;
		}
	}
}
