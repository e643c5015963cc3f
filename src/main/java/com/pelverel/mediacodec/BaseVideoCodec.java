/*
 * Runs video through android.media.MediaCodec in synchronous calls. The lifecycle is setup, then
 * start, then any number of process calls, then release, after which setup may run again. setup
 * gets the codec from the subclass and configures it from createFormat. A failed setup leaves no
 * codec behind. Two helpers reorder camera NV21 bytes for encoders that want semi-planar or planar
 * input, and selectColorFormat tells which of the two kinds the encoders offer.
 */
package com.pelverel.mediacodec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * A video codec run through android.media.MediaCodec, one frame at a time: process queues the
 * input frame and takes one output buffer, copying it into the output frame (or rendering it to
 * the surface of a decoder that has one). Subclasses make the codec and may change its format.
 */
@SuppressLint("NewApi")
public abstract class BaseVideoCodec implements VideoCodec {
	private final static String TAG = BaseVideoCodec.class.getCanonicalName();
	/**
	 * Each dequeue in process waits at most 10 ms, so one call can block for about 20 ms.
	 */
	private static final long TIMEOUT_US = 10000;

	/** The codec; null until setup made it. */
	protected MediaCodec relativeBox;
	protected Surface surface;
	protected int frameWidth;
	protected int frameHeight;
	/** Camera frames are NV21: the chroma bytes come V first and are switched on the way in. */
	protected boolean switchActive = true;
	protected final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private long presentationTimeUs;
	private boolean started;

	protected abstract MediaCodec createCodec();

	/** Makes and configures the codec; false when no codec could be made or configured. */
	protected boolean setup(Surface surface, int width, int height) {
		this.surface = surface;
		this.frameWidth = width;
		this.frameHeight = height;
		relativeBox = createCodec();
		if (relativeBox == null) {
			return false;
		}
		try {
			// createFormat reads the size fields set just above; the encode flag comes from the
			// codec's own info.
			relativeBox.configure(createFormat(), surface, null,
					isEncoder() ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
			return true;
		} catch (Exception e) {
			DebugLog.errorWithThrowable(TAG, "configure", e);
			// A codec that failed to configure is freed and forgotten, so start and process treat
			// this object as not set up.
			relativeBox.release();
			relativeBox = null;
			return false;
		}
	}

	/**
	 * Any failure while reading the codec info counts as a decoder, so configure then gets no
	 * encode flag.
	 */
	private boolean isEncoder() {
		try {
			return relativeBox.getCodecInfo().isEncoder();
		} catch (Exception e) {
			return false;
		}
	}

	protected MediaFormat createFormat() {
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
		// Four bits per pixel per second: 640x480 gives 1,228,800 bit/s.
		format.setInteger(MediaFormat.KEY_BIT_RATE, frameWidth * frameHeight * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		return format;
	}

	/**
	 * The YUV 4:2:0 colour format the encoders of this mime type take: semi-planar when one of
	 * them does, else planar.
	 */
	protected static int selectColorFormat(String mimeType) {
		int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		boolean planarFound = false;
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				if (!type.equalsIgnoreCase(mimeType)) {
					continue;
				}
				for (int format : info.getCapabilitiesForType(type).colorFormats) {
					if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
						// The first semi-planar match ends the search at once, while a planar one
						// only marks planar as available. When no encoder of this type lists
						// either format, semi-planar is returned.
						return format;
					}
					if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
						planarFound = true;
					}
				}
			}
		}
		return planarFound ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar : planar;
	}

	/**
	 * Turns an NV21 frame of this width (and frameHeight) into NV12 in place when switch is set:
	 * each V,U pair becomes U,V.
	 */
	protected void toSemiPlanar(int width, boolean switchChroma, byte[] data) {
		if (!switchChroma) {
			return;
		}
		// Example with width 4 and frameHeight 2: ySize is 8 and chroma takes bytes 8 to 11. end
		// is then 11, so the loop swaps 8,9 and 10,11. The -1 in end keeps data[i + 1] inside the
		// array.
		int ySize = width * frameHeight;
		int end = Math.min(data.length - 1, ySize + ySize / 2 - 1);
		for (int i = ySize; i < end; i += 2) {
			byte v = data[i];
			data[i] = data[i + 1];
			data[i + 1] = v;
		}
	}

	/**
	 * Writes the semi-planar frame src (VU pairs when switch is set, else UV) of this width (and
	 * frameHeight) into dst as I420: the Y plane, then all U, then all V.
	 */
	protected void toPlanar(byte[] dst, byte[] src, int width, boolean switchChroma) {
		int ySize = width * frameHeight;
		// Each chroma plane holds a quarter of the luma size. For 4x2, the interleaved bytes 8 to
		// 11 become U at 8 and 9 and V at 10 and 11.
		int quarter = ySize / 4;
		System.arraycopy(src, 0, dst, 0, ySize);
		for (int i = 0; i < quarter; ++i) {
			byte first = src[ySize + 2 * i];
			byte second = src[ySize + 2 * i + 1];
			dst[ySize + i] = switchChroma ? second : first;
			dst[ySize + quarter + i] = switchChroma ? first : second;
		}
	}

	@Override
	public void start() {
		if (relativeBox != null && !started) {
			relativeBox.start();
			started = true;
		}
	}

	/**
	 * Queues in (its data array, or else its buffer) and returns the size of the output taken,
	 * 0 when none is ready yet and -1 when the codec is not running. bufferInfo holds the flags
	 * of that output.
	 */
	@Override
	public int process(FrameBuffer in, FrameBuffer out) {
		if (relativeBox == null || !started) {
			return -1;
		}
		int inIndex = relativeBox.dequeueInputBuffer(TIMEOUT_US);
		if (inIndex >= 0) {
			ByteBuffer input = relativeBox.getInputBuffer(inIndex);
			// After clear the whole buffer is free, so remaining is its capacity, and a larger
			// frame is cut to fit.
			input.clear();
			int size = Math.min(in.size, input.remaining());
			if (in.data != null) {
				input.put(in.data, 0, size);
			} else if (in.buffer != null) {
				ByteBuffer source = in.buffer.duplicate();
				source.position(0);
				source.limit(size);
				input.put(source);
			}
			relativeBox.queueInputBuffer(inIndex, 0, size, presentationTimeUs, 0);
			// 66,666 microseconds per queued frame, matching the 15 fps of createFormat.
			presentationTimeUs += 1000000L / 15;
		}
		int outIndex = relativeBox.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
		// Any negative index, such as try-again or a format or buffer change, reports no output.
		if (outIndex < 0) {
			return 0;
		}
		int outSize = bufferInfo.size;
		if (surface != null) {
			relativeBox.releaseOutputBuffer(outIndex, true);
			return outSize;
		}
		ByteBuffer output = relativeBox.getOutputBuffer(outIndex);
		output.position(bufferInfo.offset);
		output.limit(bufferInfo.offset + outSize);
		if (out.data == null || out.data.length < outSize) {
			// A missing or too small array is replaced by one twice the output size, so somewhat
			// larger outputs later reuse it.
			out.setData(new byte[outSize * 2], outSize);
		}
		output.get(out.data, 0, outSize);
		out.size = outSize;
		relativeBox.releaseOutputBuffer(outIndex, false);
		return outSize;
	}

	@Override
	public void release() {
		if (relativeBox != null) {
			try {
				// stop is only called on a started codec; a failing stop is logged, and release
				// still runs.
				if (started) {
					relativeBox.stop();
				}
			} catch (IllegalStateException e) {
				DebugLog.errorWithThrowable(TAG, "stop", e);
			}
			relativeBox.release();
			relativeBox = null;
		}
		started = false;
	}
}
