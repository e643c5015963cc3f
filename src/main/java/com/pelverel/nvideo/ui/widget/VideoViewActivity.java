/*
 * Plays the video at the video_url extra in a VideoView with a MediaController attached. Playback
 * starts 500 ms after setup through a posted Runnable, and the activity finishes when the video
 * completes, returning to the previous screen.
 */
package com.pelverel.nvideo.ui.widget;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelverel.nvideo.tv.R;

public class VideoViewActivity extends AbstractStandardActivity {

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.os_videoview_activity);

        String url = getIntent().getStringExtra("video_url");
        Uri uri = Uri.parse(url);

        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(uri);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }

        });

        videoView.postDelayed(new Runnable() {

            @Override
            public void run() {
                videoView.start();
            }
        }, 500l);
    }

}
