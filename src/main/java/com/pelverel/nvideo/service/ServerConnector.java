/*
 * Keeps a single connection to the server through Apache MINA. connectToServer() keeps one static
 * instance, releases the previous connector, records the target unless reconnecting, and calls
 * connect(). connect() builds a connector with a text codec, a keep-alive filter and a
 * ServerConnectorHandler, then blocks until the attempt ends and, on success, until the session
 * closes. State changes reach the ServerConnectionListener both through the handler and directly
 * from this class. changeHeartBeatInterval() retunes the keep-alive of the current connector.
 */
package com.pelverel.nvideo.service;

import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.service.ServerConnectorHandler.ServerConnectionListener;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 连接服务器
 */
final class ServerConnector {

    private static final String TAG = "ServerConnector";

    private NioSocketConnector mConnector;// 网络连接引擎
    private ServerConnectorHandler mConnectorHandler;// 网络事件处理器
    private KeepAliveFilter mHeartBeat;// 心跳机制
    private static final String HEARTBEAT = "heartbeat";

    /**
     * The last target and listener given with isReconnect false; reconnect() reuses them.
     * connect() and the timeout handler notify mListener directly.
     */
    private static String mServerIp;
    private static int mServerPort;
    private static ServerConnectionListener mListener;

    // 默认的心跳机制
    private static final String HEARTBEATREQUEST = "HEARTBEATREQUEST";
    private static final String HEARTBEATRESPONSE = "HEARTBEATRESPONSE";

    // 设置空闲超时--不宜设的太小, 好比人的脉搏
    protected static int IDEL_TIMEOUT_FACTOR = 3;

    private static ServerConnector serverConnector = null;

    /**
     * 获得连接服务器
     */
    public static ServerConnector getServerConnector() {
        // Returns null until connectToServer() has run once.
        return serverConnector;
    }

    /**
     * 向服务器发送信息
     * 
     * @param message 消息
     * @return 是否发送成功
     */
    public boolean sendServerMessage(String message) {
        boolean rst = false;
        // If release() has cleared the handler, the resulting exception is caught and false is
        // returned, the same result as when no session is open.
        try {
            rst = mConnectorHandler.sendServerMessage(message);
        } catch (Exception e) {
        }
        return rst;
    }

    /**
     * 释放连接资源
     */
    public static void release() {
        // Requires serverConnector to exist; connectToServer() creates it before calling here. The
        // heartbeat filter is removed from the chain before the connector is disposed. All three
        // fields are cleared so that connect() and changeHeartBeatInterval() build new ones. If a
        // step throws, the fields after it keep their old values.
        if (serverConnector.mConnector != null) {
            try {
                serverConnector.mConnector.getFilterChain().remove(HEARTBEAT);
                serverConnector.mConnector.dispose();                
                serverConnector.mConnector = null;
                serverConnector.mConnectorHandler.release();
                serverConnector.mConnectorHandler = null;
                serverConnector.mHeartBeat.destroy();
                serverConnector.mHeartBeat = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 重连服务器
     */
    public static void reconnect() {
        // Blocks like connectToServer(). The stored arguments are passed in, and isReconnect true
        // keeps them from being overwritten.
        connectToServer(mServerIp, mServerPort, mListener, true);
    }

    /**
     * 创建连接到服务器
     * 
     * @param ip
     * @param port
     * @param cl
     * @param isReconnect 是否为重连
     * @return
     */
    public static ServerConnector connectToServer(String ip, int port,
            ServerConnectionListener cl, boolean isReconnect) {
        if (serverConnector == null) {
            serverConnector = new ServerConnector();
        }
        release();// 释放上次的连接资源
        if (!isReconnect) {
            mServerIp = ip;
            mServerPort = port;
            mListener = cl;
        }
        // Runs on the caller's thread and returns only when the attempt fails or the established
        // session closes, so the calling thread is held for the whole connection.
        serverConnector.connect(ip, port, cl);
        return serverConnector;
    }

    /**
     * 连接服务器
     */
    private synchronized void connect(String ip, int port,
            ServerConnectionListener cl) {
        Log.d(TAG, "connect() ip=" + ip + ", port=" + port + ", connector="
                + (mConnector == null || mConnector.isDisposed()));
        // After release() mConnector is null, so every connectToServer() call rebuilds the
        // connector, handler and filters here.
        if (mConnector == null || mConnector.isDisposed()) {
            mConnector = new NioSocketConnector();
            SocketSessionConfig socketSessionConfig = mConnector
                    .getSessionConfig();

            // Leaves Nagle's algorithm on; the read buffer is 4096 * 1024 = 4,194,304 bytes.
            socketSessionConfig.setTcpNoDelay(false);
            socketSessionConfig.setReadBufferSize(4096 * 1024);
            mConnectorHandler = new ServerConnectorHandler();// 添加网络事件处理器
            mConnectorHandler.setListener(cl);
            // The codec is added first and the heartbeat filter after it, so keep-alive checks see
            // decoded messages.
            mConnector.getFilterChain().addLast(
                    "protocol",
                    new ProtocolCodecFilter(new CommunicateCodecFactory(Charset
                            .forName("UTF-8"), LineDelimiter.WINDOWS,
                            LineDelimiter.AUTO)));

            // Creates the keep-alive filter and appends it after the codec, now that mConnector
            // exists.
            changeHeartBeatInterval(PowerStrategy.TIME_INTERVAL_HEARTBEAT_IDLE);// 默认使用空闲时的心跳频率

            mConnector.setHandler(mConnectorHandler);
            mConnector.setConnectTimeout(4000);// 连接超时为4秒
        }
        IoSession session = null;
        try {
            ConnectFuture future = mConnector.connect(new InetSocketAddress(
                    ip, port));
            // Blocks until the attempt succeeds, fails or reaches the 4 s timeout.
            future.awaitUninterruptibly();
            session = future.getSession();
            // A failed or timed-out attempt leaves the session null and reports
            // SERVER_STATE_DISCONNECTED to the stored listener.
            if (session == null) {
                Log.d(TAG, "session=null---->" + (session == null));

                if (mListener != null) {
                    mListener.onServerStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);// 服务器状态发生改变
                }
            }
        } catch (RuntimeIoException e) {
            // A RuntimeIoException is reported as SERVER_STATE_SERVER_DISCONNECTED, not as the
            // plain disconnected state.
            if (mListener != null) {
                mListener.onServerStateChanged(ServerConstants.SERVER_STATE_SERVER_DISCONNECTED);// 服务器状态发生改变
            }
        } catch (Exception e) {
                try {
                    // Other failures go through the handler as a closed session. This clears its
                    // session and reports SERVER_STATE_DISCONNECTED to the handler's listener.
                    mConnectorHandler.sessionClosed(null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
        }

        if (session != null) {
            CloseFuture closeFuture = session.getCloseFuture();
            // Holds this thread for the session's whole life; the interruption is reported only
            // after the session closes.
            closeFuture.awaitUninterruptibly();
            // The session's own handler: release() may have cleared the field meanwhile.
            ((ServerConnectorHandler) session.getHandler()).onConnectionInterrupted();
        }
    }

    /**
     * Creates the keep-alive filter once and adds it to the chain under HEARTBEAT if it is
     * missing. Then it sets the connector's both-idle time and the filter's request interval. With
     * no connector, only the filter changes. Errors are printed and swallowed.
     */
    public void changeHeartBeatInterval(int interval) {
        try {
            if (mHeartBeat == null) {
                // Set handler
                KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
                KeepAliveRequestTimeoutHandler heartBeatHandler = new KeepAliveRequestTimeoutHandlerImpl();
                mHeartBeat = new KeepAliveFilter(heartBeatFactory,
                        IdleStatus.BOTH_IDLE, heartBeatHandler);
                mHeartBeat.setForwardEvent(true);
            }
            if (mConnector != null && !mConnector.getFilterChain().contains(HEARTBEAT)) {
                mConnector.getFilterChain().addLast(HEARTBEAT, mHeartBeat);
            }
            if (mConnector != null) {
                Log.d(TAG, "changeHeartBeatInterval() interval=" + interval);
                // IDEL_TIMEOUT_FACTOR times the interval: a 30 s heartbeat gives 3 * 30 = 90 s.
                mConnector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
                        IDEL_TIMEOUT_FACTOR * interval);
            }
            mHeartBeat.setRequestInterval(interval);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // -----------------------------------------------------------
    private static class KeepAliveMessageFactoryImpl implements
            KeepAliveMessageFactory {
        /**
         * The ping is the plain HEARTBEATREQUEST text line.
         */
        @Override
        public Object getRequest(IoSession session) {
            return HEARTBEATREQUEST;
        }

        /**
         * Returning null means no answer is sent when a HEARTBEATREQUEST arrives from the server.
         */
        @Override
        public Object getResponse(IoSession session, Object request) {
            return null;
        }

        /**
         * Both checks trim the message, so surrounding whitespace still matches.
         */
        @Override
        public boolean isRequest(IoSession session, Object message) {
            return message.toString().trim().equals(HEARTBEATREQUEST);
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            return message.toString().trim().equals(HEARTBEATRESPONSE);
        }
    }

    // --------------------------------------------------------
    private static class KeepAliveRequestTimeoutHandlerImpl implements
            KeepAliveRequestTimeoutHandler {

        /**
         * Closes the session at once and reports the disconnect directly. Closing also ends the
         * wait in connect(), which then reports a disconnect through the session's handler, so the
         * listener can hear it twice.
         */
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter filter,
                IoSession session) throws Exception {
            Log.d(TAG, "Heartbreak timeout");
            session.close(true);

            if (mListener != null) {
                mListener.onServerStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);// 服务器状态发生改变
            }
        }
    }
}
