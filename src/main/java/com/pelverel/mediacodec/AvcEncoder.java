/*
 * Wraps a MediaCodec H.264 ("video/avc") encoder. createFormat picks a color format for that type
 * and stores it in a static field, and process converts each input frame to that layout before
 * passing it to the base class. Codec config output is cached and copied in front of later
 * key-frame output, so each such frame carries its own config.
 */
package com.pelverel.mediacodec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

@SuppressLint("NewApi")
final public class AvcEncoder extends BaseVideoCodec {
	private final static String TAG = AvcEncoder.class.getCanonicalName();
	/**
	 * Static, so the format chosen by the latest createFormat call applies to every instance, and
	 * process reads it to pick a conversion.
	 */
	private static int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	private static int FLAG_CONFIG = 2;
	private static int FLAG_FRAME = 1;
	private byte[] cachedConfig;
	private int width;
	private int height;

	public AvcEncoder(int frameWidth, int frameHeight, int width, int height) {
		this.width = width;
		this.height = height;
		super.setup(null, frameWidth, frameHeight);
	}
	@Override
	public int process(FrameBuffer in, FrameBuffer out) {
		int inSize = in.size;
		if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == colorFormat) {
			toSemiPlanar(frameWidth, switchActive, in.data);
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == colorFormat) {
			DebugLog.debug(TAG,
				"MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar=" + inSize);
			byte[] yuv = new byte[inSize];
			// The planar copy goes into a new array of inSize bytes, which replaces the caller's
			// in.data.
			toPlanar(yuv, in.data, frameWidth, switchActive);
			in.data = yuv;
		}

		int outSize = super.process(in, out);
		if (outSize >0 ) {
			// Keep the codec config and prepend it to every key frame
			if (FLAG_CONFIG == bufferInfo.flags) {
				cachedConfig = new byte[outSize];
				System.arraycopy(out.data, 0, cachedConfig, 0, outSize);
			} else if (FLAG_FRAME == bufferInfo.flags && null != cachedConfig) {
				byte[] data = new byte[outSize];
				System.arraycopy(out.data, 0, data, 0, outSize);
				int dataSize = cachedConfig.length;
				System.arraycopy(cachedConfig, 0, out.data, 0, dataSize);
				System.arraycopy(data, 0, out.data, dataSize, outSize);
				outSize += dataSize;
			}
		}
		return outSize;
	}
	@Override
	protected MediaCodec createCodec() {
		MediaCodec codec = null;
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return codec;
	}
	@Override
	protected MediaFormat createFormat() {
		MediaFormat mf = super.createFormat();
        colorFormat = selectColorFormat("video/avc");
		mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		return mf;
	}
	@Override
	public boolean isHardwareAccelerated() {
		return true;
	}

}
