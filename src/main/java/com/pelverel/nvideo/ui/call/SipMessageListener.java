/*
 * Lets a screen name the SIP event actions it wants, then receive each matching event with its
 * action and arguments.
 */
package com.pelverel.nvideo.ui.call;

import org.fenvavia.ngn.events.NgnEventArgs;

/**
 * Receives the SIP events that SipService hands on, for each action named by
 * getListeningSipMessages (SipService.addSipMessageListener).
 */
public interface SipMessageListener {
    String[] getListeningSipMessages();

    void onSipMessageReceived(String action, NgnEventArgs args);
}
