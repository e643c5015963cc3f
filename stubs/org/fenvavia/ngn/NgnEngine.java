// Stand-in for the SIP/media engine (org.fenvavia.ngn), a device engine that no registry serves.
// It keeps the configuration, starts and stops the SIP stack and registers (see
// sip/NgnSipService); calls move through their states in sip/NgnAVSession. There is no network
// and no media: the events that the real engine would send on each step are sent as broadcasts
// (and to the sip service's listener), so the application's code runs as on a device.
package org.fenvavia.ngn;

import java.util.HashMap;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipService;
import org.fenvavia.ngn.sip.NgnSipStack;

public class NgnEngine {
	private static NgnEngine sInstance;

	private final Configuration mConfiguration = new Configuration();
	private final NgnSipService mSipService = new NgnSipService(mConfiguration);

	public static synchronized NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	/** Starts the SIP stack (a START_OK stack event when it was not running). */
	public boolean start() {
		return mSipService.startStack();
	}

	public boolean isStarted() {
		return mSipService.getSipStack().getState() == NgnSipStack.STACK_STATE.STARTED;
	}

	/** Stops the stack; the engine can be started again. */
	public void release() {
		mSipService.stopStack();
	}

	public INgnSipService getSipService() {
		return mSipService;
	}

	public INgnConfigurationService getConfigurationService() {
		return mConfiguration;
	}

	/** Settings kept in memory; what is put is read back only after commit(). */
	private static final class Configuration implements INgnConfigurationService {
		private final HashMap<String, String> mPending = new HashMap<String, String>();
		private final HashMap<String, String> mValues = new HashMap<String, String>();

		@Override
		public synchronized boolean putString(String entry, String value) {
			mPending.put(entry, value);
			return true;
		}

		@Override
		public boolean putInt(String entry, int value) {
			return putString(entry, Integer.toString(value));
		}

		@Override
		public boolean putBoolean(String entry, boolean value) {
			return putString(entry, Boolean.toString(value));
		}

		@Override
		public synchronized boolean commit() {
			mValues.putAll(mPending);
			mPending.clear();
			return true;
		}

		@Override
		public synchronized String getString(String entry, String defaultValue) {
			String value = mValues.get(entry);
			return value == null ? defaultValue : value;
		}
	}
}
