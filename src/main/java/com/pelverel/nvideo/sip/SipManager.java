/*
 * Holds one SIP engine for the whole app, created when the class loads. The constructor registers
 * a single broadcast receiver for the stack's event actions and starts the engine. Listeners
 * subscribe by action name, and the receiver forwards each broadcast to every listener of that
 * action. init must run before signIn, because signIn builds the identity URI from the server host
 * saved by init. signOut and stopStack clear that identity.
 */
package com.pelverel.nvideo.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnMediaPluginEventArgs;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMsrpEventArgs;
import org.fenvavia.ngn.events.NgnPublicationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationSentEventArgs;
import org.fenvavia.ngn.events.NgnStackEventArgs;
import org.fenvavia.ngn.events.NgnSubscriptionEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Class that gives access to SIP.
 * 
 */
public final class SipManager {

	/**
	 * Created eagerly, so NVideoContext.getContext() must already return a context when this class
	 * is first used.
	 */
	private static SipManager instance = new SipManager();
	// Ngn Engine
	private NgnEngine engine;
	private INgnSipService sipService;
	private BroadcastReceiver eventReceiver;
	/**
	 * Maps each broadcast action to its subscribers. A key is removed once its list becomes empty.
	 */
	private HashMap<String, ArrayList<SipEventListener>> actionListeners;

	private int serverPort;
	private String serverHost;
	private String identityUri;

	private SipManager() {
		initReceiver();
		// If startup throws, the trace is printed and the singleton still exists without a started
		// engine.
		try {
			// Get Engine singleton
			engine = NgnEngine.getInstance();

			// Get SipService
			sipService = engine.getSipService();

			// Start the engine
			engine.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static SipManager getInstance() {
		return instance;
	}

	/**
	 * state of sip service
	 * 
	 * @return true if registered, false if not
	 */
	public static boolean isReady() {
		return null != instance && instance.isRegistered();
	}

	private void initReceiver() {
		if (null == eventReceiver) {
			actionListeners = new HashMap<String, ArrayList<SipEventListener>>();
			eventReceiver = new BroadcastReceiver() {
				// When event is raised
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					AppLog.debug("NVideoSipSDK", "onReceive, action is:" + action);
					Bundle extras = intent.getExtras();
					if (null != extras) {
						StringBuffer buffer = new StringBuffer();
						for (String key : extras.keySet()) {
							buffer.append(key).append("=").append(extras.get(key))
								.append(", ");
						}
						AppLog.debug("NVideoSipSDK", buffer.toString());
					}

					final ArrayList<SipEventListener> listeners =
							actionListeners.get(action);
					if (null != listeners && !listeners.isEmpty()) {
						// A copy is iterated so a listener can add or remove listeners while
						// handling the event. Each listener's exception is caught so that the
						// others still run.
						for (SipEventListener l : new ArrayList<SipEventListener>(listeners)) {
							if (l != null) {
								try {
									l.onReceive(context, intent);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			};

			// Register to global events: Registration, Invite, Ect.
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NgnMediaPluginEventArgs.ACTION_MEDIA_PLUGIN_EVENT);
			intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
			intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
			intentFilter.addAction(NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT);
			intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
			intentFilter.addAction(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
			intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
			intentFilter.addAction(NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT);
			intentFilter.addAction(NgnStackEventArgs.ACTION_STACK_EVENT);
			Context context = NVideoContext.getContext();
			context.registerReceiver(eventReceiver, intentFilter);
		}
	}

	public NgnAVSession createOutgoingSession(NgnMediaType mediaType) {
		return NgnAVSession.createOutgoingSession(
				sipService.getSipStack(), mediaType);
	}

	public void addListener(SipEventListener listener) {
		String[] actions = listener.getActions();
		if (null != actions && actions.length > 0) {
			for (String action : actions) {
				ArrayList<SipEventListener> al =
						actionListeners.get(action);
				if (null == al) {
					al = new ArrayList<SipEventListener>();
					actionListeners.put(action, al);
				}
				// Adding the same listener twice for an action has no effect.
				if (!al.contains(listener)) {
					al.add(listener);
				}
			}
		}
	}

	public void init(String host, int port, boolean tlsOn, boolean srtpOn) {
		AppLog.debug("NVideoSipSDK", "sip sdk init...");
		this.serverHost = host;
		this.serverPort = port;

		String transport = tlsOn ? "TLS" : "UDP";
		// SRTP is either mandatory or off, never optional.
		tmedia_srtp_mode_t mode = srtpOn?tmedia_srtp_mode_t.tmedia_srtp_mode_mandatory
				:tmedia_srtp_mode_t.tmedia_srtp_mode_none;

		INgnConfigurationService configurationService = engine.getConfigurationService();
		configurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, host);
		configurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, port);
		// The one host serves as the proxy, the realm and the STUN server; 3478 is the standard
		// STUN port.
		configurationService.putString(NgnConfigurationEntry.NETWORK_REALM, host);
		configurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, transport);
		configurationService.putString(NgnConfigurationEntry.SECURITY_SRTP_MODE, mode.toString());
		configurationService.putString(NgnConfigurationEntry.NATT_STUN_SERVER, host);
		int stunPort = 3478;
		configurationService.putInt(NgnConfigurationEntry.NATT_STUN_PORT, stunPort);
		configurationService.commit(); // Save changes

		// The SRTP mode is also set as a media default, besides being stored in the configuration.
		MediaSessionMgr.defaultsSetSRtpMode(mode);
		
	    // init snapshot path
	    File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File snaphotDir = new File(picDir.getAbsolutePath(), NVideoContext.getContext().getString(ResourceIds2.getStringId("app_name")));
	    if (!snaphotDir.exists()) {
	    	// mkdir creates only the last folder, so it fails quietly if the public Pictures
	    	// folder is missing, and the path is still used.
	    	snaphotDir.mkdir();
	    }
	    MediaSessionMgr.defaultsSetRecorderSnapshotDirectory(snaphotDir.getAbsolutePath());
	}

	boolean signIn(String emp, String sn, String displayName) {
		// The password is masked in the log.
		AppLog.debug("NVideoSipSDK", "signIn:" + emp + "|***|" + serverHost);
		// For example, emp "1001" and a serverHost of "h" give "sip:1001@h".
		identityUri = String.format("sip:%s@%s", emp, serverHost);

		INgnConfigurationService configurationService = engine.getConfigurationService();
		configurationService.putString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, displayName);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU, identityUri);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, emp);
		configurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, sn);
		configurationService.commit();

		// Returns whatever sipService.register returns; isRegistered reports the registration
		// state.
		return sipService.register(NVideoContext.getContext());
	}

	public void removeListener(SipEventListener listener) {
		if (null != listener) {
			String[] actions = listener.getActions();
			if (null != actions && actions.length > 0) {
				for (String action : actions) {
					ArrayList<SipEventListener> l = actionListeners.get(action);
					if (null != l) {
						l.remove(listener);
						if (l.isEmpty()) {
							// Empty lists are dropped so the map keeps no actions without
							// listeners.
							actionListeners.remove(action);
						}
					}
				}
			}
		}
	}

	void signOut() {
		AppLog.debug("NVideoSipSDK", "signOut...");
		sipService.unRegister();
		identityUri = null;
	}

	void stopStack() {
		AppLog.debug("NVideoSipSDK", "stopStack");
		sipService.stopStack();
		identityUri = null;
	}

	boolean isRegistered() {
		return sipService.isRegistered();
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}
}
