/*
 * Shared contract: start, convert frames between buffers, release, report hardware acceleration.
 */
package com.pelverel.mediacodec;

public interface VideoCodec {
	void start();
	int process(FrameBuffer in, FrameBuffer out);
	void release();
	boolean isHardwareAccelerated();
}
