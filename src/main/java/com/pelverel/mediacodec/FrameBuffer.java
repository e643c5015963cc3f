/*
 * Carries one frame as a byte array or ByteBuffer with capacity and used size, plus a lazily
 * created four-int extras array passed to VideoDecoder_process.
 */
package com.pelverel.mediacodec;

import java.nio.ByteBuffer;

public final class FrameBuffer {
	public byte[] data;
	public ByteBuffer buffer;
	public int capacity;
	public int size;
	private int[] extras;

	public FrameBuffer() {
	}
	public void setData(byte[] data) {
		setData(data, data.length);
	}
	public void setData(byte[] data, int size) {
		this.data = data;
		capacity = data.length;
		this.size = size <= 0 ? capacity : size;
	}
	public int[] getExtras() {
		if (null == extras) {
			extras = new int[4];
		}
		return extras;
	}
}
