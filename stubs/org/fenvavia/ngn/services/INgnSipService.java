// Stand-in (org.fenvavia.ngn engine, not served by any registry): registration with the SIP
// server and the SIP stack that calls are made on.
package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipStack;

public interface INgnSipService {
	NgnSipStack getSipStack();

	void setListener(INgnSipEventListener listener);

	boolean register(Context context);

	boolean unRegister();

	boolean isRegistered();

	boolean stopStack();
}
