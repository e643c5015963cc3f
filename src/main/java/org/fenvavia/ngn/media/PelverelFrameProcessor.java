/*
 * Caps accepted frames per second by keeping accepted frame times in a ring buffer of fps slots;
 * ignoreThisFrame returns false and records the time when a frame may pass.
 */
package org.fenvavia.ngn.media;

public final class PelverelFrameProcessor {
    private static final String TAG = PelverelFrameProcessor.class.getSimpleName();
    private static final long TIME_ON_SECOND = 1000L;    //1 second
    private int mFps;
    private long[] mFrameTimes;
    private int mIndexFirst, mIndexCurrent;

    public PelverelFrameProcessor(int fps) {
        reset(fps);
    }

    private void adjustIndex() {
        if (++mIndexFirst >= mFps) {
            mIndexFirst = 0;
        }
        if (++mIndexCurrent >= mFps) {
            mIndexCurrent = 0;
        }
    }

    public boolean ignoreThisFrame() {
        boolean out = true;
        final long currTime = System.currentTimeMillis();
        // While slots are empty the buffer is still filling, and slot i fills only i*1000/fps ms
        // after slot 0: with fps 10, slot 3 rejects a frame at 250 ms and takes one at 300 ms.
        if (0L == mFrameTimes[mIndexFirst]) {
            if (mIndexFirst > 0) {
                long timeDiff = currTime - mFrameTimes[0];
                if (timeDiff < ((mIndexFirst * TIME_ON_SECOND) / mFps)) {
                    return true;
                }
            }
            mFrameTimes[mIndexFirst] = currTime;
            out = false;
            adjustIndex();
        } else {
            // Once full, mIndexFirst holds the oldest of the last fps accepted times, so a frame
            // passes only when that time is a second old.
            long timeDiff = currTime - mFrameTimes[mIndexFirst];
            if (timeDiff >= TIME_ON_SECOND) {
                mFrameTimes[mIndexFirst] = currTime;
                out = false;
                adjustIndex();
            }
        }
        return out;
    }

    public void release() {
        mFrameTimes = null;
    }

    public void reset(int fps) {
        // A fresh zeroed array restarts the filling phase.
        mFrameTimes = new long[fps];
        mIndexFirst = 0;
        mIndexCurrent = 1;
        mFps = fps;
    }

}
