/*
 * Adapts the helper calls of the older screens and the background service to UiHelper,
 * ServerMessageDispatcher, FloatingMessageWindow and the ToolKit notification manager. Most
 * methods are static one-line forwards that keep the old names and parameter order. Only one
 * instance is kept, created by the first getInstance call with that call's context, and its only
 * instance work is the desktop shortcut. The DialogCallBack listeners of the old dialogs are
 * turned into the Callback type UiHelper expects, so a dialog's done event reaches the old doOther
 * method.
 */
package com.pelverel.nvideo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.kit.DialogCallBack;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;
import com.pelverel.nvideo.ui.widget.FloatingMessageWindow;
import com.pelverel.nvideo.util.Callback;
import com.pelverel.nvideo.util.ToolKit;

/**
 * The screen helpers under the names the older screens and the background service call; each
 * one does its work through UiHelper and the widgets of the running version.
 */
public final class UiKit {

	/** The id UiHelper.showNotification shows its notification under. */
	private static final int NOTIFICATION_ID = 20140828;

	/**
	 * Created once by getInstance and kept for the life of the process; it holds the context of
	 * the first call.
	 */
	private static UiKit instance;

	private final Context context;

	private UiKit(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so two threads cannot each create an instance. ResourceIds2.init runs on every
	 * call, before the instance check, but once the instance exists the context of a later call is
	 * not stored.
	 */
	public static synchronized UiKit getInstance(Context context) {
		// The older application does not init the lookups by name that UiHelper uses.
		ResourceIds2.init(context);
		if (instance == null) {
			instance = new UiKit(context);
		}
		return instance;
	}

	public void addShortcutToDesktop() {
		// The shortcut opens the running version's start screen, which the older application
		// does not have.
		if (NVideoContext.getInstance() != null) {
			UiHelper.getInstance(context).addAppShortcut(true);
		}
	}

	/**
	 * Turns a DialogCallBack into a Callback whose onDone calls doOther; a null listener stays
	 * null, so UiHelper gets no callback at all rather than an empty one.
	 */
	private static Callback toCallback(final DialogCallBack callBack) {
		return callBack == null ? null : new Callback() {
			@Override
			public void onDone() {
				callBack.doOther();
			}
		};
	}

	public static boolean isStartupRunning() {
		return UiHelper.isStartupDone();
	}

	public static void releaseViewMem(View view) {
		UiHelper.releaseView(view);
	}

	/** Clears the cached relatives, records, images and messages before a new activation. */
	public static void releaseAllDataToActivate(Context context) {
		UiHelper.clearAllCaches();
	}

	public static void checkUpdate() {
		ServerMessageDispatcher.getInstance().checkUpdate();
	}

	/**
	 * Hands a server message that has already arrived to UiHelper, while the version without
	 * arguments asks ServerMessageDispatcher to start the check.
	 */
	public static void checkUpdate(ServerMessage message) {
		UiHelper.checkUpdate(message);
	}

	/**
	 * Shows the prompt to open the VIP service (renew); null while the app is not visible.
	 * callBack runs when the prompt is left.
	 */
	public static CustomAlertDialog showOpenVip(Context context, int messageId, Integer viewId,
			DialogCallBack callBack) {
		// UiHelper only builds the prompt and this method shows it; a null result, given while the
		// app is not visible, is returned without showing anything.
		CustomAlertDialog dialog = UiHelper.showRenewPrompt(context, messageId, viewId,
				toCallback(callBack));
		if (dialog != null) {
			dialog.show();
		}
		return dialog;
	}

	public static CustomAlertDialog showDialog(Activity act, Integer iconId, String msg, int titleId,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
			DialogCallBack callBack) {
		// The old DialogCallBack is wrapped by toCallback so it runs when the dialog is done, as
		// in showOpenVip.
		CustomAlertDialog dialog = UiHelper.createDialog(act, iconId, msg, titleId, okListener,
				cancelListener, toCallback(callBack));
		dialog.show();
		return dialog;
	}

	public static void modifyRelativeName(Context context, EditText edit,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
			DialogInterface.OnKeyListener backListener) {
		UiHelper.showEditDialog(context, edit, okListener, cancelListener, backListener);
	}

	public static void addNotification(Class<?> activityClass, String title, String body,
			String tickerText) {
		// UiHelper takes the ticker text before the title and body, so the arguments go out in a
		// different order from this method's own.
		UiHelper.showNotification(activityClass, tickerText, title, body);
	}

	public static void cancelNotification() {
		// The manager may not be set yet, and then there is nothing to cancel; otherwise this
		// removes the notification that addNotification showed.
		if (ToolKit.notificationManager != null) {
			ToolKit.notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/** Shows text in the floating message window. */
	public static void createFloatViewAtBottom(Context context, String text, int gravity,
			View view) {
		FloatingMessageWindow.show(text);
	}

	public static void releaseFloatViewAtBottom() {
		FloatingMessageWindow.hide();
	}
}
