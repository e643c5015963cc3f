/*
 * Plays an animated GIF from a file in an ImageView. loadFromFile opens the file, and
 * startAnimation decodes it into frames for a FrameAnimator that cycles them on the view's message
 * queue. stopAnimation halts playback, recycles the frame bitmaps and closes the stream, and
 * starting a new animation always stops the previous one first.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class GifView extends ImageView {

	public GifView(Context context) {
		super(context);
	}
	
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private FrameAnimator animator;

	private InputStream input;

	private void startAnimation(InputStream is) {
		stopAnimation();
		setScaleType(ScaleType.FIT_XY);
		this.input = is;
		GifDecoder decoder = new GifDecoder();
		// Playback starts only when decode returns 0. Otherwise no animator is created, and the
		// stream stays open until the next stop.
		if (decoder.decode(is) == 0) {
			GifDecoder.Frame[] frames = decoder.getFrames();
			animator = new FrameAnimator(this, frames);
			animator.start();
			invalidate();
		}
	}

	public void stopAnimation() {
		if (animator != null) {
			animator.stop();
			animator = null;
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}
	}

	public void loadFromFile(String path) {
		try {
			File file = new File(path);
			long length = file.length();
			if(length > 0){
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				// Marking the whole file length keeps every byte available for a reset back to the
				// start.
				in.mark((int) length);
				startAnimation(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class FrameAnimator implements Runnable {

		ImageView imageView;

		GifDecoder.Frame[] frames;

		int frameIndex = 0;

		public FrameAnimator(ImageView target, GifDecoder.Frame[] frames) {
			this.imageView = target;
			this.frames = frames;
		}

		public void start() {
			imageView.post(this);
		}

		public void stop() {
			if (imageView != null) {
				imageView.removeCallbacks(this);
				// The drawable is cleared before the bitmaps are recycled, so the view never shows
				// a recycled bitmap.
				imageView.setImageDrawable(null);
			}
			imageView = null;
			if (frames != null) {
				for (GifDecoder.Frame f : frames) {
					if (f != null && f.bitmap != null && !f.bitmap.isRecycled()) {
						f.bitmap.recycle();
						f.bitmap = null;
					}
				}
				frames = null;
			}
		}

		@Override
		public void run() {
			if (frames != null) {
				if (!frames[frameIndex].bitmap.isRecycled())
					imageView.setImageBitmap(frames[frameIndex].bitmap);
			}
			// Each frame schedules the next after its own delay. With 3 frames, index 2 posts
			// frame 2's delay and then wraps to 0.
			imageView.postDelayed(this, frames[frameIndex++].delay);
			frameIndex %= frames.length;
		}

	}

}
