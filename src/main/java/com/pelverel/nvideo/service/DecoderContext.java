/*
 * Keeps per-session decoding state across reads: the expected total length, the bytes read so far
 * and a partial buffer. The three static, synchronized maps are keyed by IoSession. Setters
 * overwrite the entry for a session, and getters return null for a session that has none. remove
 * clears all three entries for a session, and entries stay in the maps until it is called.
 */
package com.pelverel.nvideo.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class DecoderContext {

	private static Map<IoSession, Long> dataTotalLenth = Collections.synchronizedMap(new HashMap<IoSession, Long>());
	private static Map<IoSession, Long> dataReadLenth = Collections.synchronizedMap(new HashMap<IoSession, Long>());
	private static Map<IoSession, IoBuffer> dataIoBuffer = Collections.synchronizedMap(new HashMap<IoSession, IoBuffer>());

	/**
	 * Returns null, not zero, for a session with no entry, so a caller that unboxes the value must
	 * check it first.
	 */
	public static Long getReadLength(IoSession ioSession) {
		return dataReadLenth.get(ioSession);
	}

	public static Long getTotalLength(IoSession ioSession) {
		return dataTotalLenth.get(ioSession);
	}

	public static IoBuffer getIoBuffer(IoSession ioSession) {
		return dataIoBuffer.get(ioSession);
	}

	public static void setReadLength(IoSession ioSession, long length) {
		dataReadLenth.put(ioSession, length);
	}

	public static void setTotalLenth(IoSession ioSession, long length) {
		dataTotalLenth.put(ioSession, length);
	}

	public static void setIoBuffer(IoSession ioSession, IoBuffer ioBuffer) {
		dataIoBuffer.put(ioSession, ioBuffer);
	}

	public static void remove(IoSession ioSession) {
		dataTotalLenth.remove(ioSession);
		dataReadLenth.remove(ioSession);
		dataIoBuffer.remove(ioSession);
	}

}
