// Stand-in (org.fenvavia.ngn engine, not served by any registry): the event sent once a REGISTER
// request has gone out.
package org.fenvavia.ngn.events;

import android.os.Parcel;

public class NgnRegistrationSentEventArgs extends NgnEventArgs {
	public static final String ACTION_REGISTRATION_SENT_EVENT = NgnRegistrationSentEventArgs.class.getName() + ".ACTION_REGISTRATION_SENT_EVENT";

	public NgnRegistrationSentEventArgs(long sessionId, String phrase) {
		super(sessionId, phrase);
	}

	private NgnRegistrationSentEventArgs(Parcel in) {
		super(in);
	}

	public static final Creator<NgnRegistrationSentEventArgs> CREATOR = new Creator<NgnRegistrationSentEventArgs>() {
		public NgnRegistrationSentEventArgs createFromParcel(Parcel in) {
			return new NgnRegistrationSentEventArgs(in);
		}

		public NgnRegistrationSentEventArgs[] newArray(int size) {
			return new NgnRegistrationSentEventArgs[size];
		}
	};
}
