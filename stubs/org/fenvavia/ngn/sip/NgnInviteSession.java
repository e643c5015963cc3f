// Stand-in for the engine's call (INVITE) session base (org.fenvavia.ngn, not served by any
// registry): the session's id, peer, media and state.
package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnUriUtils;

public abstract class NgnInviteSession {
	public enum InviteState {
		NONE,
		INCOMING,
		INPROGRESS,
		INCALL,
		TERMINATING,
		TERMINATED,
	}

	protected final NgnSipStack mSipStack;
	protected final long mId = NgnSipStack.nextId();
	protected final NgnMediaType mMediaType;
	protected volatile InviteState mState = InviteState.NONE;
	private String mRemotePartyUri;

	protected NgnInviteSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		mSipStack = sipStack;
		mMediaType = mediaType;
	}

	public long getId() {
		return mId;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public InviteState getState() {
		return mState;
	}

	public void setState(InviteState state) {
		mState = state;
	}

	/** True from the first INVITE (sent or received) until the call ends. */
	public boolean isActive() {
		return mState != InviteState.NONE && mState != InviteState.TERMINATING
				&& mState != InviteState.TERMINATED;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}

	public void setRemotePartyUri(String uri) {
		mRemotePartyUri = uri;
	}

	public String getRemotePartyDisplayName() {
		return NgnUriUtils.getDisplayName(mRemotePartyUri);
	}
}
