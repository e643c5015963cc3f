// Stand-in for the engine's SIP service (org.fenvavia.ngn, not served by any registry). There is
// no SIP server to talk to: register() checks that an identity (IDENTITY_IMPU) and a server
// (NETWORK_PCSCF_HOST) are configured, starts the stack and reports the registration's steps as
// the real engine's events (REGISTRATION_INPROGRESS, the REGISTRATION_SENT event, REGISTRATION_OK).
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.text.TextUtils;

import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationSentEventArgs;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipEventListener;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;

public final class NgnSipService implements INgnSipService {
	private final INgnConfigurationService mConfiguration;
	private final NgnSipStack mStack = new NgnSipStack();
	private final long mRegistrationId = NgnSipStack.nextId();
	private volatile boolean mRegistered;

	public NgnSipService(INgnConfigurationService configuration) {
		mConfiguration = configuration;
	}

	@Override
	public NgnSipStack getSipStack() {
		return mStack;
	}

	@Override
	public void setListener(INgnSipEventListener listener) {
		mStack.setListener(listener);
	}

	@Override
	public synchronized boolean register(Context context) {
		if (TextUtils.isEmpty(mConfiguration.getString(NgnConfigurationEntry.IDENTITY_IMPU, null))
				|| TextUtils.isEmpty(mConfiguration.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, null))) {
			return false;
		}
		mStack.start();
		sendRegistration(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, "Trying to register");
		mStack.send(NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT,
				new NgnRegistrationSentEventArgs(mRegistrationId, "REGISTER sent"));
		mRegistered = true;
		sendRegistration(NgnRegistrationEventTypes.REGISTRATION_OK, "Registered");
		return true;
	}

	@Override
	public synchronized boolean unRegister() {
		if (!mRegistered) {
			return false;
		}
		sendRegistration(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, "Trying to unregister");
		mRegistered = false;
		sendRegistration(NgnRegistrationEventTypes.UNREGISTRATION_OK, "Unregistered");
		return true;
	}

	@Override
	public boolean isRegistered() {
		return mRegistered;
	}

	/** Starts the stack (a START_OK stack event when it was not running). */
	public boolean startStack() {
		return mStack.start();
	}

	/** Ends the calls on the stack and the registration, then stops the stack (STOP_OK). */
	@Override
	public synchronized boolean stopStack() {
		NgnAVSession.terminateAll(mStack);
		mRegistered = false;
		return mStack.stop();
	}

	private void sendRegistration(NgnRegistrationEventTypes type, String phrase) {
		mStack.send(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT,
				new NgnRegistrationEventArgs(mRegistrationId, type, phrase));
	}
}
