/*
 * Shows a SIP video call on a TV screen with a small video window, a banner ad below it and
 * server-driven screen layouts. Server method 174 and a repeating timer post messages to the
 * shared handler, and handleMessage applies the layout, reloads the ad or polls the monitor power
 * setting on the handler thread. When the monitor is switched off, the call is paused, and it is
 * resumed when the monitor comes back on. initViews saves the stream volume and applies the shared
 * one, and onDestroy stops the timer and handler messages and swaps the two volumes back.
 */
package com.pelverel.nvideo.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.GridPopupMenu;
import com.pelverel.nvideo.util.AppLog;
import com.pelverel.nvideo.util.SystemUtil;
import com.pelverel.nvideo.util.ToolKit;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.ngn.media.PelverelMediaCodec;
import org.fenvavia.ngn.media.NgnProxyAudioProducer;
import org.fenvavia.ngn.media.NgnProxyVideoProducer;
import org.fenvavia.ngn.sip.NgnAVSession;

public class NVideoSipVideoActivity extends NVideoSipVideoActivityAbstract{

	private static final String TAG = "NVideoSipVideoActivity";

	/**
	 * Volume of the record stream before this screen changed it; -1 means nothing was saved, so
	 * onDestroy leaves the volume alone.
	 */
	private int savedVolume = -1;
	/**
	 * Last monitor power state seen by checkPowerStatus; the call is paused or resumed only when
	 * the setting differs from this value.
	 */
	private boolean monitorState = true;
	/**
	 * Set only when this class paused the call, so resuming never undoes a pause made elsewhere.
	 */
	private boolean monitorPaused = false;
	private VideoScreenLayouter layoutParser;
	
	/**
	 * ad logic
	 */
	private NativeExpressAD nativeAD;
	private final String adPositionId = "YOUR_GDT_POSITION_ID";
	private Timer autoRefreshTimer;
	private NativeExpressADView nativeADView;

	public NVideoSipVideoActivity() {
		super();
	}

	/**
	 * Creates the ad loader once; ads are requested later by message 4000. The ad takes the height
	 * below the video: a screen height of 1080 and a screenHeight of 270 give adHeight 810, which
	 * is then converted from pixels to dp.
	 */
	private void initBannerAd() {

		final ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads_container);
		try {
			if(null == nativeAD) {
				// init ad view
				int[] resolution = SystemUtil.getScreenSize(this);
				int adWidth = screenWidth;
				int adHeight = resolution[1] - screenHeight; 
				float density = getResources().getDisplayMetrics().density;
				ADSize adSize = new ADSize((int) (adWidth / density),
						(int) (adHeight / density));

				nativeAD = new NativeExpressAD(this,
						adSize,
						"YOUR_GDT_APP_ID",
						adPositionId,
						new NativeExpressAD.NativeExpressADListener(){

							@Override
							public void onNoAD(AdError adError) {
							}

							@Override
							public void onADLoaded(List<NativeExpressADView> adList) {

								// The previous ad view is destroyed before it is replaced, so each
								// refresh leaves only one live ad view.
								if (null != nativeADView) {
									nativeADView.destroy();
								}
								// onADClosed hides the container, so a later load must make it
								// visible again.
								if(adsContainer.getVisibility() != View.VISIBLE) {
									adsContainer.setVisibility(View.VISIBLE);
								}
								if (adsContainer.getChildCount() > 0) {
									adsContainer.removeAllViews();
								}
								
								// Only the first ad is used, matching the single ad requested by
								// loadAD(1).
								nativeADView = adList.get(0);
								adsContainer.addView(nativeADView);
								nativeADView.render();
							}

							@Override
							public void onRenderFail(NativeExpressADView adView) {
							}

							@Override
							public void onRenderSuccess(
									NativeExpressADView adView) {
							}

							@Override
							public void onADExposure(NativeExpressADView adView) {
							}
							@Override
							public void onADClicked(NativeExpressADView adView) {
							}
							@Override
							public void onADClosed(NativeExpressADView adView) {

								if (adsContainer != null && adsContainer.getChildCount() > 0) {
									adsContainer.removeAllViews();
									adsContainer.setVisibility(View.GONE);
								}
							}
							@Override
							public void onADLeftApplication(NativeExpressADView adView) {
							}
							@Override
							public void onADOpenOverlay(NativeExpressADView adView) {
							}
						});
			}
		}
		catch (NumberFormatException e) {
			AppLog.debug(TAG, "ad size invalid.");
		}
	}

	private void showSettingsDialog() {
		if (null != videoParamSets && !videoParamSets.isEmpty()) {
			// dismiss old
			dismissDialogs();

			int[] qualityIds = new int[] {
					R.drawable.video_quality_item_1,
					R.drawable.video_quality_item_2,
					R.drawable.video_quality_item_3
			};

			int qualityDefault;
			// Element 1 of the decoder info for the current QoS video is mapped to a menu index
			// and preselected.
			qualityDefault = findQualityIndex(PelverelMediaCodec.getVideoDecoderInfo(getVideoSession().getQoSVideo())[1]);

			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (null != progressDialog) {
						// dismiss dialog first
						dismissDialogs();

						// choose quality
						Message message = handler.obtainMessage(1017);
						// The clicked grid position is passed as arg1, so it must match the order
						// of qualityIds.
						message.arg1 = arg2;
						handler.sendMessage(message);
					}
				}
			};

			String title = getString(R.string.video_quality_setting);
			progressDialog = new GridPopupMenu(this,
					title,
					qualityDefault,
					qualityIds,
					null,
					itemClickListener);
			progressDialog.show();
		}
	}
	
	/**
	 * video monitor management
	 */
	private void checkPowerStatus() {
		// Pending checks are dropped first so that only one 15-second polling chain runs, however
		// often this is called.
		handler.removeMessages(3001);

		boolean isMonitorPowerOn = NVideoContext.getSettings().isMonitorPowerOn();
		AppLog.debug(TAG, "monitor power on:"+isMonitorPowerOn);

		if (monitorState != isMonitorPowerOn) {
			monitorState = isMonitorPowerOn;
			AppLog.debug(TAG, "currentMonitorState="+monitorState);
			if (monitorState) {
				if (monitorPaused) {
					resumeCall();
					monitorPaused = false;
				}
			} else {
				// The call stays up while the shared state matches relativeQid without its final
				// character, even when the monitor is off.
				if (!ShareState.matchesRelativeQid(relativeQid.substring(0, relativeQid.length() - 1))) {
					pauseCall();
					monitorPaused = true;
				}
			}
		}

		// check again in 15 seconds
		handler.sendEmptyMessageDelayed(3001, 15000);
	}

	/**
	 * Builds a fresh layouter from the server data each time. It returns false for a null or empty
	 * list, or when no element was accepted, and in those cases no resize is posted.
	 */
	private boolean applyScreenLayout(Map<String, Object> data) {

		boolean result = false;
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) data.get("list_of_screen_layout");
		if (null != list && !list.isEmpty()) {
			String dataSplitor = (String) data.get("data_splitor");
			layoutParser = new VideoScreenLayouter(this, videoRoomLayout, remoteLayout, localLayout, dataSplitor);

			for (int i=0; i<list.size(); i++) {
				String layoutData = list.get(i);
				layoutParser.addLayoutElement(layoutData);
			}
			result = layoutParser.hasElements();
		}
		return result;
	}

	@Override
	public void onServerMessage(int method, ServerMessage message) {
		Message msg = null;
		switch (method) {
		case 174:
			// screen layout from server
			msg = handler.obtainMessage(3000);
			// The map is handed to the handler so that the layout is applied on the handler thread
			// and not on the thread that delivered the server message.
			msg.obj = message.getObjectAsMap();
			handler.sendMessage(msg);
			break;
		default:
			super.onServerMessage(method, message);
		}
	}

	@Override
	protected void onAvSession(NgnAVSession avSession) {
		// With flag 1, the superclass session setup is skipped, and local video and audio are
		// released unless flags 16 and 32 keep them.
		if (ToolKit.hasFlag(uiFeaturesControl, 1)) {
			if (!ToolKit.hasFlag(uiFeaturesControl, 16)) {
				// no need to start local video stream
				stopLocalVideo(avSession);
				NgnProxyVideoProducer.release();
			}
			if (!ToolKit.hasFlag(uiFeaturesControl, 32)) {
				// no need to start local audio stream
				NgnProxyAudioProducer.release();
			}
		}
		else {
			super.onAvSession(avSession);
			// 设置窗口是否可见
			setLocalVideoHidden(false);
		}
	}

	@Override
	public void finishIfLoggedOut() {
		if(!ServerMessageDispatcher.getInstance().isLoggedIn()){
			finish();
		}
	}

	@Override
	public int[][] getMethodCodes() {
		int[][] methods = {
				{174,0,0}
		};
		// Adds method 174 to the superclass codes, so this screen receives screen layout messages
		// as well as those the superclass handles.
		return concatRows(methods, super.getMethodCodes());
	}
	
	@Override
	protected void initViews() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (null != NVideoContext.getSettings()) {
			int streamType = NVideoContext.getInstance().getRecordSourceOptions()[0];
			// The volume is saved before the shared value is applied, so onDestroy can put back
			// what the user had before the call.
			savedVolume = audioManager.getStreamVolume(streamType);
			if (-1 != ShareState.ids) {
				audioManager.setStreamVolume(streamType, ShareState.ids, 0);
			}
		}
		
		super.initViews();

		if (shouldSendVideo()) {
			// Asks the server for a screen layout; the reply comes back as method 174.
			ServerMessageDispatcher.sendMessage(174);
		}

		initBannerAd();
		// timer for update ad
		autoRefreshTimer = new Timer();
		// The timer thread only posts message 4000, so each ad load runs on the handler thread,
		// first at once and then every 30 seconds.
		autoRefreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(4000);
			}
		}, 0, 30*1000);
	}

	/**
	 * should send video stream, just override this method for some custom ui
	 */
	protected boolean shouldSendVideo() {
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = false;
		if (null == handler) {
			return result;
		}

		switch (msg.what) {
		case 3001:
			// check monitor power
			checkPowerStatus();
			result = true;
			break;
		case 3000:
			// apply screen layout
			if(applyScreenLayout((Map<String, Object>)msg.obj)) {
				if (0 < remoteVideoWidth
						&& 0 < remoteVideoHeight) {
					// Sent only when the remote size is known. Message 1015 is not handled here,
					// so it reaches super.handleMessage, which resizes using the new layout.
					msg = handler.obtainMessage(1015, true);
					msg.arg1 = remoteVideoWidth;
					msg.arg2 = remoteVideoHeight;
					msg.sendToTarget();
				}
			}
			result = true;
			break;
		case 4000:
			// refresh banner ad
			nativeAD.loadAD(1);
			result = true;
			break;
		default:
			result = super.handleMessage(msg);
		}
		return result;
	}

	@Override
	protected void bindClickListeners() {
		findViewById(R.id.showmeBtn).setOnClickListener(this);
		findViewById(R.id.remote_video_quality_btn)
		.setOnClickListener(this);
	}
	
	@Override
	protected boolean isLocalVideoEnabled() {
		return true;
	}
	
	@Override
	protected void computeVideoSize() {
		int[] size = getVideoSize();
		// The video window is a quarter of the screen width, and its height keeps the video's
		// aspect. For example, a 1920-pixel screen and a 640x480 video give a width of 480 and a
		// height of 480*480/640 = 360.
		screenWidth = SystemUtil.getScreenSize(this)[0]/4;
		screenHeight = size[1] * screenWidth / size[0];
	}

	@Override
	protected boolean defaultSpeakerphone() {
		// A TV has no earpiece: the call is heard through the speaker.
		return true;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.showmeBtn) {
			if (null != getVideoSession()) {
				// Toggles the local preview, but only while a call session exists.
				setLocalVideoHidden(!localVideoHidden);
			}
		} else if (viewId == R.id.remote_video_quality_btn) {
			showSettingsDialog();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onDestroy() {
		// remove all handler message
		if (null != handler) {
			// Pending polls and ad refreshes are removed, so neither runs after the screen is
			// gone.
			handler.removeMessages(3001);
			handler.removeMessages(4000);
		}

		// release ui access
		if (null != layoutParser) {
			layoutParser.release();
			layoutParser = null;
		}
		
		// release banner ad
		if (null != autoRefreshTimer) {
			autoRefreshTimer.cancel();
			autoRefreshTimer = null;
		}
		if (null != nativeADView) {
			nativeADView.destroy();
			nativeADView = null;
			nativeAD = null;
		}

		// restore volume setting
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int streamType = NVideoContext.getInstance().getRecordSourceOptions()[0];
		// The volume the user ended with is kept in shared state for the next call screen, and
		// then the volume saved on entry is restored.
		ShareState.ids = audioManager.getStreamVolume(streamType);
		if (-1 != savedVolume) {
			audioManager.setStreamVolume(streamType, savedVolume, 0);
		}

		super.onDestroy();
	}
}
