/*
 * Exposes the SIP account, country code and connection of the current TerminalManager through one
 * shared wrapper. The wrapper is rebuilt whenever TerminalManager.getInstance returns a different
 * object, so it never keeps reading a replaced manager. Account and password are read from the
 * server info map on every call and are never cached.
 */
package com.pelverel.nvideo;

import java.util.HashMap;
import java.util.Map;

/**
 * The account that SIP registers with, as the bound NVideo service knows it: a view of
 * TerminalManager (its terminal info map, country code and connection). getInstance gives null
 * until the service is bound and TerminalManager is initialized.
 */
public final class SipRegistry {

    private static SipRegistry instance;

    private final TerminalManager terminal;

    private SipRegistry(TerminalManager terminal) {
        this.terminal = terminal;
    }

    public static synchronized SipRegistry getInstance() {
        TerminalManager terminal = TerminalManager.getInstance();
        if (terminal == null) {
            return null;
        }
        // The comparison is by reference: a new TerminalManager object replaces the wrapper, and
        // the same one keeps it.
        if (instance == null || instance.terminal != terminal) {
            instance = new SipRegistry(terminal);
        }
        return instance;
    }

    /** The terminal info of the service; an empty map when the service gives none. */
    public Map<String, Object> getInfo() {
        Map<String, Object> info = terminal.getServerInfo();
        // The empty map lets getAccount and getPassword call get without a null check; anything
        // written into that map is not kept.
        return info == null ? new HashMap<String, Object>() : info;
    }

    /** The registered phone number, or null before one is known. */
    public String getAccount() {
        // A value that is not a string, such as a number, comes back through its toString.
        Object account = getInfo().get("phone_number");
        return account == null ? null : account.toString();
    }

    public String getPassword() {
        Object password = getInfo().get("password");
        return password == null ? null : password.toString();
    }

    public String getCountryCode() {
        return terminal.getCountryCode();
    }

    public boolean isConnected() {
        return terminal.isOnline();
    }

    public void connect() {
        terminal.connect();
    }
}
