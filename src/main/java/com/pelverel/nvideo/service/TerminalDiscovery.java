/*
 * Finds other terminals on the local network and takes connection requests from them, all through
 * static state. start records this device's description. One background thread then joins a
 * multicast group on DISCOVERY_PORT, announces the device and loops over received datagrams.
 * Another thread accepts TCP connections on the port below and reads one short message from each.
 * Both threads pass the sender address and text to a main-looper Handler, which registers devices,
 * notifies listeners and routes other message ids to dispatchConnection. setContext must come
 * first, since the group address is a string resource.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.tv.R;
import com.pelverel.nvideo.util.ToolKit;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TerminalDiscovery {


    /**
     * 发现设备消息
     */
    public static class DiscoveryMessage {
        public String localIp;// 本地ip
        public String deviceModel;// 设备型号
        public String relativeQid;// 家庭ID(机顶盒)
        public int terminalType;// 终端类型
        public int messageId;// 消息ID
        public boolean forceRefresh;// 强制刷新
        public long timestamp;// 时间戳

        /**
         * Returns null when the JSON does not parse or is empty. The two ints are unboxed from the
         * parsed map, so a missing message_id or terminal_type throws. force_refresh is not read
         * back, and timestamp is the receive time.
         */
        public static DiscoveryMessage fromJson(String json) {
            HashMap<String, Object> map = ServerMessage.fromJson(json, HashMap.class);
            DiscoveryMessage msg = null;
            if (null != map && !map.isEmpty()) {
                msg = new DiscoveryMessage();
                msg.messageId = (int) map.get("message_id");
                msg.terminalType = (int) map.get("terminal_type");
                msg.deviceModel = (String) map.get("devices_build_model");
                msg.relativeQid = (String) map.get("relative_qid");
                msg.localIp = (String) map.get("local_ip_address");
                msg.timestamp = System.currentTimeMillis();
            }
            return msg;
        }

        /**
         * The message id is passed in rather than stored, so the same local description can go out
         * as either DISCOVERY or DISCOVERY_RESPONSE.
         */
        public String toJson(int messageId) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("message_id", messageId);
            map.put("local_ip_address", localIp);
            map.put("terminal_type", terminalType);
            map.put("devices_build_model", deviceModel);
            map.put("relative_qid", relativeQid);
            map.put("force_refresh", forceRefresh);
            return ServerMessage.toJson(map);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares terminal type, IP, model and family id only; timestamp, message id and
            // forceRefresh are ignored, so two messages from one device at different times are
            // equal.
            boolean equal = false;
            if (null != obj) {
                DiscoveryMessage that = (DiscoveryMessage) obj;
                if (this.terminalType == that.terminalType && this.localIp.equals(that.localIp) &&
                        this.deviceModel.equals(that.deviceModel) && this.relativeQid.equals(that.relativeQid)) {
                    equal = true;
                }
            }
            return equal;
        }
    }

    /**
     * 发现设备监听器
     */
    public interface DiscoveryListener {

        /**
         * 设备列表改变回调
         *
         * @param devices 设备信息列表
         */
        void onDevicesChanged(Map<String, DiscoveryMessage> devices);


        /**
         * Called only on terminals that are not TV terminals, for messages whose id is neither
         * DISCOVERY nor DISCOVERY_RESPONSE.
         */
        void onDeviceFound(String ip, DiscoveryMessage msg);
    }

    /**
     * Needs start to have set localInfo; the packet is sent on a new thread.
     */
    public static void sendDiscovery() {
        sendPacket(localInfo.toJson(DISCOVERY));
    }

    /**
     * UDP multicast uses this port; the TCP server listens on DISCOVERY_PORT - 1, that is 8341.
     */
    private static final int DISCOVERY_PORT = 8342;
    private static final int DISCOVERY = 1;
    private static final int DISCOVERY_RESPONSE = 2;


    /**
     * Handler message codes, kept apart from the discovery message ids above.
     */
    private static final int MSG_RECEIVED = 10000;
    private static final int MSG_DEVICES_CHANGED = 10001;

    private static Context context;
    private static MulticastSocket multicastSocket;
    private static InetAddress multicastAddress;
    private static ServerSocket tcpServer;

    private static DiscoveryMessage localInfo;
    /**
     * Keyed by sender IP, so a later message from the same address replaces the earlier entry.
     * Concurrent because listeners receive this live map, not a copy.
     */
    private static Map<String, DiscoveryMessage> devices = new ConcurrentHashMap<String, DiscoveryMessage>();
    /**
     * Created lazily by openMulticast and set to null by stop; MessageCallback checks it to ignore
     * messages delivered after stop.
     */
    private static Handler handler;
    /**
     * Iterated on the main thread by notifyDevicesChanged and dispatchConnection.
     */
    private static List<DiscoveryListener> listeners = new LinkedList<DiscoveryListener>();


    /**
     * 设置上下文, 供TV端跳转使用
     */
    public static void setContext(Context context) {
        TerminalDiscovery.context = context;
    }

    /**
     * 开始发现设备
     */
    public static void start() {
        // localInfo is rebuilt on every start from the current IP, model, family id and terminal
        // type.
        localInfo = new DiscoveryMessage();
        localInfo.localIp = ToolKit.getLocalIpAddress();
        localInfo.deviceModel = Build.MODEL;
        localInfo.relativeQid = ShareState.relativeQid;
        localInfo.terminalType = AppConfig.getTerminalType();
        localInfo.forceRefresh = false;
        localInfo.timestamp = System.currentTimeMillis();

        // Both servers run on their own threads, so start returns at once.
        startMulticastListener();
        startTcpServer();
    }

    /**
     * 结束发现设备
     */
    public static void stop() {
        // Closing the sockets makes the blocked receive and accept calls throw, which ends both
        // loops through their catch blocks. devices and listeners are also cleared, so listeners
        // must be added again after the next start.
        try {
            if (null != multicastSocket) {
                multicastSocket.close();
                multicastSocket = null;
            }
            if (null != tcpServer) {
                tcpServer.close();
                tcpServer = null;
            }
            localInfo = null;
            multicastAddress = null;
            handler = null;
            devices.clear();
            listeners.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Each call starts a fresh thread; nothing is pooled.
     */
    private static void runAsync(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * 发送UDP数据报文
     *
     * @param content 消息内容
     */
    private static void sendPacket(final String content) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opens the shared socket on first use, so a packet can go out even before the
                    // listener thread has run; any failure, including a socket that could not
                    // open, drops the packet silently.
                    openMulticast();
                    byte[] dataBuffer = content.getBytes();
                    DatagramPacket packet = new DatagramPacket(dataBuffer, dataBuffer.length, multicastAddress, DISCOVERY_PORT);
                    multicastSocket.send(packet);
                } catch (Exception e) {
                }
            }
        });
    }

    private static class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages still queued when stop cleared the handler are swallowed.
            if (null == handler) {
                return true;
            }
            try {
                switch (msg.what) {
                    case MSG_RECEIVED:
                        // Element 0 is the sender address, element 1 the received text.
                        String[] result = (String[]) msg.obj;
                        String ip = result[0];
                        DiscoveryMessage message = DiscoveryMessage.fromJson(result[1]);
                        if (null == message) {
                            return true;
                        }
                        switch (message.messageId) {
                            case DISCOVERY:
                                // A DISCOVERY from an accepted device is answered with
                                // DISCOVERY_RESPONSE. Responses are only registered, never
                                // answered, so the exchange stops after one round.
                                if (registerDevice(message)) {
                                    handler.sendEmptyMessage(MSG_DEVICES_CHANGED);
                                    sendPacket(localInfo.toJson(DISCOVERY_RESPONSE));
                                }
                                break;
                            case DISCOVERY_RESPONSE:
                                registerDevice(message);
                                // Listeners are notified even when registerDevice rejected the
                                // response.
                                handler.sendEmptyMessage(MSG_DEVICES_CHANGED);
                                break;
                            default:
                                dispatchConnection(ip, message);
                                break;
                        }
                        return true;
                    case MSG_DEVICES_CHANGED:
                        notifyDevicesChanged();
                        return true;
                }
            } catch (Exception e) {
            }
            // Unknown handler codes and any exception return false.
            return false;
        }
    }

    /**
     * 连接机顶盒
     *
     * @param ip  远程IP
     * @param msg 消息
     */
    private static void dispatchConnection(String ip, DiscoveryMessage msg) {
        // A TV terminal opens an activity with the requester's address as remote_ip; other
        // terminals only tell their listeners. FLAG_ACTIVITY_NEW_TASK is needed because context
        // need not be an Activity.
        if (AppConfig.isTvTerminal()) {
            try {
                Intent intent = new Intent(context, NVideoContext.getInstance().getActivityClass(13));
                intent.putExtra("remote_ip", ip);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            for (DiscoveryListener listener : listeners) {
                listener.onDeviceFound(ip, msg);
            }
        }
    }

    /**
     * 注册设备
     *
     * @param message 设备信息
     */
    private static boolean registerDevice(DiscoveryMessage message) {
        String ip = message.localIp;
        // Checked against the local IP at arrival time, so this device's own multicast echo is
        // ignored.
        if (TextUtils.isEmpty(ip) || ip.equals(ToolKit.getLocalIpAddress())) {
            // 跳过与本机地址相同的设备
            return false;
        }
        // When this device has type 0, other type-0 devices are skipped, e.g. a type-2 sender is
        // registered and a type-0 sender is not; any other local type registers every device.
        if (AppConfig.getTerminalType() == 0) {
            if (message.terminalType == 0) {
                // 跳过TV端设备
                return false;
            } else {
                // 注册设备
                devices.put(ip, message);
                return true;
            }
        }
        devices.put(ip, message);
        return true;
    }

    /**
     * 通知设备列表改变
     */
    private static void notifyDevicesChanged() {
        for (DiscoveryListener listener : listeners) {
            listener.onDevicesChanged(devices);
        }
    }

    /**
     * 打开UDP组播
     */
    private static void openMulticast() {
        // Does nothing while a socket exists. Also creates the handler on the main looper, so all
        // message handling and listener calls run on the main thread.
        if (null == multicastSocket) {
            if (null == handler) {
                handler = new Handler(Looper.getMainLooper(), new MessageCallback());
            }
            try {
                multicastAddress = InetAddress.getByName(context.getString(R.string.discovery_group_address));
                multicastSocket = new MulticastSocket(DISCOVERY_PORT);
                multicastSocket.joinGroup(multicastAddress);
                multicastSocket.setTimeToLive(255);
                multicastSocket.setBroadcast(true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 启动UDP组播监听
     */
    private static void startMulticastListener() {
        // Skipped while a socket is open, so a repeated start does not add a second listener
        // thread.
        if (null == multicastSocket) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        openMulticast();
                        sendDiscovery();
                        // The loop ends when stop closes or nulls the socket. Each datagram is
                        // read into a fresh 256-byte buffer, so longer packets are cut to 256
                        // bytes.
                        while (null != multicastSocket && !multicastSocket.isClosed()) {
                            byte[] buffer = new byte[256];
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            multicastSocket.receive(packet);
                            String content = new String(packet.getData(), 0, packet.getLength());
                            // Decoded with the default charset and passed to the main thread as a
                            // two-element array.
                            handler.obtainMessage(MSG_RECEIVED, new String[]{packet.getAddress().getHostAddress(), content}).sendToTarget();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * 启动TCP服务端
     */
    private static void startTcpServer() {
        // 监听TCP连接请求
        if (null == tcpServer) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    try {
                        tcpServer = new ServerSocket(DISCOVERY_PORT - 1);
                        while (null != tcpServer && !tcpServer.isClosed()) {
                            Socket client = tcpServer.accept();
                            byte[] buffer = new byte[256];
                            InputStream inputStream = client.getInputStream();
                            // Each connection gets one read of up to 256 bytes and is then closed,
                            // so a sender's message must arrive in a single read.
                            int size = inputStream.read(buffer);
                            // A read of zero bytes or end of stream means no message; the stream
                            // and socket are closed.
                            if (size > 0) {
                                String content = new String(buffer, 0, size);
                                handler.obtainMessage(MSG_RECEIVED, new String[]{client.getInetAddress().getHostAddress(), content}).sendToTarget();
                                client.close();
                            } else {
                                inputStream.close();
                                client.close();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
