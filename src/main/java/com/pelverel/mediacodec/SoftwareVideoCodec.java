/*
 * Base for video codecs written in native code. The constructor loads the named library, whose JNI
 * functions back the VideoDecoder_ methods. process makes sure both frames hold direct buffers;
 * start and release only log.
 */
package com.pelverel.mediacodec;

import java.nio.ByteBuffer;

/**
 * A video codec in a native library, loaded by name when the codec is made. process makes sure
 * both frames hold direct buffers the native code can reach.
 */
public abstract class SoftwareVideoCodec implements VideoCodec {
	private final static String TAG = SoftwareVideoCodec.class.getCanonicalName();

	protected final String library;

	public SoftwareVideoCodec(String library, int width, int height) {
		this.library = library;
		// Throws UnsatisfiedLinkError when the library cannot be found, so no object is made.
		System.loadLibrary(library);
	}

	protected native int VideoDecoder_init(int width, int height);

	protected native int VideoDecoder_process(ByteBuffer in, int inSize, ByteBuffer out,
			int outCapacity, int[] extras);

	protected native int VideoDecoder_release();

	@Override
	public void start() {
		DebugLog.debug(TAG, "start() " + library);
	}

	/** Copies a data array into a direct input buffer and gives out a direct buffer. */
	@Override
	public int process(FrameBuffer in, FrameBuffer out) {
		if (in.data != null && (in.buffer == null || in.buffer.capacity() < in.size)) {
			// Sized to the data array rather than to size, and made again only when missing or
			// smaller than size.
			in.buffer = ByteBuffer.allocateDirect(in.data.length);
		}
		if (in.data != null) {
			in.buffer.clear();
			in.buffer.put(in.data, 0, in.size);
		}
		if (out.buffer == null) {
			// Without a capacity given, the output gets eight times the input size: 1,000 input
			// bytes give 8,000.
			int capacity = out.capacity > 0 ? out.capacity : in.size * 8;
			out.buffer = ByteBuffer.allocateDirect(capacity);
			out.capacity = capacity;
		}
		return 0;
	}

	@Override
	public void release() {
		DebugLog.debug(TAG, "release() " + library);
	}
}
