/*
 * Creates a MediaCodec H.264 decoder through BaseVideoCodec and uses the base format unchanged.
 */
package com.pelverel.mediacodec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

@SuppressLint("NewApi")
final public class SurfaceAvcDecoder extends BaseVideoCodec {
	private final static String TAG = SurfaceAvcDecoder.class.getCanonicalName();
	public SurfaceAvcDecoder(Surface surface, int width, int height) {
		// Scale-to-fit-with-cropping is set only when setup succeeds and a surface was given.
		if (super.setup(surface, width, height) && this.surface != null) {
			relativeBox.setVideoScalingMode(
				android.media.MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		}
	}
	@Override
	protected MediaCodec createCodec() {
		MediaCodec codec = null;
		// On failure the exception is only printed and null is returned.
		try {
			codec = MediaCodec.createDecoderByType("video/avc");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return codec;
	}
	@Override
	protected MediaFormat createFormat() {
		return super.createFormat();
	}
	@Override
	public boolean isHardwareAccelerated() {
		return false;
	}

}
