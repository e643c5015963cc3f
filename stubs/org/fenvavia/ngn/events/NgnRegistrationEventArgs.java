// Stand-in (org.fenvavia.ngn engine, not served by any registry): arguments of a registration
// event.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnRegistrationEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_EVENT = NgnRegistrationEventArgs.class.getName() + ".ACTION_REGISTRATION_EVENT";

	private final NgnRegistrationEventTypes mType;

	public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, String phrase) {
		super(sessionId, phrase);
		mType = type;
	}

	private NgnRegistrationEventArgs(Parcel in) {
		super(in);
		mType = NgnRegistrationEventTypes.values()[in.readInt()];
	}

	public NgnRegistrationEventTypes getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mType.ordinal());
	}

	public static final Creator<NgnRegistrationEventArgs> CREATOR = new Creator<NgnRegistrationEventArgs>() {
		public NgnRegistrationEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationEventArgs(in);
		}

		public NgnRegistrationEventArgs[] newArray(int size) {
			return new NgnRegistrationEventArgs[size];
		}
	};
}
