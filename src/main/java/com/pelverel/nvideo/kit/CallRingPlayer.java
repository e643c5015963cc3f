/*
 * Plays a ring sound through one shared MediaPlayer, from a cached or remote file or from a raw
 * resource, and can also vibrate and take transient audio focus from other music. Each play call
 * first releases the previous player, then builds a new one and hands it to a PlayThread. That
 * thread prepares the player if needed, starts it and blocks on a latch until playback completes.
 * For non-looping playback it then posts a delayed message to mHandler, which pauses the player
 * and calls the registered OnCompletionListener. releaseMediaPlayer counts that latch down and
 * clears it, so a waiting thread ends without posting completion.
 */
package com.pelverel.nvideo.kit;

import org.fenvavia.ngn.utils.Log;
import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.pelverel.nvideo.NVideoApp;

import java.util.concurrent.CountDownLatch;

public final class CallRingPlayer {
    /**
     * The what value of the delayed message that PlayThread posts and that mHandler handles.
     */
    private static final int MEDIA_PLAYBACK_COMPLETE = 1;
    private static final String TAG = "LocalMusicPlayer";

    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;

    private OnCompletionListener mCompletionListener;
    /**
     * Latch of the PlayThread now waiting on playback; it is written on that thread and read and
     * cleared from the caller's thread by releaseMediaPlayer.
     */
    private volatile CountDownLatch mPlayLatch;

    /**
     * Created on the first getInstance call; releaseInstance drops it, so the next call builds a
     * fresh instance with newly fetched system services.
     */
    private static CallRingPlayer mInstance;

    public interface OnCompletionListener {
        public void onCompletion(MediaPlayer mp);
    }

    /**
     * play only calls this for a non-null listener, but releaseMediaPlayer has already cleared the
     * old one, so passing null leaves no listener.
     */
    private void setOnCompletionListener(OnCompletionListener l) {
        mCompletionListener = l;
    }

    public static CallRingPlayer getInstance() {
        if (null == mInstance) {
            mInstance = new CallRingPlayer();
        }
        return mInstance;
    }

    public static void releaseInstance() {
        if (null != mInstance) {
            mInstance.release();
            mInstance = null;
        }
    }

    private CallRingPlayer() {
        Context ctx = NVideoApp.getContext();
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Clears the service references too; startVibrator and pauseOtherMusic fetch them again when
     * they find null.
     */
    private void release() {
        releaseMediaPlayer();
        mMediaPlayer = null;
        mAudioManager = null;
        mVibrator = null;
    }

    /**
     * A player given a data source is not prepared yet, so PlayThread is told to prepare it; only
     * non-looping playback reports completion. Exceptions are printed and swallowed here, so play
     * still returns true.
     */
    private void playFile(String fileName, boolean loop) {
        try {
            ToolKit.chmod(fileName);
            mMediaPlayer.setDataSource(fileName);
            mMediaPlayer.setLooping(loop);
            new PlayThread(true, !loop).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean play(String musicPath, OnCompletionListener l, boolean loop) {
        try {
            releaseMediaPlayer();
            mMediaPlayer = new MediaPlayer();
            if (null != l) {
                setOnCompletionListener(l);
            }

            // Keeps the text after the last slash, e.g. "a/b/ring.mp3" gives "ring.mp3"; with no
            // slash lastIndexOf is -1 and the whole string is kept.
            String fileName = musicPath.substring(musicPath.lastIndexOf("/") + 1);

            // A file already in the music store is played locally; otherwise the path is played
            // directly and also handed to HttpDownloader.downloadMusic under the same file name.
            if (FileManager.isMusicFileExist(fileName)) {
                playFile(FileManager.getFileOfMusic(fileName).getPath(), loop);
            } else {
                Log.d(TAG, "play() address=" + musicPath);
                playFile(Uri.parse(musicPath).toString(), loop);
                HttpDownloader.downloadMusic(musicPath, fileName, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * MediaPlayer.create returns an already prepared player, so PlayThread skips prepare; if
     * create returns null, setLooping throws and the result is false.
     */
    public boolean play(int resId, OnCompletionListener l, boolean loop) {
        boolean result = true;
        try {
            releaseMediaPlayer();
            mMediaPlayer = MediaPlayer.create(NVideoApp.getContext(), resId);
            if (null != l) {
                setOnCompletionListener(l);
            }
            mMediaPlayer.setLooping(loop);
            new PlayThread(false, !loop).start();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public void pause() {
        if (null != mMediaPlayer) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Set only when pauseOtherMusic saw music playing and requested focus, so resumeOtherMusic
     * abandons focus just in that case.
     */
    private boolean isMusicActive = false;

    public void pauseOtherMusic() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) NVideoApp.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        isMusicActive = mAudioManager.isMusicActive();
        if (isMusicActive) {
            // Requests transient focus with no listener, which asks other players on the music
            // stream to pause until focus is abandoned.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public void resumeOtherMusic() {
        Log.d(TAG, "resumeOtherMusic() isMusicActive=" + isMusicActive);
        if (isMusicActive) {
            isMusicActive = false;
            mAudioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Order matters: counting the latch down and nulling mPlayLatch wakes a waiting PlayThread and
     * makes its latch check fail, so no completion is posted; pending completion messages are
     * removed before stop, reset and release. The field is nulled even when any of these throws.
     */
    public void releaseMediaPlayer() {
        if (null != mMediaPlayer) {
            try {
                if (null != mPlayLatch) {
                    mPlayLatch.countDown();
                    mPlayLatch = null;
                }
                mMediaPlayer.setOnCompletionListener(null);
                if (null != mCompletionListener) {
                    mHandler.removeMessages(MEDIA_PLAYBACK_COMPLETE);
                    mCompletionListener = null;
                }
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayer = null;
        }
    }

    public void startVibrator() {
        if (null == mVibrator) {
            mVibrator = (Vibrator) NVideoApp.getContext()
                    .getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Vibrator pattern: 100 ms off, 10 ms on, 100 ms off, 1000 ms on; repeat index 0 loops the
        // whole pattern until pauseVibrator cancels it.
        mVibrator.vibrate(new long[] {
                100, 10, 100, 1000
        }, 0);
    }

    public void pauseVibrator() {
        if (null != mVibrator) {
            mVibrator.cancel();
        }
    }

    /**
     * Runs playback off the calling thread; mPrepare says whether prepare is still needed,
     * mSelfCompelete whether completion is reported.
     */
    final class PlayThread extends Thread {
        private boolean mPrepare;
        private boolean mSelfCompelete;
        private CountDownLatch countDown;

        public PlayThread(boolean prepare, boolean selfCompelete) {
            mPrepare = prepare;
            mSelfCompelete = selfCompelete;
        }

        @Override
        public void run() {
            // The player may already be released by the time the thread runs.
            if (null == mMediaPlayer) {
                return;
            }
            if (mPrepare) {
                try {
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // A fresh latch is published as mPlayLatch so releaseMediaPlayer can wake this thread;
            // a looping player never completes, so only that release ends the wait.
            countDown = new CountDownLatch(1);
            mPlayLatch = countDown;
            MediaPlayer.OnCompletionListener l = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    countDown.countDown();
                }
            };
            try {
                mMediaPlayer.setOnCompletionListener(l);
                mMediaPlayer.start();
                countDown.await();
            } catch (Exception e) {
                e.printStackTrace();
                countDown = null;
                return;
            }
            // Posts only for non-looping playback and only if no release or newer thread replaced
            // the latch; the message is handled one second later.
            if (mSelfCompelete && countDown == mPlayLatch) {
                mHandler.sendEmptyMessageDelayed(MEDIA_PLAYBACK_COMPLETE, 1000);
            }
            countDown = null;
        }
    };

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the singleton, and the listener is called there.
     */
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MEDIA_PLAYBACK_COMPLETE:
                    if (null != mMediaPlayer && null != mCompletionListener) {
                        // The player is paused before the listener runs.
                        mMediaPlayer.pause();
                        mCompletionListener.onCompletion(mMediaPlayer);
                    }
                    break;
            }
        }
    };
}
