/*
 * Gathers the app's UI helpers. It builds alert dialogs whose Back key and cancel button report to
 * a Callback, posts a single status-bar notification, frees bitmaps held by views, wipes local
 * data, and adds, removes or checks launcher shortcuts. Most methods are static. The shortcut
 * methods need the Context held by the lazily created singleton, so getInstance must be called
 * before them. Notification state (the manager and the last PendingIntent) lives in static fields
 * on ToolKit, and every post reuses one notification id, so a later notification replaces the
 * earlier one.
 */
package com.pelverel.nvideo.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds.StringIds;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.constant.SystemConstants;
import com.pelverel.nvideo.database.CallRecordDao;
import com.pelverel.nvideo.database.ImageDao;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.database.SystemMessageTable;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.more.RenewActivity;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog.Builder;
import com.pelverel.nvideo.util.Callback;
import com.pelverel.nvideo.util.FileUtils;
import com.pelverel.nvideo.util.TimeFormats;
import com.pelverel.nvideo.util.ToolKit;

import java.util.ArrayList;
import java.util.Map;

public class UiHelper {

	/**
	 * Context from the first getInstance call; the shortcut methods use it for content queries,
	 * broadcasts, resources and intent targets.
	 */
	private Context context;
	
	private static UiHelper instance;
	
	private UiHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the first call's context is kept; later calls ignore their argument and return the same
	 * helper.
	 */
	public static UiHelper getInstance(Context context) {
		if(instance == null) {
			instance = new UiHelper(context);
		}
		return instance;
	}
	
	/**
	 * OK and Cancel buttons are added only when their listeners are non-null, so passing both as
	 * null gives a dialog with no buttons. Back dismisses and runs callback.onDone, or finishes
	 * act when callback is null, so Back then also closes the screen that showed the dialog. Other
	 * keys return false and keep their default handling.
	 */
	public static CustomAlertDialog createDialog(final Activity act, Integer resId, String msg, int titleId, 
			DialogInterface.OnClickListener okLs, DialogInterface.OnClickListener cancelLs, 
			DialogInterface.OnCancelListener onCancelLs, DialogInterface.OnDismissListener onDismissLs,
			final Callback callback) {
		Builder build = new Builder(act);
		build.setIcon(resId);
		build.setTitle(titleId);
		build.setMessage((CharSequence)msg);
		if(okLs != null) {
			build.setPositiveButton(ResourceIds2.getStringId("ok"), okLs);
		}
		if(onCancelLs != null) {
			build.setOnCancelListener(onCancelLs);
		}
		if(onDismissLs != null) {
			build.setOnDismissListener(onDismissLs);
		}
		if(cancelLs != null) {
			build.setNegativeButton(ResourceIds2.getStringId("cancel"), cancelLs);
		}
		CustomAlertDialog dialog = build.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isDone = true;
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					if(callback != null) {
						callback.onDone();
					}
					else {
						act.finish();
					}
				}
				else {
					isDone = false;
				}
				return isDone;
			}
		});
		return dialog;
	}
	
	/**
	 * Same dialog without cancel or dismiss listeners, so the Back handling of the full overload
	 * applies unchanged.
	 */
	public static CustomAlertDialog createDialog(Activity act, Integer resId, String msg, int titleId, 
			DialogInterface.OnClickListener okLs, DialogInterface.OnClickListener cancelLs, 
			Callback callback) {
		CustomAlertDialog dialog = createDialog(act, resId, msg, titleId, okLs, cancelLs, null, null, callback);
		return dialog;
	}
	
	/**
	 * Each part is set only when its argument is non-null; this variant adds no buttons and no
	 * Back key listener.
	 */
	public static CustomAlertDialog createDialog(Activity act, Integer resId, 
			String msg, Integer titleId, Integer contentViewId) {
		Builder build = new Builder(act);
		if(resId != null)
			build.setIcon(resId);
		if(titleId != null)
			build.setTitle(titleId);
		if(msg != null) 
			build.setMessage((CharSequence)msg);
		if(contentViewId != null)
			build.setContentView(contentViewId);
		CustomAlertDialog dialog = build.show();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	/**
	 * Returns null and shows nothing when AppState reports the app is not visible, so callers must
	 * allow for null. OK dismisses, opens RenewActivity, then runs callback. Cancel and Back run
	 * only the callback, through createConfirmDialog.
	 */
	public static CustomAlertDialog showRenewPrompt(final Context context, Integer message, Integer viewId,
			final Callback callback) {
		if(!AppState.isVisibleToUser()) {
			return null;
		}
		return createConfirmDialog(context, ResourceIds2.getDrawableId("icon"), message, ResourceIds2.getStringId("tip"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent();  
			            // FLAG_ACTIVITY_NEW_TASK is required because context may be a non-Activity
			            // context, where startActivity without it throws.
			            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			            i.setClass(context, getRenewActivity());  
			            context.startActivity(i);
			            if(callback != null) {
			            	callback.onDone();
			            }
					}
		}, viewId, callback);
	}
	
	/**
	 * Unlike createDialog, the Cancel button is always added and OK only when okLs is non-null.
	 * Back dismisses and runs callback when present but never finishes anything, so it works with
	 * any Context.
	 */
	public static CustomAlertDialog createConfirmDialog(final Context context, Integer icon, 
			Integer message, 
			Integer confirmTitle , DialogInterface.OnClickListener okLs, 
			Integer viewId, final Callback callback) {
		Builder build = new Builder(context);
		if(icon != null)
			build.setIcon(icon);
		if(confirmTitle != null) 
			build.setTitle(confirmTitle);
		if(message != null) 
			build.setMessage(message);
		if(viewId != null)
			build.setContentView(viewId);
		if(okLs != null) {
			build.setPositiveButton(ResourceIds2.getStringId("ok"), okLs);
		}
		build.setNegativeButton(ResourceIds2.getStringId("cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(callback != null) {
					callback.onDone();
				}
			}
		});
		CustomAlertDialog dialog = build.show();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isDone = true;
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					if(callback != null) {
						callback.onDone();
					}
				}
				else {
					isDone = false;
				}
				return isDone;
			}
		});
		return dialog;
	}

	/**
	 * The EditText is the dialog body. getWindow is used after show, and forcing the soft keyboard
	 * visible opens it for the field at once. backLs replaces any key handling and may be null.
	 */
	public static void showEditDialog(Context context, EditText edit, 
			DialogInterface.OnClickListener okLs, DialogInterface.OnClickListener cancelLs,
			DialogInterface.OnKeyListener backLs) {
		Resources res = context.getResources();
		CustomAlertDialog dlg = new Builder(context)
			.setTitle(res.getString(ResourceIds2.getStringId("modify_relative_name")))
			.setCustomView(edit)
			.setPositiveButton(ResourceIds2.getStringId("ok"), okLs)
			.setNegativeButton(ResourceIds2.getStringId("cancel"), cancelLs)
			.create();
		dlg.show();
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(backLs);
	}
	
	/**
	 * All work, including the handshake case, is left to AutoUpdateManager.
	 */
	public static void showInfoDialog(Context context, Map<String, Object> data, boolean isHandshake) {
		new AutoUpdateManager(context, data, isHandshake).showUpdate();
	}
	
	/**
	 * Only BitmapDrawable is recycled; other drawables are left alone. The callback is detached
	 * first so the drawable no longer points at a view. After recycle the bitmap cannot be drawn,
	 * so it must already be off every view.
	 */
	private static void recycleDrawable(Drawable drawable) {
		if(drawable == null) return;
		if(drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}
	
	/**
	 * Null views are ignored and children of a ViewGroup are not visited. For an ImageView the
	 * image is cleared before recycling, and the background is cleared with resource 0 before
	 * recycling, because drawing a recycled bitmap throws.
	 */
	public static void releaseView(View view) {
		if(view != null) {
			// 释放图片
			if(view instanceof ImageView) {
				ImageView iv = (ImageView) view;
				Drawable bmp = iv.getDrawable();
				iv.setImageDrawable(null);
				recycleDrawable(bmp);
			}
			Drawable bg = view.getBackground();
			view.setBackgroundResource(0);
			recycleDrawable(bg);
		}
	}
	
	public static void checkUpdate(ServerMessage message) {
		new AutoUpdateManager(message).checkAndStart();
	}
	
	/**
	 * Shortcut overload: app icon, no custom layout, and ongoing set to true by the next overload.
	 */
	public static void showNotification(Class<?> activityClass, String tickerText, String title, String body) {
		showNotification(activityClass, tickerText, title, body, ResourceIds2.getDrawableId("icon"), null);
	}
	
	public static void showNotification(Class<?> activityClass, String tickerText, String title, 
			String body, int iconId, RemoteViews contentViews) {
		showNotification(activityClass, tickerText, title, body, iconId, contentViews, true);
	}
	
	/**
	 * The NotificationManager is fetched once and cached in ToolKit. With request code 0 and no
	 * flags, PendingIntent.getActivity would hand back a matching existing intent, so the old one
	 * is canceled first and a fresh one is created. FLAG_ONGOING_EVENT stops the user from swiping
	 * the notification away, and FLAG_AUTO_CANCEL removes it when tapped. The fixed
	 * NOTIFICATION_ID makes each call replace the previous notification.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showNotification(Class<?> activityClass, String tickerText, String title, 
			String body, int iconId, RemoteViews contentViews, boolean ongoing) {
		Context context = NVideoContext.getContext();
        if(ToolKit.notificationManager == null) {
        	ToolKit.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent notificationIntent = new Intent(context, activityClass);
        if(ToolKit.pendingIntent != null) {
        	ToolKit.pendingIntent.cancel();
        	ToolKit.pendingIntent = null;
        }
        ToolKit.pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(context)
        	.setAutoCancel(true)
        	.setTicker(tickerText)
        	.setContentTitle(title)
        	.setContentText(body)
        	.setContentIntent(ToolKit.pendingIntent)
        	.setSmallIcon(iconId)
        	.setWhen(System.currentTimeMillis());
        if (contentViews != null) {
        	builder.setContent(contentViews);
        }
        Notification notification;
        // Notification.Builder.build exists from API 16, so older devices fall back to
        // getNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification = builder.build();
		else
			notification = builder.getNotification();
        if(ongoing) {
        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ToolKit.notificationManager.notify(SystemConstants.NOTIFICATION_ID, notification);
	}
	
	/**
	 * Reports StartupActivity.isRunning as is.
	 */
	public static boolean isStartupDone() {
		return StartupActivity.isRunning();
	}
	
	/**
	 * True when child is parent itself or has parent among its ancestors, and false when either is
	 * null. For a button inside a LinearLayout inside a FrameLayout, passing the FrameLayout
	 * returns true after two getParent steps. Passing a sibling view walks up to the root, whose
	 * parent is null, and returns false.
	 */
	public static boolean isDescendantOf(View parent, View child) {
		boolean isDescendant = true;
		if(parent == null || child == null) {
			isDescendant = false;
		}
		else if(parent != child) {
			isDescendant = false;
			ViewParent ancestor = child.getParent();
			while(ancestor != null) {
				if(ancestor == parent) {
					isDescendant = true;
					break;
				}
				ancestor = ancestor.getParent();
			}
		}
		return isDescendant;
	}
	
	public static Class<?> getMainActivity() {
		return NVideoContext.getInstance().getStartActivityClass();
	}
	
	/**
	 * The saved map must hold Long values under the end and release time keys, because the casts
	 * unbox them. Empty info shows nothing and keeps the saved data. Only the button closes the
	 * dialog, since it is made non-cancelable.
	 */
	public static void showServerUpdateDialog(Context context) {
		Map<String, Object> map = AppState.getServerUpdateInfo();
		String info = (String)map.get("server_update_info");
		long endTime = (Long)map.get("server_update_end_time");
		// Once the end time has passed (for example, 1000 ms ago), the saved notice is reset to
		// null and zeros and no dialog appears.
		if(endTime < System.currentTimeMillis()) {
			AppState.saveServerUpdateInfo(null, 0L, 0L, 0L);
			return;
		}
		if(!TextUtils.isEmpty(info)) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			LayoutInflater inflater = LayoutInflater.from(NVideoContext.getContext());
			View normalView = inflater.inflate(ResourceIds2.getLayoutId("os_server_update_dialog"), null);
			final CustomAlertDialog dialog = new Builder(context).create();
			dialog.show();
			// The window's content is replaced only after show, when the window exists, so the
			// inflated layout is the whole dialog.
			dialog.getWindow().setContentView(normalView);
			TextView infoText = (TextView)normalView.findViewById(ResourceIds2.getIdId("tv1"));
			TextView companyText = (TextView)normalView.findViewById(ResourceIds2.getIdId("tv2"));
			TextView releaseTimeText = (TextView)normalView.findViewById(ResourceIds2.getIdId("tv3"));
			Resources res = NVideoContext.getContext().getResources();
			infoText.setText(res.getString(StringIds.server_update_info, info));
			// The alternate company string is used only when the configured sign type equals the
			// sign_type_dezhou resource; any other or empty value gets the default.
			if(!TextUtils.isEmpty(AppConfig.getSignType()) && 
					AppConfig.getSignType().equals(res.getString(StringIds.sign_type_dezhou))) {
				companyText.setText(StringIds.server_company_dezhou);
			}
			else {
				companyText.setText(StringIds.server_company);
			}			
			long releaseTime = (Long)map.get("server_update_release_time");
			releaseTimeText.setText(TimeFormats.format(releaseTime, res.getString(StringIds.ymd_format)));
			Button btn = (Button)normalView.findViewById(ResourceIds2.getIdId("bt1"));
			normalView.setLayoutParams(lp);
			btn.requestFocus();
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
		}
	}
	
	public static Class<?> getRenewActivity() {
		return RenewActivity.class;
	}
	
	/**
	 * Empties the relatives table, call records, stored images and system messages, then deletes
	 * cached and unneeded files and resets the dispatcher's running info.
	 */
	public static void clearAllCaches() {
		RelativeBookTable.clearAll();
		CallRecordDao.clearAll();
		ImageDao.clearImages();
		SystemMessageTable.clearMessages();
		FileUtils.cleanGarbage();
		FileUtils.clearAllCaches();
		ServerMessageDispatcher.getInstance().resetRunningInfo();
	}
	
	/**
	 * Queries the legacy launcher provider for an exact title match. Any row means the shortcut
	 * exists. A null cursor, as when the provider is absent, gives false.
	 */
	private boolean hasShortcut(String title) {
		Uri CONTENT_URI = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
		boolean result = false;
        Cursor cursor = context.getContentResolver().query(CONTENT_URI,
                new String[] { "title", "iconResource" }, "title=?",
                new String[] { title }, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        }
		return result;
	}
	
	// android快捷方式移除
	public void removeShortcut(String shortName) {
		if(getMainActivity() != null) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.UNINSTALL_SHORTCUT");
			// 快捷方式名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
			Intent intent = new Intent();
			intent.setClass(context, getMainActivity());
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			context.sendBroadcast(shortcut);
		}
	}
	
	/**
	 * Uses the app_name string as the title and the start activity's canonical name as the target.
	 */
	public void addAppShortcut(boolean reuse) {
		if(getMainActivity() == null) return;
		addShortcut(reuse, context.getString(ResourceIds2.getStringId("app_name")), getMainActivity().getCanonicalName());
	}
	
	/**
	 * With reuse true, nothing is sent when a shortcut with this title is found. The duplicate
	 * extra false asks the launcher not to add a second copy. Any exception is printed and
	 * swallowed, so a failed request is silent to callers.
	 */
	public void addShortcut(boolean reuse, String shortName, String activityPath) {
		if(getMainActivity() == null) {
			return;
		}
		try {
			if(reuse && hasShortcut(shortName)) {
				return;
			}
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// 快捷方式名称
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);
			shortcut.putExtra("duplicate", false); // 不允许重复创建
			Intent shortcutIntent = new Intent();
			shortcutIntent.setClassName(context, activityPath);
			shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			shortcutIntent.setAction("android.intent.action.MAIN");
			shortcutIntent.addCategory("android.intent.category.LAUNCHER");
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// 快捷图标
			Parcelable iconRes = Intent.ShortcutIconResource.fromContext(
					context, ResourceIds2.getDrawableId("icon"));
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			context.sendBroadcast(shortcut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// True when the launcher holds a shortcut of this app titled shortName and no other shortcut of it;
	// all found titles are added to otherShortcuts.
	public boolean isSoleShortcut(String shortName, ArrayList<String> otherShortcuts) {
		boolean result = false;
		boolean myFound = false;
		boolean otherFound = false;
		Cursor c = null;
		
		try {
			// LIKE with % on both sides matches any iconPackage or iconResource value that
			// contains the package name. A failed query leaves c null, so the method returns false
			// and adds no titles.
			c = context.getContentResolver().query(Uri.parse("content://com.android.launcher3.settings/favorites?notify=true"), 
					null, "iconPackage like ? or iconResource like ?", 
					new String[]{"%" + context.getPackageName() + "%", "%" + context.getPackageName() + "%"}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// otherShortcuts must be non-null whenever rows come back. For titles A and B with
			// shortName A, both myFound and otherFound become true, so the result is false and
			// both titles are added. With only A, the result is true. No rows gives false.
			if(c != null && c.getCount() > 0) {
				while(c.moveToNext()) {
					String title = c.getString(c.getColumnIndex("title"));
					otherShortcuts.add(title);
					if(TextUtils.equals(title, shortName)) {
						myFound = true;
					}
					else {
						otherFound = true;
					}
				}
				c.close();
				if(myFound && !otherFound) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
