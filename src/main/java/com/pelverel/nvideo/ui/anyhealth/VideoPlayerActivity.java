/*
 * Plays a single video URL full screen. initViews makes the window full screen without a title
 * bar, shows a non-cancelable dialog with a progress bar sized to the whole display, and gives the
 * VideoView the URI from the "url" extra. The activity is its own prepared, error and completion
 * listener. Preparing dismisses the dialog and starts playback, an error dismisses it, and
 * completion finishes the activity. onPause stores the position and onResume seeks back to it;
 * server messages are ignored.
 */
package com.pelverel.nvideo.ui.anyhealth;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.ui.widget.AbstractStandardActivity;

public final class VideoPlayerActivity extends AbstractStandardActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "VideoPlayerActivity";
    private VideoView videoView;
    private int mCurrentPosition;
    private boolean isPaused = false;
    private ProgressBar mProgressBar;
    private Dialog mDialog;
    @Override
    protected void initViews() {
      // requestWindowFeature has to run before setContentView, which fixes the order of these
      // first steps.
      requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉Activity上面的标题栏   
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
              WindowManager.LayoutParams.FLAG_FULLSCREEN);   
      setContentView(R.layout.video_player_activity);   
      mDialog = new Dialog(this,R.style.video_player_adv);    

      FrameLayout popView = (FrameLayout) LayoutInflater.from(this).inflate( 
              R.layout.video_player_adv, null ); 
      popView.getLayoutParams();    
      mDialog.setContentView(popView);   
      // Not cancelable, so the back key cannot close the loading overlay before the video is
      // prepared or fails.
      mDialog.setCancelable(false);   
      mDialog.show();   
      mProgressBar = (ProgressBar) popView.findViewById(R.id.progress);
      mProgressBar.setVisibility(View.VISIBLE);
      
      WindowManager m = getWindowManager(); 
      Display d = m.getDefaultDisplay();  //为获取屏幕宽、高   
      // The dialog is stretched to the display size so it covers the video view until onPrepared.
      android.view.WindowManager.LayoutParams param = mDialog.getWindow().getAttributes();  //获取对话框当前的参数值   
      param.height = d.getHeight();    //高度设置为屏幕   
      param.width = d.getWidth();    //宽度设置为屏幕  
      mDialog.getWindow().setAttributes(param);
      
      videoView = (VideoView) findViewById(R.id.videoView);  
      videoView.setMediaController(new MediaController(this));
      videoView.setOnPreparedListener(this);
      videoView.setOnErrorListener(this);
      videoView.setOnCompletionListener(this);
      // Brought to the front so the video draws above the other views of the layout.
      videoView.bringToFront();
      Uri uri = Uri.parse(getIntent().getStringExtra("url"));
      videoView.setVideoURI(uri);
      videoView.requestFocus();
    }

    @Override
    public void onServerMessage(int msg, ServerMessage messageBean) {

    }

    @Override
    public int[][] getMethodCodes() {
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Nulling the field makes the dismiss happen once, whichever of prepared, error or destroy
        // comes first.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The progress bar belongs to the dialog's view, so hiding it after the dismiss has no
        // visible effect.
        mProgressBar.setVisibility(View.GONE);
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        // Returning false leaves the error unhandled, so the default error handling follows and
        // the completion listener then finishes the activity.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        isPaused = true;
        videoView.pause();
        // Position is read after pausing; for example at 42 000 ms, onResume seeks back to 42 000.
        mCurrentPosition = videoView.getCurrentPosition();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() time=" + mCurrentPosition);
        // The flag tells a return from onPause apart from the first resume, when there is no
        // position to restore.
        if (isPaused) {
            isPaused = false;
            videoView.seekTo(mCurrentPosition);
        }
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Playback is released before the dialog is dismissed, and the dialog only if it is still
        // showing.
        videoView.stopPlayback();
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }
    
    public void playVideo() {
        Log.d(TAG, "playVideo()");
        // Resumes the view only when it was paused; otherwise the call only writes the log line.
        if (isPaused) {
            isPaused = false;
            videoView.resume();
        }
    }

}
