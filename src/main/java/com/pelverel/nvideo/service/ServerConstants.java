/*
 * Integer codes for server connection state, stored by ServerConnectorHandler and passed to
 * onServerStateChanged().
 */
package com.pelverel.nvideo.service;

interface ServerConstants {

    /**
     * 空闲，未连接
     */
    public final static int SERVER_STATE_CONNECTING = 0;
    public final static int SERVER_STATE_CONNECTED = 1;
    public final static int SERVER_STATE_DISCONNECTED = 2;
    public final static int SERVER_STATE_SERVER_DISCONNECTED = 3;
}
