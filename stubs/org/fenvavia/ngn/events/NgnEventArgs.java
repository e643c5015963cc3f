// Stand-in for the engine's event arguments (org.fenvavia.ngn.events), which no registry serves.
// The engine sends each event as a broadcast whose extra EXTRA_EMBEDDED holds the arguments, and
// hands the same arguments to the sip service's listener.
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {
	public static final String EXTRA_EMBEDDED = NgnEventArgs.class.getName() + ".EXTRA_EMBEDDED";

	protected long mSessionId;
	protected String mPhrase;

	protected NgnEventArgs(long sessionId, String phrase) {
		mSessionId = sessionId;
		mPhrase = phrase;
	}

	protected NgnEventArgs(Parcel in) {
		mSessionId = in.readLong();
		mPhrase = in.readString();
	}

	public long getSessionId() {
		return mSessionId;
	}

	public String getPhrase() {
		return mPhrase;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mSessionId);
		dest.writeString(mPhrase);
	}
}
