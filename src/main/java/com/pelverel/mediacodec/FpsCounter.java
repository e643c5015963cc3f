/*
 * Counts frames in one-second windows of millisecond timestamps and decides which frames to drop
 * to approach a target rate. When a window ends, its counts become the reported input and output
 * rates, and drop intervals are set for the next window.
 */
package com.pelverel.mediacodec;

final public class FpsCounter {
	private final static String TAG = FpsCounter.class.getCanonicalName();
	private long lastTimestamp;
	private int fpsIn;
	private int fpsOut;
	private int framesThisSecond;
	private int outCount;
	private int dropInterval;
	private int dropInterval2;
	private int targetFps;

	public FpsCounter(int target) {
		reset(target);
	}
	public void reset(int target) {
		targetFps = target;
		framesThisSecond = fpsIn = 0;
		lastTimestamp = 0;
	}

	public boolean onFrame(long timestamp) {
		boolean drop = false;
		int duration = (int) (timestamp - lastTimestamp);
		// The first frame (lastTimestamp 0), or one at least 1000 ms after the window start, opens
		// a new window as frame 1 and is never dropped.
		if ((0 != lastTimestamp) && (duration < 1000)) {
			framesThisSecond++;
			if (targetFps > 0) {
				outCount++;
				if (fpsIn > targetFps) {
					if (dropInterval > 0 && (framesThisSecond % dropInterval == 0)
						|| dropInterval2 > 0 && (framesThisSecond % dropInterval2 == 0)) {
						outCount--;
						drop = true;
					}
				}
			}
		} else {
			lastTimestamp = timestamp;
			fpsIn = framesThisSecond;
			framesThisSecond = 1;
			fpsOut = outCount;
			outCount = 1;
			DebugLog.debug(TAG, "mFpsInCurrent=" + fpsIn + ", mFpsOutCurrent=" + fpsOut);
			dropInterval = 0;
			dropInterval2 = 0;
			// Spread the frames to drop over the next second
			if (targetFps > 0 && fpsIn > targetFps) {
				int diff = fpsIn - targetFps;
				dropInterval = fpsIn / diff;
				if (diff * dropInterval < fpsIn) {
					dropInterval++;
					diff = diff - fpsIn / dropInterval;
					if (diff > 0) {
						dropInterval2 = fpsIn / diff;
					}
				}
			}
		}
		return drop;
	}
	public boolean tick() {
		return onFrame(System.currentTimeMillis());
	}
	public int[] getFps() {
		return new int[] {fpsIn, fpsOut};
	}
}
