// Stand-in (org.fenvavia.ngn engine, not served by any registry): arguments of a SIP stack event.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnStackEventArgs extends NgnEventArgs {
	public static final String ACTION_STACK_EVENT = NgnStackEventArgs.class.getName() + ".ACTION_STACK_EVENT";

	private final NgnStackEventTypes mType;

	public NgnStackEventArgs(NgnStackEventTypes type, String phrase) {
		super(-1, phrase);
		mType = type;
	}

	private NgnStackEventArgs(Parcel in) {
		super(in);
		mType = NgnStackEventTypes.values()[in.readInt()];
	}

	public NgnStackEventTypes getEventType() {
		return mType;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mType.ordinal());
	}

	public static final Creator<NgnStackEventArgs> CREATOR = new Creator<NgnStackEventArgs>() {
		public NgnStackEventArgs createFromParcel(Parcel in) {
			return new NgnStackEventArgs(in);
		}

		public NgnStackEventArgs[] newArray(int size) {
			return new NgnStackEventArgs[size];
		}
	};
}
