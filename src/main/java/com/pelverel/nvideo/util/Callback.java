/*
 * Declares a single no-argument callback, onDone, with no return value.
 */
package com.pelverel.nvideo.util;

/**
 * 回调接口类
 */
public interface Callback {
	void onDone();
}
