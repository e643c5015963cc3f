/*
 * Video call screen that adds ads, a quality menu, server-sent screen layouts and monitor-power
 * handling on top of NVideoVideoActivityAbstract. initViews saves and swaps the call volume,
 * requests server message 174 and, when local video and ads are both enabled, starts a 30-second
 * Timer whose ticks reach the handler as message 4000. The 174 reply arrives in
 * onServerMessageReceived, goes to the handler as MSG_INFO_RECEIVED and is fed to
 * applyScreenLayout, which builds a VideoScreenLayouter from its layout list. onDestroy drops the
 * handler, stops the timer and ads, and puts the volume back.
 */
package com.pelverel.nvideo.ui.call;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelverel.nvideo.ActivityStack;
import com.pelverel.nvideo.AppConfig;
import com.pelverel.nvideo.ServerManager;
import com.pelverel.nvideo.config.AccountConfig;
import com.pelverel.nvideo.plugins.ads.AdManager;
import com.pelverel.nvideo.plugins.ads.AdView;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.VideoScreenLayouter;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.ListPopupMenu;
import com.pelverel.nvideo.util.SystemUtil;
import com.pelverel.nvideo.util.DeviceUtil;
import com.pelverel.nvideo.util.Logger;
import com.pelverel.nvideo.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.ngn.media.NgnProxyAudioProducer;
import org.fenvavia.ngn.media.NgnProxyVideoProducer;
import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * Description:视频通话界面
 */
public class NVideoVideoActivity extends NVideoVideoActivityAbstract {
	/**
	 * Bound once in onCallReady; of these, only showMeButton is checked for null there.
	 */
	protected Button hangupButton;
	protected Button qualityButton;
	protected Button showMeButton;
	private AdView adView;
	/**
	 * Stream volume read in initViews before the call volume is applied; -1 means nothing was
	 * read, and onDestroy then leaves the volume as it is.
	 */
	private int savedVolume = -1;
	
	/**
	 * Last monitor power state seen by checkMonitorPower; monitorWasOff records that a power-off
	 * paused the call, so only such a pause is resumed.
	 */
	private boolean monitorOn = true;
	private boolean monitorWasOff = false;
	/**
	 * Replaced by each applied screen layout and released in onDestroy.
	 */
	private VideoScreenLayouter layoutHelper;
	/**
	 * Non-null only when initViews started ads.
	 */
	private Timer refreshTimer;
	
	/**
	 * Creates the ad view once. While the local layout's height is 10 px or less, which includes
	 * MATCH_PARENT (-1) and WRAP_CONTENT (-2), it reposts itself every 100 ms. The ad width is a
	 * quarter of the screen width plus the remainder, e.g. 1366 gives 341 + 2 = 343, and its
	 * height is the screen height minus the local layout's height.
	 */
	private void showAds() {
		ViewGroup box = (ViewGroup)findViewById(R.id.ads_container);
		if (box == null) {
			return;
		}
		try {
			if (adView == null) {
				int[] size = SystemUtil.getScreenSize(this);
				int width = 10;
				int height = 10;
				if (localLayout != null) {
					ViewGroup.LayoutParams lp = localLayout.getLayoutParams();
					width = lp.height;
					height = lp.width;
				}
				// 本地窗口尚未完成布局，稍后重试
				if (width <= 10) {
					box.postDelayed(new Runnable() {
						public void run() {
							showAds();
						}
					}, 100);
					return;
				}
				adView = AdManager.createAdView(this, size[0]/4 + size[0]%4, size[1] - width, box);
			}
		} catch (NumberFormatException e) {
			Logger.log("NVideoVideoActivity", "ad size invalid.");
		}
	}
	
	/**
	 * Gives the ad container the local preview's width and the screen height left over, e.g. 1080
	 * minus a 270 px preview gives 810. It retries every 100 ms while the preview height is still
	 * 10 or less.
	 */
	private void resizeAdsContainer() {
		ViewGroup box = (ViewGroup)findViewById(R.id.ads_container);
		if (box == null) {
			return;
		}
		int width = 0;
		int height;
		if (localLayout != null) {
			ViewGroup.LayoutParams lp = localLayout.getLayoutParams();
			height = lp.height;
			width = lp.width;
		} else {
			height = 10;
		}
		// 本地窗口尚未完成布局，稍后重试
		if (height <= 10) {
			box.postDelayed(new Runnable() {
				public void run() {
					resizeAdsContainer();
				}
			}, 100);
			return;
		}
		int[] size = SystemUtil.getScreenSize(this);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)box.getLayoutParams();
		params.width = width;
		params.height = size[1] - height;
		box.setLayoutParams(params);
		box.setBackgroundResource(R.drawable.ads_default);
	}
	
	/**
	 * Handler codes used only by this class; 4000 is the ad refresh tick.
	 */
	private static final int MSG_INFO_RECEIVED = 3000;
	private static final int MSG_CHECK_MONITOR_POWER = 3001;
	
	/**
	 * Preselects one of three items from the first value of reduceVideoQuality, mapped by
	 * getQualityWidthIndex; picking an item closes the dialogs and passes its index to
	 * requestQualityChange.
	 */
	private void showQualityMenu() {
			dismissDialogs();
			int[] qualities = this.reduceVideoQuality();
			int currentQuality = getQualityWidthIndex(qualities[0]);
			
			dialog = new ListPopupMenu(NVideoVideoActivity.this, getString(R.string.video_quality_setting), currentQuality, 
					new int[] {
							R.drawable.video_quality_item_1,
							R.drawable.video_quality_item_2,
							R.drawable.video_quality_item_3
					},
					null,
					new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
							// Ignores the click once the dialog field is null.
							if (dialog == null) {
								return;
							}
							dismissDialogs();
							requestQualityChange(index);
						}
					});
			dialog.show();
	}
	
	@Override
	protected void requestQualityChange(int index) {
		Message msg = handler.obtainMessage(1017);
		msg.arg1 = index;
		handler.sendMessage(msg);
	}
	
	/**
	 * Polls monitor power every 15 s by clearing pending checks and reposting itself, so one
	 * delivered MSG_CHECK_MONITOR_POWER keeps the loop going until handleMessage stops dispatching
	 * after onDestroy. Only a change of state acts: power off pauses the call and power on resumes
	 * it if this loop paused it.
	 */
	private void checkMonitorPower() {
		handler.removeMessages(MSG_CHECK_MONITOR_POWER);
		boolean mor = ActivityStack.current().isMonitorPowerOn();
		Logger.log("NVideoVideoActivity", "monitor power on:" + mor);
		if (monitorOn != mor) {
			monitorOn = mor;
			Logger.log("NVideoVideoActivity", "currentMonitorState=" + monitorOn);
			if (monitorOn) {
				if (monitorWasOff) {
					resumeCall();
					monitorWasOff = false;
				}
			} else if (!AppConfig.isServiceNumber(relativeQid.substring(0, relativeQid.length()-1))) {
				pauseCall();
				monitorWasOff = true;
			}
		}
		handler.sendEmptyMessageDelayed(MSG_CHECK_MONITOR_POWER, 15000);
	}
	
	@Override
	protected void startLocalVideo(NgnAVSession session) {
		if (DeviceUtil.isFlagSet(uiFeatures, 1)) {
			if (!DeviceUtil.isFlagSet(uiFeatures, 16)) {
				stopLocalVideo(session);
				NgnProxyVideoProducer.release();
			}
			if (!DeviceUtil.isFlagSet(uiFeatures, 32)) {
				NgnProxyAudioProducer.release();				
			}
		} else {
			super.startLocalVideo(session);
			setLocalVideoHidden(false);
		}
	}
	
	/**
	 * 创建视频通话界面
	 * @param msg
	 * @return 更新成功返回true,否则返回false
	 */
	private boolean applyScreenLayout(Map<String, Object> msg) {
		@SuppressWarnings("unchecked")
		List<String> layoutList = (List<String>)msg.get("list_of_screen_layout");
		// Both checks run before any resize, so a missing or empty list leaves the remote view
		// untouched.
		if (!isLocalVideoEnabled()) {
			return false;
		}
		if (layoutList == null || layoutList.isEmpty()) {
			return false;
		}
		// The remote view shrinks to 75% of the room's measured size, e.g. 1920x1080 becomes
		// 1440x810.
		resizeRemoteLayout();
		String splitor = (String)msg.get("data_splitor");
		layoutHelper = new VideoScreenLayouter(this, videoRoomLayout, remoteLayout, localLayout, splitor);
		for (int i = 0; i < layoutList.size(); i++) {
			layoutHelper.addLayoutElement(layoutList.get(i));
		}
		// True only if the layouter holds an element after the whole list was added.
		return layoutHelper.hasElements();
	}
	
	private void resizeRemoteLayout() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.remote_layout);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)layout.getLayoutParams();
		params.width = (int)(videoRoomLayout.getMeasuredWidth() * 0.75f);
		params.height = (int)(videoRoomLayout.getMeasuredHeight() * 0.75f);
		layout.setLayoutParams(params);
		// Reapplying the preview visibility also refreshes the local name label.
		if (getVideoSession() != null) {
			setLocalVideoHidden(!isVideoFlagSet);
		}
	}
	
	@Override
	protected void setLocalVideoHidden(boolean hidden) {
		// Whatever hidden is, an enabled name label is made visible, raised above the video and
		// set to the local title plus the local number.
		super.setLocalVideoHidden(hidden);
		if (AccountConfig.isNameLabelEnabled(this)) {
			TextView attr = (TextView)findViewById(R.id.local_name);
			attr.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = attr.getLayoutParams();
			attr.bringToFront();
			String sr = AppConfig.localTitle + " " + ServerManager.getInstance().getLocalNumber();
			attr.setText(sr);
			attr.setLayoutParams(params);
		}
	}
	
	/**
	 * 调整远端视频画面的显示
	 */
	@Override
	protected void onVideoSizeChanged(int width, int height) {
		Resources res = getResources();
		if (!res.getBoolean(R.bool.remote_video_shape_enable)) {
			return;
		}
		if (remoteLayout == null) {
			return;
		}
		if (!StringUtil.isValidQid(relativeQid)) {
			return;
		}
		// Fills the screen height while keeping the stream's aspect ratio, e.g. a 640x480 stream
		// on a 1080 px tall screen gets width 1440.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)remoteLayout.getLayoutParams();
		int[] size = SystemUtil.getScreenSize(this);
		params.height = size[1];
		params.width = (int)((1.0f*width)/height*size[1]);
		remoteLayout.setLayoutParams(params);
	}
	
	/**
	 * 调整自己显示窗口的大小，并相应调整广告区域
	 */
	@Override
	protected void updateLocalVideoSize(int width, int height) {
		super.updateLocalVideoSize(width, height);
		// The ad container is resized only when ads are enabled and the width is above 100.
		if (AdManager.isEnabled()) {
			if (width > 100) {
				resizeAdsContainer();
			}
		}
	}
	
	/**
	 * @return 允许本地视频显示返回true，否则返回false
	 */
	@Override
	protected boolean isLocalVideoEnabled() {
		return true;
	}
	
	/**
	 * 设置各UI控件的事件响应
	 */
	@Override
	protected void onCallReady() {
		// A null hangupButton marks the first call, so lookups happen once.
		if (hangupButton == null) {
			hangupButton = (Button)findViewById(R.id.hungupBtn);
			qualityButton = (Button)findViewById(R.id.remote_video_quality_btn);
			showMeButton = (Button)findViewById(R.id.showmeBtn);
		}
		if (showMeButton != null) {
			showMeButton.setOnClickListener(this);
		}
		qualityButton.setOnClickListener(this);
	}
	
	/**
	 * @return 默认返回true
	 */
	@Override
	protected boolean shouldSpeakerOn() {
		return true;
	}
	
	/**
	 * 获取当前视频解码信息
	 */
	protected int[] reduceVideoQuality() {
		// Decoder info, so the quality menu is preselected from the received stream.
		return videoSession.getVideoDecoderInfo();
	}
	
	@Override
	public int[][] getListeningServerMessages() {
		// Puts server message 174 in front of the parent's rows so onServerMessageReceived
		// receives it.
		return concatRows(new int[][] {
				{ 174, 0, 0 }
		}, super.getListeningServerMessages());
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// After onDestroy clears handler, every message is refused here, which also ends the
		// monitor polling loop.
		if (handler == null) {
			return false;
		}
		switch (msg.what) {
		case MSG_INFO_RECEIVED:
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)msg.obj;
			if (isLocalVideoEnabled() && applyScreenLayout(map)) {
				// The 1015 follow-up carries videoWidth and sendTimeStamp in arg1 and arg2 and is
				// sent only once both are positive.
				if (videoWidth > 0 && sendTimeStamp > 0) {
					Message m = handler.obtainMessage(1015, videoWidth, sendTimeStamp, true);
					m.sendToTarget();
				}
			}
			return true;
		case MSG_CHECK_MONITOR_POWER:
			checkMonitorPower();
			return true;
		// The refresh runs on the handler's thread, not on the Timer thread.
		case 4000:
			if (adView != null) {
				adView.refresh(1);
			}
			return true;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	protected void initViews() {
		// Pairs with onDestroy: the system volume is saved here and restored there, while the
		// call's last volume is kept in AppConfig.lastCallVolume for the next call, e.g. leaving a
		// call at 5 starts the next one at 5.
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if (ActivityStack.current() != null) {
			int type = ActivityStack.getInstance().getAudioStreamTypes()[0];
			savedVolume = audio.getStreamVolume(type);
			if (-1 != AppConfig.lastCallVolume) {
				audio.setStreamVolume(type, AppConfig.lastCallVolume, 0);
			}
		}
		super.initViews();
		if (isLocalVideoEnabled()) {
			ServerManager.sendRequest(174);
		}
		// The timer posts 4000 at once and then every 30 s.
		if (isLocalVideoEnabled() && AccountConfig.isAdEnabled(this)) {
			showAds();
			refreshTimer = new Timer();
			refreshTimer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(4000);
				}
			}, 0, 30 * 1000);
		} else if (AccountConfig.isShowMeHidden(this)) {
			findViewById(R.id.showmeBtn).setVisibility(View.INVISIBLE);
		}
		if (AccountConfig.isNameLabelEnabled(this)) {
			TextView attr = (TextView)findViewById(R.id.remote_name);
			attr.setVisibility(View.VISIBLE);
			String sr = getString(R.string.remote_name, relativeName, 
					StringUtil.formatQid(relativeQid, 0, 1));
			attr.setText(sr);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Show-me toggles the preview from isVideoFlagSet only while a video session exists; other
		// ids go to the parent.
		int viewId = v.getId();
		if (viewId == R.id.showmeBtn) {
			if (getVideoSession() != null) {
				setLocalVideoHidden(!isVideoFlagSet);				
			}
		} else if (viewId == R.id.remote_video_quality_btn) {
			showQualityMenu();
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void onDestroy() {
		Logger.log("NVideoVideoActivity", "onDestroy");
		// Cleared first so handleMessage refuses messages still queued.
		if (handler != null) {
			handler = null;
		}
		if (layoutHelper != null) {
			layoutHelper.release();
			layoutHelper = null;
		}
		// adView is created only on the path that also starts refreshTimer, so it is destroyed
		// inside this branch.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
		}
		AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int type = ActivityStack.getInstance().getAudioStreamTypes()[0];
		// Store this call's final volume before restoring the pre-call one.
		AppConfig.lastCallVolume = audio.getStreamVolume(type);
		if (-1 != savedVolume) {
			audio.setStreamVolume(type, savedVolume, 0);
		}
		Logger.log("NVideoVideoActivity", "onDestroy 2");
		super.onDestroy();
	}
	
	@Override
	public void onHomeKeyPressed() {
		// When hangUp returns false, the activity finishes itself here.
		boolean ended = hangUp();
		if (!ended) {
			finish();
		}
	}
	
	@Override
	public void onServerMessageReceived(int actionType, ServerMessage data) {
		switch (actionType) {
		case 174:
			Map<String, Object> msg = data.getData();
			// Hands the reply map to handleMessage as MSG_INFO_RECEIVED.
			handler.obtainMessage(MSG_INFO_RECEIVED, msg).sendToTarget();
			break;
		default:
			super.onServerMessageReceived(actionType, data);
			break;
		}
	}
	
}
