/*
 * Routes a grid-menu click to an action chosen by which menu subclass raised it. Video items open
 * an activity matched by interface name, service items start an outgoing call or open service
 * management, and other menu items open help, show a toast or ask before leaving. One shared
 * instance keeps the activity from the latest onCommand call, and every later launch and dialog
 * uses it, so onCommand must run first. It also decides whether a service's weekly time window
 * currently excludes calls.
 */
package com.pelverel.nvideo.ui.menu;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.NVideoTv;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.config.ConfigOfRunning;
import com.pelverel.nvideo.kit.DateTimeKit;
import com.pelverel.nvideo.kit.DialogCallBack;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.ActivateActivity;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.call.CallOutActivityAbstract;
import com.pelverel.nvideo.ui.call.CallRecordListActivity;
import com.pelverel.nvideo.ui.more.HelpActivity;
import com.pelverel.nvideo.ui.more.RenewActivity;
import com.pelverel.nvideo.ui.relative.AddRelativeByPhoneActivity;
import com.pelverel.nvideo.ui.relative.RelativeBookActivity;
import com.pelverel.nvideo.ui.service.ServiceManagerActivity;
import com.pelverel.nvideo.ui.widget.ToastKit;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MenuCommand {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MenuCommand mMenuCommand = null;
	private MenuCommand() {
		
	}
	public static MenuCommand getInstance() {
		if (mMenuCommand == null) {
			mMenuCommand = new MenuCommand();
		}
		return mMenuCommand;
	}
	
	/**
	 * Set at the start of each onCommand, and both startActivity and the exit dialog depend on it.
	 */
	private Activity mActivity;
	
	/**
	 * A menu that is not one of the three handled types is ignored.
	 */
	public void onCommand(MenuSub menu, Activity activity, int position, List<HashMap<String, Object>> values) {
		mActivity = activity;
		if (menu instanceof MenuVideo) {
			onMenuVideo(position, values);
		} else if (menu instanceof MenuService) {
			onMenuService(position, values);
		} else if (menu instanceof MenuMore) {
			onMenuMore(position, values);
		}
	}
	
	protected void onMenuVideo(int position, List<HashMap<String, Object>> values) {
		String itemName = (String) values.get(position).get("interface_name");
		Class<?> clazz = null;
		// Matching uses endsWith, so interface_name may be a fully qualified class name or just
		// the simple name. A name that matches nothing starts nothing.
		if (itemName.endsWith(CallRecordListActivity.class.getSimpleName())) {
			clazz = CallRecordListActivity.class;
		} else if (itemName.endsWith("RelativeListActivity") || itemName.endsWith(RelativeBookActivity.class.getSimpleName())) {
			clazz = RelativeBookActivity.class;
		} else if (itemName.endsWith(AddRelativeByPhoneActivity.class.getSimpleName())) {
			clazz = AddRelativeByPhoneActivity.class;
		} else if (itemName.endsWith(HelpActivity.class.getSimpleName())) {
			clazz = HelpActivity.class;
		}else {
			return;
		}
		startActivity(clazz);
	}

	/**
	 * Used for both dialog buttons: each one dismisses the dialog, and only the positive button
	 * goes on to ActivateActivity.
	 */
	private DialogInterface.OnClickListener moreListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (DialogInterface.BUTTON_POSITIVE == which) {
				startActivity(ActivateActivity.class);
			}
		}
	};

	/**
	 * Maps 1 to 7 and lowers every other value by one, e.g. 2 becomes 1 and 7 becomes 6, so an
	 * input of 1 moves to the end of the range.
	 */
	private static int realWeek(int week) {
		week = week - 1;
		week = (week == 0) ? 7 : week;
		return week;
	}

	/**
	 * Reads both timestamps as Long, so both keys must be present. The start and end times of day
	 * are placed on the current day to form today's window. If now falls outside that window, or
	 * the shifted current day lies outside the shifted start-to-end day range, the service counts
	 * as out of service.
	 */
	public static boolean isTimeOutOfService(Map<String, Object> service) {
		long starttime = (Long) service.get("start_timeStamp");
		long endtime = (Long) service.get("end_timeStamp");
		Calendar startcalendar = DateTimeKit.getCalendarOfTime(starttime);
		Calendar endcalendar = DateTimeKit.getCalendarOfTime(endtime);
		Date current = Calendar.getInstance().getTime();
		int startWeek = realWeek(DateTimeKit.getWeekOfDate(startcalendar));
		int endWeek = realWeek(DateTimeKit.getWeekOfDate(endcalendar));
		// Kept unshifted here because it goes into getDateByWeekAndHour, and it is passed through
		// realWeek only afterwards for the range check.
		int currentWeek = DateTimeKit.getWeekOfDate(Calendar.getInstance());
		Date bedin = DateTimeKit.getDateByWeekAndHour(currentWeek, DateTimeKit.getHourOfDate(startcalendar), DateTimeKit.getMiniteOfDate(startcalendar), DateTimeKit.getSecondOfDate(startcalendar));
		Date end = DateTimeKit.getDateByWeekAndHour(currentWeek, DateTimeKit.getHourOfDate(endcalendar), DateTimeKit.getMiniteOfDate(endcalendar), DateTimeKit.getSecondOfDate(endcalendar));
		currentWeek = realWeek(currentWeek);
		if (DateTimeKit.betweenBeginDateAndAfterDate(bedin, end, current)) {
			// Example: the start day shifts to 1 and the end day to 5, so a current day that
			// shifts to 6 returns true even inside the time window.
			if (currentWeek < startWeek || currentWeek > endWeek) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	protected void onMenuService(int position, List<HashMap<String, Object>> values) {
		HashMap<String, Object> service = values.get(position);
		Log.d("------------", "onMenuService() " + position + ", " + service);
		String itemName = (String) service.get("service_type_name");
		// The appended "more" entry is recognised by its display text and opens service management
		// instead of placing a call.
		if (itemName != null && !"".equals(itemName) && itemName.equals(NVideoTv.getContext().getResources().getString(R.string.service_more))) {
			Class<?> clazz = null;
			clazz = ServiceManagerActivity.class;
			startActivity(clazz);
			return;
		}
		// Without the community service list no call is placed: server message 153 is sent and the
		// click is dropped.
		if (MenuMain.getSubMenuItemsOfCommonCommunity() == null) {
			ServerMessageDispatcher.sendMessage(153);
			return;
		}

		// position is reused to index this second list, so its order must match the menu's items.
		// A null entry shows the no-service toast.
		service = (HashMap<String, Object>) MenuMain.getSubMenuItemsOfCommonCommunity().get(position);
		if (service == null) {
			ToastKit.showToast(R.string.no_service);
		} else if (ConfigOfRunning.getToOpenVipIsVisible()) {
			NVideoApp.getInstance().popupActivityDialog(8, null, null);
		} else {
			String typeName = (String) service.get("service_type_name");
			// The out-of-service result is passed into the call so the call screen receives it,
			// and the remaining arguments are fixed values.
			CallOutActivityAbstract.startCallOutgoing((String) service.get("relative_qid"), typeName, isTimeOutOfService(service), "1", Integer.valueOf(32));
		}
	}
	
	protected void onMenuMore(int position, List<HashMap<String, Object>> values) {
		String itemName = (String) values.get(position).get("interface_name");
		Class<?> clazz = null;
		// A null or empty interface_name marks the exit item, which asks for confirmation through
		// moreListener.
		if (itemName != null && !"".equals(itemName)) {
			if (itemName.endsWith(RenewActivity.class.getSimpleName())) {
				ToastKit.showToast(R.string.waiting);
			} else if (itemName.endsWith(HelpActivity.class.getSimpleName())) {
				clazz = HelpActivity.class;
				startActivity(clazz);
			}
		} else {
			UiKit.showDialog(mActivity, 
					null, 
					mActivity.getResources().getString(R.string.more_exit_warning), 
					R.string.tip,
					moreListener, 
					moreListener,
					new DialogCallBack() {
						@Override
						public void doOther() {
							
						}
					});
		}
	}
	
	protected void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}

	/**
	 * When extra is given, index 0 is the key and index 1 the value. CLEAR_TOP reuses an existing
	 * instance of the target and closes the activities above it.
	 */
	protected void startActivity(Class<?> clazz, String[] extra) {
		Intent statusIntent = new Intent(mActivity, clazz);
		statusIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extra != null) {
			statusIntent.putExtra(extra[0], extra[1]);
		}
		mActivity.startActivity(statusIntent);
	}
}
