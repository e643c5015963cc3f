/*
 * Discovers other app instances on the local network and keeps a concurrent map from each peer's
 * qid to its IP. listen starts a UDP receiver and a TCP server, each on its own thread; both split
 * incoming "ip/qid" text built by getData, record the sender through online, and answer peers
 * other than the local account. The UDP side answers by calling multicast, which broadcasts the
 * local data at most once per MULTICAST_TIME; the TCP side writes the local data back. check
 * contacts one known IP over TCP, and exit closes both listeners so that listen can start them
 * again.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.AppRunningInfo;
import org.fenvavia.ngn.utils.Log;
import com.pelverel.nvideo.kit.ToolKit;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static and the private constructor blocks instances, so there is one shared
 * neighbour map and one pair of listener sockets per class loader.
 */
final class NeighbourManager {
    
    private NeighbourManager() { }

    private static final String TAG = "NeighbourManager";
    private static final int PORT_MULTICAST = 8342;
    private static final int PORT_SERVER = 8341;
    private static ServerSocket mTcpListener;
    private static MulticastSocket mUdpListener;
    /**
     * 1000 * 60 * 10 = 600000 ms, the minimum gap between two broadcasts sent by multicast.
     */
    private static final int MULTICAST_TIME = 1000 * 60 * 10;
    /**
     * Starts at zero, so the first multicast call sends, because the current time is far beyond
     * 600000 ms.
     */
    private static long mLastTime;
    /**
     * Every read takes one 256-byte buffer or one datagram, so a longer payload is cut off at 256
     * bytes.
     */
    private static final int BUFFER_SIZE = 256;
    private static final char SEPARATOR_CHAR = '/';
    
    // 设置同一局域网IP的C段地址
    private static String LAN_IP_C = "192.168";

    // <qid, ip>
    private static ConcurrentHashMap<String, String> mNeighbours = 
        new ConcurrentHashMap<String, String>();

    /**
     * Does nothing for a null argument or an IP without the LAN_IP_C prefix. Otherwise a new
     * thread connects to PORT_SERVER, sends the local data and logs the single reply. The reply is
     * never passed to online, so check does not add the peer to the map.
     */
    public static void check(final String qid, final String ip) {
        if (qid == null || ip == null) {
            return;
        }
        if (ip.startsWith(LAN_IP_C)) {
            thread(new Runnable() {
                public void run() {
                    try {
                        Socket co = new Socket(ip, PORT_SERVER);
                        OutputStream os = co.getOutputStream();
                        String data = getData();
                        os.write(data.getBytes());
                        os.flush();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        InputStream is = co.getInputStream();
                        // One read is made, so a reply split across several TCP segments is only
                        // partly logged.
                        int len = is.read(buffer);
                        if (len > 0) {
                            String str = new String(buffer, 0, len);
                            Log.d(TAG, "check() receive=" + str);
                        }
                        os.close();
                        is.close();
                        co.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 获得用户ID和IP的组合值
     */
    private static String getData() {
        // Produces "ip/qid". Both listeners split at the first '/', so an IP never contains the
        // separator but a qid may.
        return ToolKit.getHostIp() + SEPARATOR_CHAR
            + AppRunningInfo.ACCOUNT_RELATIVE_QID;
    }

    /**
     * Stores only prefixed IPs. A repeat announcement for the same qid replaces the earlier IP.
     */
    private static void online(String qid, String ip) {
        if (qid == null || ip == null) {
            return;
        }
        if (ip.startsWith(LAN_IP_C)) {
            Log.d(TAG, "online() " + qid + ", " + ip);
            mNeighbours.put(qid, ip);
        }
    }

    /**
     * Removing a qid that is absent leaves the map unchanged.
     */
    public static void offline(String qid) {
        Log.d(TAG, "offline() " + qid);
        mNeighbours.remove(qid);
    }

    public static void multicast() {
        long now = System.currentTimeMillis();
        // Calls inside the ten-minute window return without sending. This limit bounds the replies
        // that listenUdp triggers.
        if (now - mLastTime > MULTICAST_TIME) {
            mLastTime = now;
            thread(new Runnable() {
                public void run() {
                    try {
                        String value = getData();
                        Log.d(TAG, "multicast() " + value);
                        // The packet goes to the limited broadcast address on PORT_MULTICAST from
                        // a socket on an ephemeral port, and that socket is closed after the one
                        // send.
                        DatagramPacket dp = new DatagramPacket(value.getBytes(), 
                                value.length(),
                                InetAddress.getByName("255.255.255.255"),
                                PORT_MULTICAST);
                        MulticastSocket mc = new MulticastSocket();
                        mc.send(dp);
                        mc.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Each listener starts only while its socket field is null. exit resets both fields so a later
     * listen call creates new sockets.
     */
    public static void listen() {
        listenUdp();
        listenTcp();
    }

    private static void listenUdp() {
        if (mUdpListener == null) {
            thread(new Runnable() {
                public void run() {
                    try {
                        mUdpListener = new MulticastSocket(PORT_MULTICAST);
                        while (true) {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                            mUdpListener.receive(dp);
                            String value = new String(dp.getData(), 0, dp.getLength());
                            Log.d(TAG, "multicastListen() " + value);
                            
                            int index = value.indexOf(SEPARATOR_CHAR);
                            if (index < 0) {
                                continue;
                            }
                            String qid = value.substring(index + 1);
                            String ip = value.substring(0, index);

                            online(qid, ip);

                            // This device also receives its own broadcast; the qid check stops it
                            // from answering itself.
                            if (!qid.equals(AppRunningInfo.ACCOUNT_RELATIVE_QID) 
                                    && ip.startsWith(LAN_IP_C)) {
                                multicast();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure ends the loop and the thread. This includes the exception
                        // raised when exit closes the socket during receive.
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }
    }

    private static void listenTcp() {
        if (mTcpListener == null) {
            thread(new Runnable() {
                public void run() {
                    try {
                        mTcpListener = new ServerSocket(PORT_SERVER);
                        while (true) {
                            Socket co = mTcpListener.accept();
                            byte[] buffer = new byte[BUFFER_SIZE];
                            InputStream is = co.getInputStream();
                            int len = is.read(buffer);
                            // A connection that sends nothing or closes at once is closed and the
                            // server waits for the next one.
                            if (len <= 0) {
                                is.close();
                                co.close();
                                continue;
                            }
                            String str = new String(buffer, 0, len);
                            Log.d(TAG, "serverListen() " + str);
                            
                            int index = str.indexOf(SEPARATOR_CHAR);
                            if (index < 0) {
                                is.close();
                                co.close();
                                continue;
                            }
                            String qid = str.substring(index + 1);
                            String ip = str.substring(0, index);
                            
                            online(qid, ip);

                            // Writing the local data back gives the reply that check reads on the
                            // other side.
                            if (!qid.equals(AppRunningInfo.ACCOUNT_RELATIVE_QID) 
                                    && ip.startsWith(LAN_IP_C)) {
                                Log.d(TAG, "serverListen() message feedback");
                                OutputStream os = co.getOutputStream();
                                os.write(getData().getBytes());
                                os.close();
                            }
                            co.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }
    }

    /**
     * Each call starts a separate thread that nothing else keeps track of.
     */
    private static void thread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Closing the sockets makes the blocked receive and accept calls throw, which stops both
     * listener threads. Errors from close are ignored.
     */
    public static void exit() {
        try {
            if (mUdpListener != null) {
                mUdpListener.close();
                mUdpListener = null;
            }
            if (mTcpListener != null) {
                mTcpListener.close();
                mTcpListener = null;
            }
        } catch (Exception e) {
        }
    }
}
