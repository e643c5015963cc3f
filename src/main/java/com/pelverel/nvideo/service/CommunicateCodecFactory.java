package com.pelverel.nvideo.service;

import java.nio.charset.Charset;

import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

/**
 * The line codec of the connection to the message server: one Base64 text message a line. A line
 * may be as long as the connector's read buffer.
 */
public class CommunicateCodecFactory extends TextLineCodecFactory {

	public CommunicateCodecFactory(Charset charset, LineDelimiter encodingDelimiter,
			LineDelimiter decodingDelimiter) {
		super(charset, encodingDelimiter, decodingDelimiter);
		// 4096 * 1024 = 4194304, the same limit for decoding and for encoding.
		setDecoderMaxLineLength(4096 * 1024);
		setEncoderMaxLineLength(4096 * 1024);
	}
}
