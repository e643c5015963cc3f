// Stand-in for the engine's SUBSCRIBE session (org.fenvavia.ngn, not served by any registry),
// used to watch a peer's presence. The stand-in has no presence server, so a subscription fails
// at once: subscribe() sends a SUBSCRIPTION_NOK event with no content.
package org.fenvavia.ngn.sip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventTypes;

public class NgnSubscriptionSession {
	public enum EventPackageType {
		Presence,
	}

	private static final Map<Long, NgnSubscriptionSession> sSessions =
			new ConcurrentHashMap<Long, NgnSubscriptionSession>();

	private final NgnSipStack mSipStack;
	private final long mId = NgnSipStack.nextId();
	private final String mToUri;
	private final EventPackageType mPackage;

	private NgnSubscriptionSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
		mSipStack = sipStack;
		mToUri = toUri;
		mPackage = eventPackage;
	}

	public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri,
			EventPackageType eventPackage) {
		NgnSubscriptionSession session = new NgnSubscriptionSession(sipStack, toUri, eventPackage);
		sSessions.put(session.mId, session);
		return session;
	}

	public static boolean releaseSession(NgnSubscriptionSession session) {
		return session != null && sSessions.remove(session.mId) != null;
	}

	public long getId() {
		return mId;
	}

	public boolean subscribe() {
		mSipStack.send(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT,
				new NgnSubscriptionEventArgs(mId, NgnSubscriptionEventTypes.SUBSCRIPTION_NOK,
						"No presence server for " + mPackage + " of " + mToUri, null));
		return true;
	}

	/** No subscription is ever established, so there is none to end. */
	public boolean unSubscribe() {
		return false;
	}
}
