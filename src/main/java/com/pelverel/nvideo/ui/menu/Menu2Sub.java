/*
 * Sub-menu fragment that shows items on three cards: the middle card is the focused selection with
 * a border, and its neighbours show the previous and next items, wrapping at the ends. Its owner
 * supplies the data first, either through setMenuInfo with shared arrays or through
 * setMenuInfoOfService, which builds arrays from a service list plus a trailing more-services
 * item. Left and right keys move mSelectedMenuIndex and redraw through moveViews, centre or click
 * passes the selection to MenuCommand, and up or down return focus to Menu2Main. Each card image
 * is drawn next to a faded mirrored copy made by creatReflect.
 */
package com.pelverel.nvideo.ui.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.kit.AvatarManager;
import com.pelverel.nvideo.tv.R;

import java.util.HashMap;
import java.util.List;

/**
 * 类名称：Menu2Sub 类描述：带倒影卡片的子菜单
 * 
 */
public class Menu2Sub extends MenuSubAbstract implements View.OnKeyListener,
		View.OnClickListener {
	private static final String TAG = "MenuAbstract";
	/**
	 * Position of the selected item among the cards, which is card 1.
	 */
	private static final int SELECTED_OFFSET = 1;
	private static final int MAX_CARD_COUNT = Menu2Main.SUB_MENU_ITEM_COUNT;
	private RelativeLayout[] mCards;
	/**
	 * {start offset, item count} for this sub-menu.
	 */
	private int[] mItemInfo;

	private String[] mItemTexts;
	private int[] mItemImages;

	/**
	 * moveViews indexes this by item position, wrapping when there are more items than entries.
	 */
	protected int[] mItemBorderImages = new int[] { R.drawable.light_purple,
			R.drawable.light_yellow, R.drawable.light_green,
			R.drawable.light_blue };

	private int mMenuId;// 子菜单ID
	private int mSelectedMenuIndex = 0;
	private boolean isChangeFragment = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_2_sub, null);

		mCards = new RelativeLayout[MAX_CARD_COUNT];

		mCards[0] = (RelativeLayout) view.findViewById(R.id.card_0);
		mCards[1] = (RelativeLayout) view.findViewById(R.id.card_1);
		mCards[2] = (RelativeLayout) view.findViewById(R.id.card_2);

		// Only the centre card takes focus, keys and clicks; the side cards are display only.
		mCards[1].setOnKeyListener(this);
		mCards[1].setFocusable(true);
		mCards[1].setOnClickListener(this);
		// Draws nothing unless menu info was set before the view was created.
		moveViews();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void setCardFocus() {
		if (isChangeFragment) {
			mCards[1].requestFocus();
		}
		isChangeFragment = false;
	}

	/**
	 * Called by Menu2Main to move focus onto the centre card.
	 */
	void changeCardFocus() {
		isChangeFragment = true;
		setCardFocus();
	}

	public void setMenuId(int id) {
		this.mMenuId = id;
	}

	public void moveViews() {

		if (mItemInfo == null || mCards == null || mCards[0] == null) {
			return;
		}
		Log.d(TAG, "moveViews() " + mItemInfo[0] + ", " + mItemInfo[1]);
		int all = mMenuItemList.size();
		// Card i shows item selected - 1 + i when the count is above 1. Example: with 4 items and
		// item 0 selected, the cards show items 3, 0 and 1.
		int start = mSelectedMenuIndex - mItemInfo[0] - SELECTED_OFFSET;

		// With one or two items the unused side cards are hidden.
		if (all == 1) {
			mCards[0].setVisibility(View.INVISIBLE);
			mCards[2].setVisibility(View.INVISIBLE);
		}
		if (all == 2) {
			mCards[0].setVisibility(View.INVISIBLE);
		}
		// A count of 0 shifts start one more step left; a count of 1 leaves it unchanged.
		if (mItemInfo[1] <= 1) {
			start = start - (SELECTED_OFFSET - mItemInfo[1]);
		}
		for (int i = 0; i < MAX_CARD_COUNT; i++) {
			// 卡片对应的菜单项位置，循环取值
			int index = mItemInfo[0] + i + start;
			// One wrap is applied; an index still outside the list, as when the list is empty,
			// leaves that card untouched.
			if (index >= all) {
				index -= all;
			} else if (index < 0) {
				index += all;
			}
			if (index >= all || index < 0)
				continue;

			int resId = mItemImages[index];
			Bitmap[] bitmapDrawables = creatReflect(resId);
			// The centre card has an extra border ImageView at child 1, so its image, reflection
			// and text sit at children 0, 2 and 3, while side cards use 0, 1 and 2.
			if (SELECTED_OFFSET == i) {
				((ImageView) (mCards[i].getChildAt(1)))
						.setImageResource(mItemBorderImages[index % mItemBorderImages.length]);
				((ImageView) (mCards[i].getChildAt(0)))
						.setImageBitmap(bitmapDrawables[0]);
				((ImageView) (mCards[i].getChildAt(2)))
						.setImageBitmap(bitmapDrawables[1]);
				((TextView) (mCards[i].getChildAt(3))).setText(mItemTexts[index]);
			} else {
				((ImageView) (mCards[i].getChildAt(0)))
						.setImageBitmap(bitmapDrawables[0]);
				((ImageView) (mCards[i].getChildAt(1)))
						.setImageBitmap(bitmapDrawables[1]);
				((TextView) (mCards[i].getChildAt(2))).setText(mItemTexts[index]);
			}
		}
	}

	/**
	 * Added to the gradient height; at 0 the fade spans exactly the reflection.
	 */
	final int reflectionGap = 0;

	private Bitmap[] creatReflect(int id) {
		Bitmap[] reflectBitmap = new Bitmap[2];
		Bitmap bitmapOriginal = BitmapFactory.decodeResource(NVideoTv
				.getContext().getResources(), id);
		int widthOriginal = bitmapOriginal.getWidth();
		int heightOriginal = bitmapOriginal.getHeight();
		Matrix matrix = new Matrix();
		// The bottom quarter of the image is flipped vertically: a 200 px high icon gives a 50 px
		// reflection of rows 150 to 199, upside down.
		matrix.preScale(1, -1);
		Bitmap bitmapReflection = Bitmap.createBitmap(bitmapOriginal, 0,
				heightOriginal * 3 / 4, widthOriginal, heightOriginal / 4,
				matrix, false);

		Bitmap bitmapWithReflection = Bitmap.createBitmap(widthOriginal,
				(heightOriginal / 4), Bitmap.Config.ARGB_8888);

		Canvas canvasReflect = new Canvas(bitmapWithReflection);

		Paint paintOver = new Paint();
		paintOver.setColor(Color.TRANSPARENT);
		canvasReflect.drawRect(0, heightOriginal / 4, widthOriginal, 0,
				paintOver);

		canvasReflect.drawBitmap(bitmapReflection, 0, 0, null);

		Paint paintSharder = new Paint();
		LinearGradient sharder = new LinearGradient(0, 0, 0,
				bitmapWithReflection.getHeight() + reflectionGap,
				0x70FFFFFF, 0x00FFFFFF, Shader.TileMode.MIRROR);
		paintSharder.setShader(sharder);

		// DST_IN keeps the reflection's pixels scaled by the gradient's alpha, so it fades from
		// 0x70 at the top to fully transparent at the bottom.
		paintSharder.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		canvasReflect.drawRect(0, 0, widthOriginal,
				bitmapWithReflection.getHeight() + reflectionGap, paintSharder);

		// Element 0 is the decoded original and element 1 is the reflection.
		reflectBitmap[0] = bitmapOriginal;
		reflectBitmap[1] = bitmapWithReflection;

		return reflectBitmap;
	}

	public void setFocusable(boolean focusable) {
	}

	protected void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}

	protected void startActivity(Class<?> clazz,
			String[] keyAndValue) {
		Intent intent = new Intent(getActivity(), clazz);
		// Only the first two elements of keyAndValue are used, as one extra key and its value.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (null != keyAndValue) {
			intent.putExtra(keyAndValue[0], keyAndValue[1]);
		}
		startActivity(intent);
	}

	public void setMenuInfo(int id, List<HashMap<String, Object>> menuItemList,
			String[] menuItemTexts, int[] menuItemImages, int[] menuItemInfo) {

		// Stores the arrays by reference and does not redraw; moveViews first runs from
		// onCreateView.
		mMenuId = id;
		mMenuItemList = menuItemList;
		mItemTexts = menuItemTexts;
		mItemImages = menuItemImages;
		mItemInfo = menuItemInfo;
		Log.d(TAG, "setMenuInfo()"//
				+ (mSelectedMenuIndex) + ", "//
				+ menuItemInfo[0] + ", "//
				+ menuItemInfo[1] + ", "//
				+ menuItemList.size());
	}

	public void setMenuInfoOfService(int id, List<HashMap<String, Object>> menuItemList) {

		mMenuId = id;
		mMenuItemList = menuItemList;

		final int len = menuItemList.size();
		// One slot more than the list, for the trailing more-services item; mItemInfo counts only
		// the real services.
		mItemTexts = new String[len + 1];
		mItemImages = new int[len + 1];
		mItemInfo = new int[] { 0, len };
		mItemBorderImages = new int[len + 1];

		for(int i = 0; i < len; i++) {
			HashMap<String, Object> map = menuItemList.get(i);
			Object objectText = map.get("service_type_name");
			mItemTexts[i] = (objectText == null)? NVideoTv.getContext().getResources().getString(R.string.menu_waiting_for_new) : objectText.toString();
			// service_type must be present and numeric, or Integer.valueOf throws
			// NumberFormatException.
			String serviceType = String.valueOf(map.get("service_type"));
			mItemImages[i] = AvatarManager.getImageRes(Integer.valueOf(serviceType));
			int borderRes = R.drawable.light_green;
			// Types 0 to 4 choose a border colour; other types keep green.
			switch(Integer.valueOf(serviceType)) {
			case 0:
				borderRes = R.drawable.light_blue;
				break;
			case 1:
				borderRes = R.drawable.light_yellow;
				break;
			case 2:
				borderRes = R.drawable.light_purple;
				break;
				
			case 3:
				borderRes = R.drawable.light_green;
				break;
				
			case 4:
				borderRes = R.drawable.light_blue;
				break;
			}
			mItemBorderImages[i] = borderRes;
		}
		// 末尾追加“更多服务”项
		HashMap<String, Object> dataMoreService = new HashMap<String, Object>();
		dataMoreService.put("service_type_name", NVideoTv.getContext().getResources().getString(R.string.service_more));
		dataMoreService.put("service_type", -1);
		// The passed list itself gets the extra entry, with service_type -1, so the caller's list
		// grows by one.
		mMenuItemList.add(dataMoreService);

		mItemTexts[len] = NVideoTv.getContext().getResources().getString(R.string.service_more);
		mItemImages[len] = R.drawable.menu_service_more;
		mItemBorderImages[len] = R.drawable.light_green;
	}

	@Override
	public int getMenuId() {
		return mMenuId;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent evt) {
		boolean consumed = false;
		// Only key-down events are handled; key-up events return false.
		if (evt.getAction() == KeyEvent.ACTION_DOWN) {
			Log.d(TAG, "onKey() " + (mSelectedMenuIndex));

			int mMenuCount = mMenuItemList.size();
			switch (evt.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Selection wraps: with 3 items, left from 0 goes to 2 and right from 2 goes to 0.
				mSelectedMenuIndex--;
				if (mSelectedMenuIndex < 0) {
					mSelectedMenuIndex = mMenuCount - 1;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mSelectedMenuIndex++;
				if (mSelectedMenuIndex >= mMenuCount) {
					mSelectedMenuIndex = 0;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				onMenuAction(mSelectedMenuIndex);
				consumed = true;
				return consumed;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down and up both hand focus back to the main screen, down to its radio buttons
				// and up to the account layout.
				Menu2Main.setRadioBtnfocused();
				return true;
			
			case KeyEvent.KEYCODE_DPAD_UP:
				Menu2Main.setLayoutFocuseable(true);
				consumed =true;
				return consumed;

			default:
				return consumed;
			}
			// Only left and right reach this point.
			if (!isChangeFragment) {
				moveViews();
			}
			consumed = true;
		}
		return consumed;
	}

	protected void onMenuAction(int selectedItemIndex) {
		// Menus 1 and 2 pass the index relative to the start offset; others pass the raw index.
		if (1 == mMenuId) {
			MenuCommand.getInstance().onCommand(getActivity(),
					mMenuId,
					selectedItemIndex - mItemInfo[0],
					mMenuItemList);
		} else if (2 == mMenuId) {
			MenuCommand.getInstance().onCommand(getActivity(),
					mMenuId,
					selectedItemIndex - mItemInfo[0],
					mMenuItemList);
		} else {
			MenuCommand.getInstance().onCommand(
					getActivity(),
					mMenuId,
					selectedItemIndex,
					mMenuItemList);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.card_1:
			onMenuAction(mSelectedMenuIndex);
			break;
		}
	}
}
