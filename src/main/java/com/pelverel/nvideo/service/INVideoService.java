/*
 * Lists the terminal operations the older service path calls, from registration info and SIM state
 * to upgrade and audio direction. Every method declares RemoteException, so each caller has to
 * catch it or pass it on.
 */
package com.pelverel.nvideo.service;

import android.os.RemoteException;

import java.util.Map;

/**
 * The terminal calls of the older background service, as TerminalInterface makes them.
 * The terminal (com.pelverel.nvideo.TerminalAbstract) implements it; NVideoApp.initTerminal hands it in.
 */
public interface INVideoService {
	boolean isInitedOK() throws RemoteException;

	String getPhoneNumber() throws RemoteException;

	/**
	 * A raw Map, so callers cast the entries themselves.
	 */
	Map getTerminalInfo() throws RemoteException;

	void saveRegisterInfoAfterLogin(String loginId) throws RemoteException;

	void cLearTerminalInfoMap() throws RemoteException;

	void reset() throws RemoteException;

	boolean upgrade(String downloadUrl, String newVersion, String oldVersion, int updateMode)
			throws RemoteException;

	boolean isSimCardReady() throws RemoteException;

	int getTerminalFeature() throws RemoteException;

	boolean isMonitorPowerOn() throws RemoteException;

	boolean changeAudioDirection() throws RemoteException;
}
