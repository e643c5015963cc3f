// Stand-in for the engine's SIP stack (org.fenvavia.ngn, not served by any registry). It keeps the
// stack's state and sends the engine's events: each as a broadcast, within this application, of
// an Intent whose action is the event's ACTION_* and whose extra NgnEventArgs.EXTRA_EMBEDDED holds
// the arguments, and to the listener set on the sip service when it listens for that action.
// Events are delivered on the main thread, in the order they were raised.
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.fenvavia.ngn.NgnContext;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnStackEventArgs;
import org.fenvavia.ngn.events.NgnStackEventTypes;
import org.fenvavia.ngn.services.INgnSipEventListener;
import org.fenvavia.tinyWRAP.RecorderCallback;

public class NgnSipStack {
	public enum STACK_STATE {
		NONE,
		STARTED,
		STOPPED,
	}

	private static final AtomicLong sNextId = new AtomicLong();

	private volatile STACK_STATE mState = STACK_STATE.NONE;
	private volatile INgnSipEventListener mListener;
	private RecorderCallback mRecorderCallback;
	private Handler mHandler;

	NgnSipStack() {
	}

	public STACK_STATE getState() {
		return mState;
	}

	/** The media recorder's callback; the stand-in records nothing, so it is never called. */
	public void setRecorderCallback(RecorderCallback callback) {
		mRecorderCallback = callback;
	}

	static long nextId() {
		return sNextId.incrementAndGet();
	}

	synchronized boolean start() {
		if (mState != STACK_STATE.STARTED) {
			mState = STACK_STATE.STARTED;
			send(NgnStackEventArgs.ACTION_STACK_EVENT,
					new NgnStackEventArgs(NgnStackEventTypes.START_OK, "Stack started"));
		}
		return true;
	}

	synchronized boolean stop() {
		if (mState != STACK_STATE.STARTED) {
			return false;
		}
		mState = STACK_STATE.STOPPED;
		send(NgnStackEventArgs.ACTION_STACK_EVENT,
				new NgnStackEventArgs(NgnStackEventTypes.STOP_OK, "Stack stopped"));
		return true;
	}

	void setListener(INgnSipEventListener listener) {
		mListener = listener;
	}

	synchronized void send(final String action, final NgnEventArgs args) {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Context context = NgnContext.getContext();
				if (context != null) {
					Intent intent = new Intent(action);
					intent.setPackage(context.getPackageName());
					intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, args);
					context.sendBroadcast(intent);
				}
				INgnSipEventListener listener = mListener;
				if (listener != null) {
					String[] actions = listener.getListeningEvents();
					if (actions != null && Arrays.asList(actions).contains(action)) {
						listener.onSipEventArrived(action, args);
					}
				}
			}
		});
	}
}
