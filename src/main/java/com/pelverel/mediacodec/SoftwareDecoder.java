/*
 * Decoder built on SoftwareVideoCodec's VideoDecoder_ calls. start runs the base start and then
 * initializes with the stored size, and release frees the decoder before the base release.
 */
package com.pelverel.mediacodec;

final public class SoftwareDecoder extends SoftwareVideoCodec {
	private final static String TAG = SoftwareDecoder.class.getCanonicalName();
	private int width;
	private int height;

	public SoftwareDecoder(String library, int width, int height) {
		super(library, width, height);
		this.width = width;
		this.height = height;
	}
	@Override
	public int process(FrameBuffer in, FrameBuffer out) {
		super.process(in, out);
		// out.buffer must be set because its capacity bounds the output, and the returned size is
		// also stored in out.size.
		out.size = VideoDecoder_process(
			in.buffer,
			in.size,
			out.buffer,
			out.buffer.capacity(),
			in.getExtras());
		DebugLog.debug(TAG, "outputSize=" + out.size);
		return out.size;
	}
	@Override
	public void start() {
		super.start();
		super.VideoDecoder_init(width, height);
	}
	@Override
	public void release() {
		super.VideoDecoder_release();
		super.release();
	}
	@Override
	public boolean isHardwareAccelerated() {
		return false;
	}
}
