/*
 * Meeting screen built on the video call activity, with a small local preview, a microphone that
 * starts muted, and buttons to invite contacts and pick a member layout. Inviting loads visible
 * contacts without the customer-service flag and hands them to NMeetingRelativeDialogActivity with
 * request code 1. The checked ones are then sent as request 401; when there are no contacts, the
 * screen starts watching the contact table and roster, and each change posts message 1029. Key
 * presses post 1025 and onCallReady posts 1026 after 10 s; subclasses decide through
 * clearWaitingView and sendScreenSize, and a false result passes the message to the parent.
 */
package com.pelverel.nvideo.ui.meeting;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelverel.core.MeetingEventListener;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.database.ContactFlags;
import com.pelverel.nvideo.database.RecordInfo;
import com.pelverel.nvideo.database.DBHelper;
import com.pelverel.nvideo.database.RelativeBookTable;
import com.pelverel.nvideo.contact.RosterHelper;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.call.NVideoVideoActivity;
import com.pelverel.nvideo.ui.call.SipService;
import com.pelverel.nvideo.ui.widget.ListPopupMenu;
import com.pelverel.nvideo.ui.widget.ToastUtils;
import com.pelverel.nvideo.util.DeviceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * Description:会议主界面
 */
public abstract class NMeetingActivityAbstract extends NVideoVideoActivity
	implements MeetingEventListener, DBHelper.DbObserver, RosterHelper.RosterListener {
	protected MateSelector mateSelector;
	/**
	 * Rebuilt by each loadMeetingMates and passed whole to the invite dialog.
	 */
	private List<RecordInfo> meetingMates = new ArrayList<RecordInfo>();
	
	private CharSequence[] mateNames = null;
	private boolean[] mateChecked = null;
	/**
	 * True while registered with DBHelper and RosterHelper, so registration happens once and
	 * onDestroy knows to undo it.
	 */
	private boolean watchingMates = false;
	
	protected Button microphoneButton;
	protected Button inviteButton;
	protected Button layoutButton;
	
	/**
	 * Set when a preview start is requested; cleared by sendTalkingState once a screen size is
	 * known.
	 */
	protected boolean pendingPreview;
	protected boolean controlsVisible = true;
	/**
	 * Index of the chosen layout menu item, also used to preselect it.
	 */
	protected int layoutMode = 0;
	
	protected String meetingServer;
	protected String roomId;
	protected String roomPin;
	/**
	 * Turns each visible contact row into a RecordInfo, skipping customer-service contacts; a null
	 * cursor leaves the list empty.
	 */
	private void loadMeetingMates() {
		if (meetingMates != null) {
			meetingMates.clear();
		}
		Cursor cursor = RelativeBookTable.queryVisibleContacts();
		if (cursor == null) {
			return;
		}
		// Sized to all rows but filled only for kept rows, so with 10 rows and 2 skipped, slots 8
		// and 9 stay null and false.
		mateNames = new String[cursor.getCount()];
		mateChecked = new boolean[cursor.getCount()];
		int idIdx = cursor.getColumnIndex("relative_id");
		int qidIdx = cursor.getColumnIndex("relative_qid");
		int nameIdx = cursor.getColumnIndex("relative_name");
		int typeIdx = cursor.getColumnIndex("relative_type");
		int flIdx = cursor.getColumnIndex("first_letter");
		int timeIdx = cursor.getColumnIndex("avatar_modified_time");
		int flagsIdx = cursor.getColumnIndex("flags");
		int orIdx = cursor.getColumnIndex("order_char");
		int ccIdx = cursor.getColumnIndex("country_code");
		int count = 0;
		while(cursor.moveToNext()) {
			long id = cursor.getLong(idIdx);
			String qid = cursor.getString(qidIdx);
			String name = cursor.getString(nameIdx);
			int type = cursor.getInt(typeIdx);
			String firstLetter = cursor.getString(flIdx);
			long modifiedTime = cursor.getLong(timeIdx);
			int flags = cursor.getInt(flagsIdx);
			int order = cursor.getInt(orIdx);
			String country = cursor.getString(ccIdx);
			if (RecordInfo.hasFlag(ContactFlags.CUSTOMER_SERVICE, flags)) {
				continue;
			}
			RecordInfo mateInfo = new RecordInfo();
			mateInfo.setId(Long.valueOf(id));
			mateInfo.setQid(qid);
			mateInfo.setName(name);
			mateInfo.setType(type);
			mateInfo.setFirstLetter(firstLetter);
			mateInfo.setAvatarModifiedTime(modifiedTime);
			mateInfo.setFlags(flags);
			mateInfo.setOrderChar(order);
			mateInfo.setCountryCode(country);
			meetingMates.add(mateInfo);
			// Falls back to the qid when the name is null or empty.
			mateNames[count] = (name != null && !"".equals(name)) ? name : qid;
			mateChecked[count] = false;
			count++;
		}
		cursor.close();
	}
	
	/**
	 * Opens the selection activity only with at least one contact; the list goes out as a
	 * Serializable extra and comes back under the same key in onActivityResult.
	 */
	private void showInviteDialog() {
				loadMeetingMates();
				if (meetingMates != null && !meetingMates.isEmpty()) {
					Intent intent = new Intent();
					Bundle data = new Bundle();
					data.putSerializable("list_of_meeting_mate", (Serializable)meetingMates);
					intent.putExtras(data);
					intent.setClass(this, NMeetingRelativeDialogActivity.class);
					startActivityForResult(intent, 1);
				}
	}
	
	@Override
	protected void requestQualityChange(int index) {
		Message msg = handler.obtainMessage(1016);
		msg.arg1 = index;
		msg.obj = true;
		msg.sendToTarget();
	}
	
	private void inviteMates() {
				showInviteDialog();
				// 没有可邀请的联系人时，等待联系人数据更新
				if ((meetingMates == null || meetingMates.isEmpty()) && !watchingMates) {
					watchingMates = true;
					DBHelper.getInstance().registerObserver(this);
					RosterHelper.getInstance().addListener(this);
				}
	}
	
	@Override
	public void onMeetingEvent(int type, int value) {
	}
	
	/**
	 * 监听联系人状态改变
	 */
	@Override
	public void onChanged(String qid) {
		// Removing before sending keeps at most one 1029 pending, so a burst of changes is handled
		// once; onRosterUpdated and onPresenceUpdated do the same.
		if (handler != null) {
			handler.removeMessages(1029);
			handler.sendEmptyMessage(1029);
		}
	}
	
	/**
	 * 重置本地窗口的大小
	 * @param params
	 */
	protected void applyPreviewSize(FrameLayout.LayoutParams params) {
		// Fixed 18 x 11 dp, converted to pixels for the device density.
		params.width = DeviceUtil.dipToPx(this, 18.0f);
		params.height = DeviceUtil.dipToPx(this, 11.0f);
	}
	
	@Override
	protected void startLocalVideo(NgnAVSession msc) {
		// Replaces the parent's start: it turns on video sending, shows the preview and mutes the
		// mic. It marks the preview pending so sendTalkingState(true) restarts it, and shows the
		// room number from NMeetingJoinActivity.meetingRoom.
		msc.setSendingVideo(true);
		localLayout.setVisibility(View.VISIBLE);
		setMicMute(true);
		pendingPreview = true;
		sendTalkingState(true);
		TextView tv = (TextView)findViewById(R.id.room_number);
		tv.setText(NMeetingJoinActivity.meetingRoom);
	}
	
	/**
	 * 监听的联系人数据表
	 */
	@Override
	public String[] getWatchedKeys() {
		return new String[] { "TableRelativeBook" };
	}
	
	/**
	 * 监听联系人在线状态
	 */
	@Override
	public void onRosterUpdated() {
		if (handler != null) {
			handler.removeMessages(1029);
			handler.sendEmptyMessage(1029);
		}
	}
	
	/**
	 * 启动本地视频预览并调整本地窗口的大小
	 * @param isTalking 为true时总是重新启动预览
	 */
	protected void sendTalkingState(boolean isTalking) {
		// pendingPreview is cleared only after a non-zero size is read, so a call made before
		// layout leaves the request open for a later call.
		if (!pendingPreview) {
			return;
		}
		int[] size = getCurrentSize();
		screenWidth = size[0];
		screenHeight = size[1];
		
		// local video
		if (screenWidth == 0 || screenHeight == 0) {
			return;
		}
		pendingPreview = false;
		isVideoFlagSet = false;
		// With false, the preview restarts only if the session is not already previewing; the
		// returned surface replaces localSurface.
		if (isTalking || !videoSession.isVideoProducerPreview()) {
			localSurface = videoSession.startVideoProducerPreview(this, localSurface, screenWidth, screenHeight, 0, 0, 0, 0, 0);
		}
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)localLayout.getLayoutParams();
		applyPreviewSize(params);
		localLayout.setLayoutParams(params);
	}
	
	/**
	 * 监听联系人在线状态
	 */
	@Override
	public void onPresenceUpdated() {
		if (handler != null) {
			handler.removeMessages(1029);
			handler.sendEmptyMessage(1029);
		}
	}
	
	/**
	 * 设置麦克风是否静音
	 * @param isMicMute true,关闭麦克风
	 * 		  false，开启麦克风
	 */
	protected void setMicMute(boolean isMicMute) {
		// The state is stored even without a session; on first use the button is bound with this
		// activity as its listener, and its label shows the state.
		microphoneMuted = isMicMute;
		if (getVideoSession() != null) {
			getVideoSession().setMicrophoneMute(microphoneMuted);			
		}
		if (microphoneButton == null) {
			microphoneButton = (Button)findViewById(R.id.microphoneBtn);
			microphoneButton.setOnClickListener(this);
		}
		microphoneButton.setText(microphoneMuted ? R.string.meeting_microphone_off : R.string.meeting_microphone_on);
	}
	
	/**
	 * 设置会议成员的布局方式
	 * @param mode 布局菜单中选中的序号
	 */
	protected void setLayoutMode(int mode) {
		// Only stores the index; showLayoutMenu reads it to preselect.
		layoutMode = mode;
	}
	
	@Override
	protected void updateLocalVideoSize(int width, int height) {
	}
	
	/**
	 * load success, init button.
	 */
	@Override
	protected void onCallReady() {
		super.onCallReady();
		
		inviteButton = (Button)findViewById(R.id.inviteBtn);
		// Invite is hidden when the other party is the service qid.
		if (DeviceUtil.getServiceQid().equals(relativeQid)) {
			inviteButton.setVisibility(View.GONE);
		} else {
			inviteButton.setOnClickListener(this);
		}
		layoutButton = (Button)findViewById(R.id.layoutBtn);
		layoutButton.setOnClickListener(this);
		setMicMute(true);
		
		// The first 1026 fires 10 s after the call is ready.
		handler.sendEmptyMessageDelayed(1026, 10 * 1000);
	}
	
	protected abstract boolean clearWaitingView();
	
	protected abstract boolean sendScreenSize();
	
	@Override
	protected int[] reduceVideoQuality() {
		// Encoder info, so the quality menu reflects the video this side sends.
		return getVideoSession().getVideoEncoderInfo();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.os_meeting_activity;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Unlike the parent, messages arriving after onDestroy are reported as handled.
		if (handler == null) {
			return true;
		}
		switch (msg.what) {
		case 1025:
			if (clearWaitingView()) {
				return true;
			}
			break;
		case 1026:
			if (sendScreenSize()) {
				return true;
			}
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		// Extras are read after the parent's initViews has run.
		Intent data = getIntent();
		meetingServer = data.getStringExtra("meeting_server");
		roomId = data.getStringExtra("room_id");
		roomPin = data.getStringExtra("room_pin");
		setMicMute(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each checked mate becomes countryCode_qid, e.g. country code 1 and qid 2001 give 1_2001;
		// a missing list or no checked mate shows the cancel toast and sends nothing.
		if (1 == requestCode && resultCode == RESULT_OK) {
				Bundle params = data.getExtras();
				@SuppressWarnings("unchecked")
				List<RecordInfo> mates = (List<RecordInfo>)params.getSerializable("list_of_meeting_mate");
				if (mates == null) {
					ToastUtils.show(R.string.meeting_invite_cancle);
					return;
				}
				List<String> realMates = new ArrayList<String>();
				for (RecordInfo mate : mates) {
					if (mate != null && mate.isChecked()) {
						realMates.add(mate.getCountryCode() + "_" + mate.getQid());
					}
				}
				if (realMates.isEmpty()) {
					ToastUtils.show(R.string.meeting_invite_cancle);
					return;
				}
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("list_of_contact_qid", realMates);
				ServerManager.sendRequest(401, map);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.microphoneBtn) {
			setMicMute(!microphoneMuted);
		} else if (viewId == R.id.inviteBtn) {
			inviteMates();
		} else if (viewId == R.id.layoutBtn) {
			showLayoutMenu();
		} else {
			super.onClick(v);
		}
	}
	
	/**
	 * Three text items, preselected from layoutMode; a pick stores its index through
	 * setLayoutMode.
	 */
	private void showLayoutMenu() { 
			dismissDialogs();
			dialog = new ListPopupMenu(NMeetingActivityAbstract.this, 
					getString(R.string.meeting_layout), 
					layoutMode, null,
					new String[] { getString(R.string.layout_nxm), 
								   getString(R.string.layout_1a7),
								   getString(R.string.layout_1a0)}, 
					new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
					if (dialog == null) {
						return;
					}
					dismissDialogs();
					setLayoutMode(index);
				}
			});
			dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the inviteMates registration before the SIP service stops and the parent tears
		// down.
		if (watchingMates) {
			watchingMates = false;
			DBHelper.getInstance().unregisterObserver(this);
			RosterHelper.getInstance().removeListener(this);
		}
		SipService.stopSipService(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key press cancels the pending 1026 and posts 1025 at once, so the 10 s delay starts
		// again from the last key.
		handler.removeMessages(1025);
		handler.removeMessages(1026);
		handler.sendEmptyMessage(1025);
		return super.onKeyDown(keyCode, event);
	}
}
