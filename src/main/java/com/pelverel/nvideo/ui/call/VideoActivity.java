/*
 * In-call video screen built on the AnyChat SDK. It sets the call stream volume when views start
 * and restores the earlier volume on destroy. It shows or hides the quality and self-view buttons
 * from camera state and audio-only mode. Server operation lists turn cameras and speakers on or
 * off by relative id through bit flags. When the terminal has feature bits 2 and 4, a handler loop
 * polls monitor power every second and switches camera -1 to match. Server message 123 may start a
 * video activity; message 124 closes audio and video and finishes.
 */
package com.pelverel.nvideo.ui.call;

import com.pelverel.nvideo.sip.VideoScreenLayouter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.bairuitech.anychat.AnyChatCoreSDK;
import com.pelverel.nvideo.AppRunningInfo;
import com.pelverel.nvideo.NVideoApp;
import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.UiKit;
import com.pelverel.nvideo.ui.widget.GridPopupMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class VideoActivity extends VideoActivityAbstract {

	private static final String TAG = "VideoActivity";
	
	/**
	 * Fallback width-to-height ratio for the self-view box when the computed ratio is not
	 * positive.
	 */
	private static final float DEFAULT_SCREEN_RATIO = (float) 1.4;
	
	
	private VideoScreenLayouter mVideoScreenLayouter;
	
	private Button qualityBtn;
	private Button showmeBtn;
	
	/**
	 * Volume of the audio-setting stream before the call; it stays -1 when no terminal existed at
	 * start, and then onDestroy does not restore it.
	 */
	private int mOldVolume = -1;
    /**
     * Last monitor power state seen; each poll compares against it, so checkMonitorAction runs
     * only on a change.
     */
    private boolean currentMonitorState = false;
	
    /**
     * Saves the current volume, then applies AppRunningInfo.mVideoVolume if an earlier call stored
     * one, before the base views are set up.
     */
    protected void initViews() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (NVideoApp.getTerminal() != null){
			int mode = NVideoApp.getInstance().getAudioSetting()[0];
			mOldVolume = am.getStreamVolume(mode);
			if(-1 != AppRunningInfo.mVideoVolume)
				am.setStreamVolume(mode, AppRunningInfo.mVideoVolume, 0);		
		}
    	super.initViews();
        
		// The buttons may still be null here, so each is checked before it is hidden.
		if(AnyChatCoreSDK.mCameraHelper.GetCameraNumber() == 0){
        	if(showmeBtn != null)
        		showmeBtn.setVisibility(View.INVISIBLE);
        	if(qualityBtn != null)
        		qualityBtn.setVisibility(View.INVISIBLE);
        }
        // start watching the monitor power only when the terminal supports both features
        int terminalFeature = NVideoApp.getTerminal() != null ? NVideoApp.getTerminal().getTerminalFeature() : 0;
        // Example: feature 6 (2|4) starts the power loop, while feature 2 alone or no terminal (0)
        // does not.
        if((terminalFeature & 2) == 2
        		&& (terminalFeature & 4) == 4){
        	checkMonitorAction(NVideoApp.getTerminal().isMonitorPowerOn());
        }      
    }
	
	
	/**
	 * Hides both buttons when no camera is open, and shows them only when this is a video call.
	 */
	protected void checkCamera()	{
		super.checkCamera();
		if(!AnyChatCoreSDK.mCameraHelper.hasCameraOpened()) {
        	if(showmeBtn != null)
        		showmeBtn.setVisibility(View.INVISIBLE);
        	if(qualityBtn != null)
        		qualityBtn.setVisibility(View.INVISIBLE);
        }else{
        	if(!isAudioTalk){
              	if(showmeBtn != null)
            		showmeBtn.setVisibility(View.VISIBLE);
            	if(qualityBtn != null)
            		qualityBtn.setVisibility(View.VISIBLE);
        	}
        }
	}
	
	@Override
	protected void InitialLayout() {
		super.InitialLayout();
		qualityBtn = (Button)this.findViewById(R.id.qualityBtn);
		qualityBtn.setOnClickListener(this);
		showmeBtn = (Button)this.findViewById(R.id.showmeBtn);
		showmeBtn.setOnClickListener(this);

		// Passing !isAudioTalk as isLocalShow makes a video call start with the self view shown.
		showButton(false, !isAudioTalk);
		// The remote view is closed at start only for an audio-only talk that has isAudioResponse
		// set.
		refreshRemoteView(isAudioResponse && isAudioTalk);
		refreshLocalView(isAudioTalk);
		initViewUnit();
	}
	
    @Override
    protected boolean processMessage(Message msg){
    	switch(msg.what){
    	// Message 18 rebuilds the screen layouter from mVideoDataMap.
    	case 18:
    		initViewUnit();
    		break;
        case MESSAGE_CHECK_TV_POWER_ON:
        	Log.d(TAG,"MESSAGE_CHECK_TV_POWER_ON()");
        	// A null handler means teardown has begun, so polling stops without calling the base
        	// handler.
        	if(mHandler == null)
        		return true;    		
        	boolean newState = NVideoApp.getTerminal().isMonitorPowerOn();
            // Either branch schedules the next poll 1000 ms later, because checkMonitorAction also
            // queues it.
            if(newState != currentMonitorState){
              	checkMonitorAction(newState);
            }else{
            	mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_TV_POWER_ON,1000);
            }        	
        	break;
    	}
    	// The base handler runs for every message, including the two handled above.
    	return super.processMessage(msg);
    }

    /**
     * Power on opens camera -1 (unless audio-only) and changes the audio direction; power off
     * closes camera -1. The next poll is then queued.
     */
    private void checkMonitorAction(boolean newState){
        currentMonitorState = newState;
        if(currentMonitorState){
        	if(!isAudioTalk)
            	mAnyChatSDK.UserCameraControl(-1, 1);             	
        	NVideoApp.getTerminal().changeAudioDirection();     	
        }else{
           	mAnyChatSDK.UserCameraControl(-1, 0); 
        }
        mHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_TV_POWER_ON,1000);
    }
    
	/**
	 * Makes a new layouter on each call and adds each screen-layout string from the call data;
	 * with no list it gets no elements.
	 */
	private void initViewUnit(){
		String splitor = (String) mVideoDataMap.get("data_splitor");
		mVideoScreenLayouter = new VideoScreenLayouter(this, mRoomLayout, mRemoteView, mLocalLayout, splitor);
		@SuppressWarnings("unchecked")
		List<String> screenLayout = (List<String>) mVideoDataMap.get("list_of_screen_layout");
		if(screenLayout != null){
			for (int i=0; i<screenLayout.size(); i++) {
				mVideoScreenLayouter.addLayoutElement(screenLayout.get(i));
			}
		}
	}

	@Override
	public void onHomeKeyPressed() {
		// Outside surveillance mode the home key hangs up and finishes; the base handler is called
		// in both cases.
		if (!ConfigOfApplication.isVideoSurveillance()) {
			transBufferInfoOfHangup();
			finish();
		}
		super.onHomeKeyPressed();
	}	
	
	
	@Override
	protected void onDestroy() {
		// Stores the current volume in AppRunningInfo.mVideoVolume so the next call's initViews
		// reapplies it, then puts back the volume saved at start.
		AppRunningInfo.setVideoSurveillance(false);
		if(mVideoScreenLayouter != null){
			mVideoScreenLayouter.release();
			mVideoScreenLayouter = null;
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int mode = NVideoApp.getInstance().getAudioSetting()[0];
		AppRunningInfo.mVideoVolume = am.getStreamVolume(mode);
		if(-1 != mOldVolume)
			am.setStreamVolume(mode, mOldVolume, 0);	
		UiKit.releaseViewMem(qualityBtn);
		qualityBtn = null;
		UiKit.releaseViewMem(showmeBtn);
		showmeBtn = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while mButtonState is nonzero, a video setting is open, or a popup is
		// showing. Each accepted click sets the state to 1 and queues MESSAGE_ENABLE_BUTTON after
		// 4000 ms.
		if((mButtonState == 0) && !mIsVideoSetting && ((progressDialog == null) || (progressDialog.isShowing() == false))){
			this.mButtonState = 1;
			this.mHandler.sendEmptyMessageDelayed(MESSAGE_ENABLE_BUTTON, 4000);			
			switch (v.getId()) {
			case R.id.hungupBtn:
				hangupForConfirm();
				break;
			case R.id.qualityBtn:
				popupVideoQualityDialog();
				break;
			case R.id.showmeBtn:
				// Toggles the self view; the resize is queued 500 ms later instead of done here.
				this.mHasShowSelfVideo = !mHasShowSelfVideo;
				if(mHandler != null)
					mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, 500);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Does nothing without video parameter sets. The chosen grid index goes as an Integer in a
	 * MESSAGE_REQUEST_OF_CHANGE_REMOTE_VIDEO_PARAM message.
	 */
	private void popupVideoQualityDialog() {
        if((mVideoParamSetList == null || mVideoParamSetList.isEmpty()))
        	return;
		dismissDialogs();
		progressDialog = new GridPopupMenu(this, getResources().getString(R.string.video_quality_setting)
			, mVideoQualityIndex
			, new int[]{ R.drawable.video_quality_item_1, R.drawable.video_quality_item_2, R.drawable.video_quality_item_3 }
			, null, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View view2, int index, long l) {
				// A dismissed popup has a null progressDialog, so a late item click sends nothing.
				if (progressDialog != null)
				{			
					dismissDialogs();
                    Message msg = mHandler.obtainMessage(MESSAGE_REQUEST_OF_CHANGE_REMOTE_VIDEO_PARAM, Integer.valueOf(index));
                    mHandler.sendMessage(msg);			
				}
			}
		});
		progressDialog.show();
	}
	

	@Override
	protected void adjustVideoSizeLocal() {
		// Drops pending resize messages so several quick toggles lead to one resize.
		mHandler.removeMessages(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL);
		if (isAudioTalk || !AnyChatCoreSDK.mCameraHelper.hasPreviewDataReceived)
			return;
		
		int[] size = AnyChatCoreSDK.mCameraHelper.getVideoSize();
		final int width = size[0];
		final int height = size[1];
		// The camera has no size yet, so the resize is tried again in 4000 ms.
		if (width == 0 || height == 0){
			if(mHandler != null)
				mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, 4000);
			return;
		}

		
		if(mVideoScreenLayouter != null){
			ViewGroup.LayoutParams params = mLocalLayout.getLayoutParams();
			if(mHasShowSelfVideo){
				if(mAnyChatSDK.GetUserVideoWidth(-1) == 0){
					if(mHandler != null)
						mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, 4000);
					return;
				}
				// Example: a 640x480 video gives 1.333; with smallHeight 180 the box becomes 240
				// wide.
				double mLocalVideoSizeRatio = 1.0 * mAnyChatSDK.GetUserVideoWidth(-1) / mAnyChatSDK.GetUserVideoHeight(-1);
				if (mLocalVideoSizeRatio <= 0.0) {
					mLocalVideoSizeRatio = DEFAULT_SCREEN_RATIO;
				}
				params.height = mVideoScreenLayouter.smallHeight;	
				params.width = (int) (params.height * mLocalVideoSizeRatio);
				showmeBtn.setBackgroundResource(R.drawable.video_me_hide_button);
				mLocalLayout.setBackgroundResource(R.drawable.video_border);
			}else{
				// Hiding the self view shrinks its box to 1x1 instead of removing it from the
				// layout.
				params.width = 1;
				params.height = 1;
				showmeBtn.setBackgroundResource(R.drawable.video_me_show_button);
				mLocalLayout.setBackgroundDrawable(null);		
			}
			mLocalLayout.setLayoutParams(params);
            // Keeps the local surface drawn above the remote one.
            mLocalView.setZOrderOnTop(true);
		}
	}
	
	
	@Override
	protected void adjustVideoSizeRemote() {
		
	}

	
	/**
	 * Shows the audio background and turns off the current remote camera; in audio-only mode it
	 * also hides the buttons, turns off camera -1 and unbinds the video view.
	 */
	private void closeVideoOfRemote() {
		if (this.mRemoteView != null) {
			mRemoteView.setBackgroundResource(R.drawable.audio_talk_background_p9);
		}
		mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 0);
		
		if (isAudioTalk) {
			this.qualityBtn.setVisibility(View.INVISIBLE);
			this.showmeBtn.setVisibility(View.INVISIBLE);
			mAnyChatSDK.UserCameraControl(mRelativeIDOfCamera, 0);
			mAnyChatSDK.UserCameraControl(-1, 0);
			mAnyChatSDK.mVideoHelper.bindVideo(null);
		}
	}

	/**
	 * Acts only when isClose is true: unbinds remote video and shows the audio background.
	 */
	private void refreshRemoteView(boolean isClose) {// 关闭远程视频
		if (isClose) {
			// 停止接收远程视频传输
			mAnyChatSDK.mVideoHelper.bindVideo(null);
			mRemoteView.setBackgroundResource(R.drawable.audio_talk_background_p9);
		}
	}
	
	
	/**
	 * isAudioTalk and mHasShowSelfVideo both come from isLocalShow alone; focus always goes to the
	 * hang-up button.
	 */
	private void showButton(boolean isRemoteShow, boolean isLocalShow) {
		isAudioTalk = !isLocalShow;
		mHasShowSelfVideo = isLocalShow;
		if (isAudioTalk) {
			this.qualityBtn.setVisibility(View.INVISIBLE);
			this.showmeBtn.setVisibility(View.INVISIBLE);
		} else {
			this.qualityBtn.setVisibility(View.VISIBLE);
			this.showmeBtn.setVisibility(View.VISIBLE);
		}

		this.hungupBtn.requestFocus();
	}
	
	
	/**
	 * Each entry's operation_code string is a bitmask: 2 closes video, 4 opens video, 8 mutes, 16
	 * unmutes. Example: "20" (4|16) opens the camera of remote_id_for_video and lets
	 * remote_id_for_audio speak.
	 */
	@Override
	protected void doVideoAndAudioOperation(Map<String, Object> data) {
		Log.d(TAG, "doVideoAndAudioOperation, mData is:" + data);
		if (null == data) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<HashMap<String, Object>> mList = (List<HashMap<String, Object>>) data
				.get("list_of_operation");
		if (mList == null || mList.isEmpty())
			return;

		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> mOperation = mList.get(i);
			if (mOperation.isEmpty())
				continue;

			int operation_code = Integer.parseInt((String) mOperation
					.get("operation_code"));

			String video = (String) mOperation
					.get("remote_id_for_video");
			Boolean isSelfVideo = null;
			int qidOfCamera = 0;
			// Without a video id, isSelfVideo stays null, no open flag changes, and camera control
			// is sent for id 0.
			if (video != null) {
				qidOfCamera = Integer.parseInt(video);
				isSelfVideo = qidOfCamera == Integer
						.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID);
				// Moving to another remote camera id marks the remote video as not yet opened.
				if (!isSelfVideo && mRelativeIDOfCamera != qidOfCamera) {
					mRelativeIDOfCamera = qidOfCamera;
					isRemoteVideoOpened = false;
				}
			}

			String audio = (String) mOperation
					.get("remote_id_for_audio");
			int qidOfSpeak = 0;
			if (audio != null) {
				qidOfSpeak = Integer.parseInt(audio);
				// The speak id is taken unless it is the own account id.
				if (qidOfSpeak != Integer
						.parseInt(AppRunningInfo.ACCOUNT_RELATIVE_ID)) {
					mRelativeIDOfSpeak = qidOfSpeak;
				}
			}

			if ((operation_code & 2) == 2) {// 关闭视频
				if (isSelfVideo != null) {
					if (isSelfVideo) {
						isLocalCameraOpen = false;
					} else {
						isRemoteCameraOpen = false;
					}
				}
				mAnyChatSDK.UserCameraControl(qidOfCamera, 0);
			}
			if ((operation_code & 4) == 4) {// 打开视频
				if (isSelfVideo != null) {
					if (isSelfVideo) {
						isLocalCameraOpen = true;
					} else {
						isRemoteCameraOpen = true;
						bindRemoteView(qidOfCamera);
					}
				}

				mAnyChatSDK.UserCameraControl(qidOfCamera, 1);
			}
			if ((operation_code & 8) == 8) {// 关闭语音
				mAnyChatSDK.UserSpeakControl(qidOfSpeak, 0);
			}
			if ((operation_code & 16) == 16) {// 打开语音
				mAnyChatSDK.UserSpeakControl(qidOfSpeak, 1);
			}
		}
		
		// After all entries, buttons and views follow the final open flags; an open local camera
		// gets a resize 500 ms later.
		showButton(isRemoteCameraOpen, isLocalCameraOpen);
		refreshRemoteView(!isRemoteCameraOpen);
		refreshLocalView(!isLocalCameraOpen);
		
		if(isLocalCameraOpen && mHandler != null)
			mHandler.sendEmptyMessageDelayed(MESSAGE_ADJUST_VIDEO_SIZE_LOCAL, 500);
	}

	
	@Override
	public void onServerMessage(int type, ServerMessage result) {
		// Any server message cancels a pending MESSAGE_IF_CHECK_RALETIVE before the base class
		// handles it.
		mHandler.removeMessages(MESSAGE_IF_CHECK_RALETIVE);
		super.onServerMessage(type, result);
		Map<String, Object> map = result.getData();
		switch (type) {
		case 123: {
			UiKit.releaseFloatViewAtBottom();
			mCallMessage.getData().put("remote_id_for_video", map.get("remote_id_for_video"));
			mCallMessage.getData().put("remote_id_for_audio", map.get("remote_id_for_audio"));
			// Starts a video activity once, when no video activity exists or the current one is a
			// VideoSurveillance; isAudioOpen blocks a second start.
			if(!(instanceOfVideoActivity != null && !(instanceOfVideoActivity instanceof VideoSurveillance)) && !isAudioOpen){
            	isAudioOpen = true;
            	startVideoActivity();
            	return;
            }
		}
			break;
		// Mutes both the remote speaker and user -1, closes remote video, then finishes.
		case 124:
			isAudioOpen = false;
			mAnyChatSDK.UserSpeakControl(mRelativeIDOfSpeak, 0);
			mAnyChatSDK.UserSpeakControl(-1, 0);
			closeVideoOfRemote();
			finish();
			break;
		default:
			break;
		}
	}

	
}
