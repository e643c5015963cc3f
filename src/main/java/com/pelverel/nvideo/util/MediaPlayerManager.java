/*
 * Plays one sound at a time through a process-wide singleton and can pause other apps' music with
 * transient audio focus. playResource and playUri first stop any current playback, then create a
 * prepared MediaPlayer and start a PlaybackThread. That thread starts the player and blocks on a
 * CountDownLatch until completion. For non-looping playback it then posts message 1 with a
 * one-second delay, and the handler pauses the player and calls the listener. stop interrupts that
 * thread, drops any pending message and releases the player; release also clears the singleton so
 * the next getInstance builds a new one.
 */
package com.pelverel.nvideo.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.pelverel.nvideo.NVideoContext;

import java.util.concurrent.CountDownLatch;

/**
 * 媒体文件播放类
 * 
 * 该工具类是单例的, 提供播放指定 {@link Uri}
 * 或指定资源 ID (R.raw.xxx) 方法;
 * 
 * 可以是循环或只播放一次;
 * 
 * 提供播放完, 通知回调;
 */
public final class MediaPlayerManager {	
	/** {@link MediaPlayerManager} 类的引用 */
	private static MediaPlayerManager instance;
	
	/** 媒体播放器 */
	private MediaPlayer mediaPlayer;

	/** 音频控制类 */
	private AudioManager audioManager;
	
	/** 震动控制类 */
	private Vibrator vibrator;
	
	/** 播放完成, 通知回调监听器 */
	private PlayStopListener listener;
	
	/** 当前等待播放完成的线程 */
	private Thread playbackThread;
	
	/**
	 * 播放完成回调接口
	 */
	public static interface PlayStopListener { void onPlaybackPaused(MediaPlayer mp); }
	
	/** 消息处理器, 异步回调 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			switch(msg.what){
			case 1:
				// Message 1 is acted on only while both a player and a listener exist, so it is
				// dropped once stop has cleared either.
				if(null != mediaPlayer && null != listener) {
					mediaPlayer.pause();
					listener.onPlaybackPaused(mediaPlayer);	
				}
				break;
			}
		};
	};
	
	/** 判断当前系统是不是在播放音乐 */
	private boolean musicWasActive = false;
	
	/**
	 * 私有化
	 */
	private MediaPlayerManager() {
		Context ctx = NVideoContext.getContext();
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * 获取单例
	 */
	public static MediaPlayerManager getInstance() {
		// Created lazily on first use; after release the next call builds a fresh instance with
		// new system services.
		if(null == instance) {
			instance = new MediaPlayerManager();
		}
		return instance;
	}
	
	/**
	 * 设置完成回调实例
	 * @param listener {@link PlayStopListener} 回调接口
	 */
	private void setListener(PlayStopListener listener) {
		this.listener = listener;
	}

	/**
	 * 释放单例资源
	 */
	public static void release() {
		if (instance != null) {
			instance.clearReferences();
			instance = null;
		}
	}
	
	/**
	 * 清除相关引用
	 */
	private void clearReferences() {
		// stop releases the player and clears the listener before the service references are
		// dropped.
		stop();
		mediaPlayer = null;
		audioManager = null;
		vibrator = null;
	}
	
	/**
	 * 播放指定资源ID 
	 * @param resourceId 资源ID (R.raw.xxx)
	 * @param listener {@link PlayStopListener} 完成回调
	 * @param loop 是否循环
	 * @return true 成功创建, false 失败
	 */
	public boolean playResource(int resourceId, PlayStopListener listener,boolean loop) {
		try {
			stop();	//先停止播放
			// MediaPlayer.create returns an already prepared player, which is why PlaybackThread
			// is built with prepareFirst false; a null return makes setLooping throw, and false is
			// returned.
			mediaPlayer = MediaPlayer.create(NVideoContext.getContext(),resourceId);
			// stop has already cleared the previous listener when a player existed, so passing
			// null here leaves no completion callback.
			if(null != listener) {
				this.setListener(listener);
			}
			mediaPlayer.setLooping(loop);
			// With loop true the player never completes, so the thread waits until stop interrupts
			// it and no callback is sent.
			new PlaybackThread(false, !loop).start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * 播放 {@link Uri} 媒体文件
	 * @param uri {@link Uri}
	 * @param listener {@link PlayStopListener} 完成回调
	 * @param loop 是否循环
	 * @return true 成功创建, false 失败
	 */
	public boolean playUri(Uri uri, PlayStopListener listener,boolean loop) {
		try {
			stop();	//先停止播放
			mediaPlayer = MediaPlayer.create(
					NVideoContext.getContext(),
					uri);
			if(null != listener) {
				this.setListener(listener);
			}
			mediaPlayer.setLooping(loop);
			new PlaybackThread(false, !loop).start();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 暂停播放
	 */
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}
	
	
	/**
	 * 暂停其他应用播放的音频
	 */
	public void pauseOtherMusic(){
		if(null == audioManager) {
			audioManager = (AudioManager) NVideoContext.getContext().getSystemService(Context.AUDIO_SERVICE);
		}
		// Remembers whether music was playing, so resumeOtherMusic abandons focus only if it was
		// requested here.
		musicWasActive = audioManager.isMusicActive();
		if (musicWasActive) {
			// Transient focus with a null listener asks other apps to pause; the focus result is
			// not checked.
			audioManager.requestAudioFocus(null,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
	}
	
	/**
	 * 重启其他应用播放音频 
	 */
	public void resumeOtherMusic(){
		AppLog.debug("LocalMusicPlayer","resumeOtherMusic() isMusicActive=" + musicWasActive);
		if (musicWasActive) {
			// The flag is reset first so a second resume call does not abandon focus again.
			musicWasActive = false;
			audioManager.abandonAudioFocus(null);
		}
	}
	
	/**
	 * 停止播放, 并释放资源
	 */
	public void stop() {
		if (playbackThread != null) {
			// Interrupting makes the thread's await throw, so it exits without posting the delayed
			// pause message.
			playbackThread.interrupt();
			playbackThread = null;
		}
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setOnCompletionListener(null);
				if(listener != null){
					// Removes a pending delayed pause so it cannot act on the player released
					// below.
					handler.removeMessages(1);
					listener = null;
				}
				
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				
				// reset and release run even when the player was not playing; any exception is
				// printed and the field is still cleared.
				mediaPlayer.reset();
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mediaPlayer = null;
		}
	}

	final class PlaybackThread extends Thread {
		
		// 是否需要 prepare
		private boolean prepareFirst;
		
		// 是否完成回调延迟
		private boolean notifyDelayed;
		
		// 线程同步 CountDownLatch
		private CountDownLatch completionLatch;

		/**
		 * 构造
		 * @param prepareFirst 是否需要 prepare
		 * @param notifyDelayed 是否延迟调用
		 */
		public PlaybackThread(boolean prepareFirst, boolean notifyDelayed) {
			this.prepareFirst = prepareFirst;
			this.notifyDelayed = notifyDelayed;
			// Registering here, before start, lets stop interrupt the thread even if it has not
			// begun running.
			playbackThread = this;
		}

		@Override
		public void run() {
			if (mediaPlayer == null) {
				return;
			}
			// Every caller shown passes false, because MediaPlayer.create already prepares the
			// player.
			if (prepareFirst) {
				try {
					mediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
			// One count: the completion listener's countDown releases the await below.
			completionLatch = new CountDownLatch(1);
			MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if(completionLatch != null){
						completionLatch.countDown();
					}
				}
			};
			try {
				mediaPlayer.setOnCompletionListener(completionListener);
				mediaPlayer.start();
				// Blocks this worker thread, not the handler's, until playback completes or stop
				// interrupts it.
				completionLatch.await();
			} catch (Exception e) {
				e.printStackTrace();
				completionLatch = null;
				return;
			}
			if (notifyDelayed) {
				// Sends after a 1000 ms delay; the handler then pauses the player and calls the
				// listener.
				handler.sendEmptyMessageDelayed(1, 1000);
			

			}
			completionLatch = null;
		}
	}
}
