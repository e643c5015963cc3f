// Stand-in for the engine's audio/video call session (org.fenvavia.ngn, not served by any
// registry). A call moves through its states and sends the call (INVITE) events that the real
// engine sends; there is no media: previews are plain views, QoS figures are zero.
//
// Local side (the application): makeCall() -> INPROGRESS; acceptCall() on an incoming call ->
// CONNECTED; hangUpCall() -> TERMINATED. Network side: what a SIP peer would do, which the
// stand-in has no network for, is done by receiveCall() (an incoming INVITE -> INCOMING),
// remoteAnswer() (the peer answers -> CONNECTED) and remoteHangUp() (the peer hangs up ->
// TERMINATED); a test or tool plays the peer through them.
package org.fenvavia.ngn.sip;

import android.content.Context;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.media.NgnProxyAudioConsumer;
import org.fenvavia.ngn.media.NgnProxyAudioProducer;
import org.fenvavia.ngn.media.PelverelMediaCodec;
import org.fenvavia.tinyWRAP.QoS;

public class NgnAVSession extends NgnInviteSession {
	private static final Map<Long, NgnAVSession> sSessions = new LinkedHashMap<Long, NgnAVSession>();

	private int mRefCount;
	private Context mContext;
	private int[] mPreviewSize;
	private boolean mSendingVideo;

	private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		super(sipStack, mediaType);
		synchronized (sSessions) {
			sSessions.put(mId, this);
		}
	}

	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		return new NgnAVSession(sipStack, mediaType);
	}

	/** cmdMode is kept by the real engine for its signalling; the stand-in has none. */
	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType,
			boolean cmdMode) {
		return new NgnAVSession(sipStack, mediaType);
	}

	/** Network side: an INVITE from fromUri arrives; null when the stack is not started. */
	public static NgnAVSession receiveCall(NgnSipStack sipStack, String fromUri, NgnMediaType mediaType) {
		if (sipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
			return null;
		}
		NgnAVSession session = new NgnAVSession(sipStack, mediaType);
		session.setRemotePartyUri(fromUri);
		session.change(InviteState.INCOMING, NgnInviteEventTypes.INCOMING, "Incoming call");
		return session;
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	/** A copy of the sessions by id, in the order they were made. */
	public static Map<Long, NgnAVSession> getSessions() {
		synchronized (sSessions) {
			return new LinkedHashMap<Long, NgnAVSession>(sSessions);
		}
	}

	public static int getSize() {
		synchronized (sSessions) {
			return sSessions.size();
		}
	}

	public static NgnAVSession getFirstActiveCallAndNot(long id) {
		for (NgnAVSession session : getSessions().values()) {
			if (session.mId != id && session.isActive()) {
				return session;
			}
		}
		return null;
	}

	/** Hangs the call up if it is still active and forgets the session. */
	public static boolean releaseSession(NgnAVSession session) {
		if (session == null) {
			return false;
		}
		session.hangUpCall();
		synchronized (sSessions) {
			return sSessions.remove(session.mId) != null;
		}
	}

	public static void releaseAllSessions() {
		for (NgnAVSession session : getSessions().values()) {
			releaseSession(session);
		}
	}

	static void terminateAll(NgnSipStack sipStack) {
		for (NgnAVSession session : getSessions().values()) {
			if (session.mSipStack == sipStack && session.isActive()) {
				session.terminate("Stack stopped");
			}
		}
	}

	public boolean makeCall(String remoteUri) {
		return makeCall(remoteUri, null, null);
	}

	/** ext (extra header values) and userId go with the real INVITE; the stand-in sends none. */
	public synchronized boolean makeCall(String remoteUri, Map<String, String> ext, String userId) {
		if (mState != InviteState.NONE) {
			return false;
		}
		if (remoteUri != null) {
			setRemotePartyUri(remoteUri);
		}
		if (mSipStack.getState() != NgnSipStack.STACK_STATE.STARTED) {
			terminate("Stack not started");
			return false;
		}
		change(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS, "Call in progress");
		return true;
	}

	public synchronized boolean acceptCall() {
		if (mState != InviteState.INCOMING) {
			return false;
		}
		change(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "Call connected");
		return true;
	}

	public synchronized boolean hangUpCall() {
		if (!isActive()) {
			return false;
		}
		terminate("Call terminated");
		return true;
	}

	/** Like hangUpCall(); a session that never called is closed without an event. */
	public synchronized boolean forceHangUpCall() {
		if (!hangUpCall()) {
			mState = InviteState.TERMINATED;
		}
		return true;
	}

	/** Network side: the peer answers an outgoing call. */
	public synchronized boolean remoteAnswer() {
		if (mState != InviteState.INPROGRESS) {
			return false;
		}
		change(InviteState.INCALL, NgnInviteEventTypes.CONNECTED, "Call connected");
		return true;
	}

	/** Network side: the peer hangs up or rejects the call. */
	public synchronized boolean remoteHangUp() {
		if (!isActive()) {
			return false;
		}
		terminate("Call terminated by peer");
		return true;
	}

	public synchronized void incRef() {
		mRefCount++;
	}

	/** The last reference to an ended call forgets the session. */
	public void decRef() {
		boolean release;
		synchronized (this) {
			release = --mRefCount <= 0 && mState == InviteState.TERMINATED;
		}
		if (release) {
			synchronized (sSessions) {
				sSessions.remove(mId);
			}
		}
	}

	/** The context that the preview views are made with. */
	public void setContext(Context context) {
		mContext = context;
	}

	public View startVideoProducerPreview(int width, int height, int a, int b, int c, int d) {
		return startVideoProducerPreview(mContext, null, width, height, 0, a, b, c, d);
	}

	/** The local preview: the given view, or a new surface; no camera is opened. */
	public View startVideoProducerPreview(Context context, View view, int width, int height,
			int rotation, int a, int b, int c, int d) {
		if (view == null && context == null) {
			return null;
		}
		mPreviewSize = new int[] { width, height };
		return view != null ? view : new android.view.SurfaceView(context);
	}

	public boolean isVideoProducerPreview() {
		return mPreviewSize != null;
	}

	public int[] getPreviewSize() {
		return mPreviewSize;
	}

	/** The remote video's view: a plain view, as no video arrives. */
	public View startVideoConsumerPreview(int a, int b, int c) {
		return mContext == null ? null : new View(mContext);
	}

	public void stopVideo() {
		mPreviewSize = null;
		mSendingVideo = false;
	}

	public void setSendingVideo(boolean sending) {
		mSendingVideo = sending;
	}

	public boolean isSendingVideo() {
		return mSendingVideo;
	}

	public void pushBlankPacket() {
	}

	public void startAudio() {
	}

	public void stopAudio() {
	}

	public void setMicrophoneMute(boolean mute) {
	}

	public void setSpeakerMute(boolean mute) {
	}

	public void setSpeakerphoneOn(boolean on) {
	}

	/** Media figures exist only during a call. */
	public QoS getQoSVideo() {
		return isActive() ? new QoS() : null;
	}

	public QoS getQoSAudio() {
		return isActive() ? new QoS() : null;
	}

	public int[] getVideoEncoderInfo() {
		return PelverelMediaCodec.getVideoEncoderInfo(getQoSVideo());
	}

	public int[] getVideoDecoderInfo() {
		return PelverelMediaCodec.getVideoDecoderInfo(getQoSVideo());
	}

	/** The microphone's running info, or null when it is not recording. */
	public int[] getAudioEncoderInfo() {
		return NgnProxyAudioProducer.getRunningInfo();
	}

	/** The speaker's running info, or null when it is not playing. */
	public int[] getAudioDecoderInfo() {
		return NgnProxyAudioConsumer.getRunningInfo();
	}

	/** Whether the remote video is decoded by the device's codec; the stand-in decodes none. */
	public boolean isVideoCustomerUsePelverelCodec() {
		return false;
	}

	private void terminate(String phrase) {
		change(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED, phrase);
	}

	private void change(InviteState state, NgnInviteEventTypes type, String phrase) {
		mState = state;
		mSipStack.send(NgnInviteEventArgs.ACTION_INVITE_EVENT,
				new NgnInviteEventArgs(mId, type, mMediaType, phrase));
	}
}
