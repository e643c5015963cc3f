// Stand-in (org.fenvavia.ngn engine, not served by any registry): arguments of a subscription
// (presence) event; the content is the body of a NOTIFY, null when there is none.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnSubscriptionEventArgs extends NgnEventArgs {
	public static final String ACTION_SUBSCRIBTION_EVENT = NgnSubscriptionEventArgs.class.getName() + ".ACTION_SUBSCRIBTION_EVENT";

	private final NgnSubscriptionEventTypes mType;
	private final byte[] mContent;

	public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes type, String phrase, byte[] content) {
		super(sessionId, phrase);
		mType = type;
		mContent = content;
	}

	private NgnSubscriptionEventArgs(Parcel in) {
		super(in);
		mType = NgnSubscriptionEventTypes.values()[in.readInt()];
		mContent = in.createByteArray();
	}

	public NgnSubscriptionEventTypes getEventType() {
		return mType;
	}

	public byte[] getContent() {
		return mContent;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mType.ordinal());
		dest.writeByteArray(mContent);
	}

	public static final Creator<NgnSubscriptionEventArgs> CREATOR = new Creator<NgnSubscriptionEventArgs>() {
		public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
			return new NgnSubscriptionEventArgs(in);
		}

		public NgnSubscriptionEventArgs[] newArray(int size) {
			return new NgnSubscriptionEventArgs[size];
		}
	};
}
