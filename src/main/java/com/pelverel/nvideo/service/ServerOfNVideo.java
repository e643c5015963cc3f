/*
 * Sends messages to the server and opens the server connection on a helper thread. Each
 * sendMessage overload builds a message map through ServerMessage. sendServerMessage then queues
 * the map under the class lock, and sendMessageAction polls it, turns it into JSON, Base64-encodes
 * it and passes it to the shared ServerConnector. connectInThread records the listener and, when
 * no connecting thread is running, starts one that creates that connector. decodeToMessage turns
 * received JSON text back into a typed message.
 */
package com.pelverel.nvideo.service;

import android.os.Looper;

import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.util.Base64;

/**
 * 向服务器发送消息的唯一入口
 * 
 */
public final class ServerOfNVideo {

	final static String DEFAULT_RECEIVE_ID = "0";
	private final static String TAG = "ServerOfNVideo";

	/**
	 * Each send offers one map and then polls one, so the queue normally holds at most one message
	 * between calls.
	 */
	private static ConcurrentLinkedQueue<HashMap<String, Object>> messageQueue = new ConcurrentLinkedQueue<HashMap<String, Object>>();

	private static ServerConnector mServerConnector;

	private ServerOfNVideo() {
	}

	/**
	 * Returns false when no connector exists yet or when the connector reports that the send
	 * failed. message.getBytes() uses the platform default charset.
	 */
	private static boolean sendMessageAction() {
		boolean isHandleMessageSuccess = true;
		try {
			HashMap<String, Object> serverMessage = messageQueue.poll();
			String message = ServerMessage.getJsonInfo(serverMessage);
			Log.i(TAG, "sendMessageAction() " + message);
			// Base64 output is plain ASCII, so reading those bytes as UTF-8 gives the same text
			// back.
			message = new String(Base64.encodeBase64(message.getBytes()), "utf-8");
			isHandleMessageSuccess = null == mServerConnector ? false : mServerConnector.sendServerMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isHandleMessageSuccess;
	}

	private static ServerConnectorHandler.ServerConnectionListener mConnectListener;
	/**
	 * Null means no connection attempt is running, which lets connectInThread start a new one.
	 */
	private static Thread mConnectingThread;

	/**
	 * Passes isReconnect as true through to ServerConnector.connectToServer.
	 */
	public static boolean reconnectInThread(ServerConnectorHandler.ServerConnectionListener cl) {
		return connectInThread(cl, true);
	}

	/**
	 * 在辅助线程中连接服务器
	 * 
	 * @param cl
	 *            连接监听器
	 * @return 总是返回true
	 */
	public static boolean connectInThread(ServerConnectorHandler.ServerConnectionListener cl) {
		return connectInThread(cl, false);
	}

	private static boolean connectInThread(final ServerConnectorHandler.ServerConnectionListener cl,
			final boolean isReconnect) {
		// The listener is stored even when a thread is already running, because that thread reads
		// mConnectListener only when it calls connectToServer.
		mConnectListener = cl;
		if (null == mConnectingThread) {

			mConnectingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 首次连接时为本线程准备Looper
					if (null == mServerConnector) {
						Log.d(TAG, "connectInThread() Looper.prepare()");
						Looper.prepare();
					}
					mServerConnector = ServerConnector.connectToServer(ConfigOfApplication.getTcpServerIp(),
							ConfigOfApplication.getTcpServerPort(), mConnectListener, isReconnect);
					// Clearing the field after connectToServer returns allows the next
					// connectInThread call to start a fresh thread.
					mConnectingThread = null;
					Log.d(TAG, "connectInThread() end.");
				}
			});
			mConnectingThread.start();
		}
		return true;
	}

	/**
	 * Synchronized so that concurrent senders run their offer and poll pairs one at a time.
	 */
	private synchronized static boolean sendServerMessage(HashMap<String, Object> serverMessage) {
		boolean isSuccess = true;
		try {
			messageQueue.offer(serverMessage);
			sendMessageAction();
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * The connector has already taken the Base64 off, so the text is the message's JSON.
	 */
	public static <T> T decodeToMessage(String text, Class<T> type) {
		return ServerMessage.fromJson(text, type);
	}

	/**
	 * Called for every message that the server sends down.
	 */
	public static void onMessageReceived(int msg) {
		Log.d(TAG, "onMessageReceived() " + msg);
	}

	/**
	 * receiverId and data go into the map built by ServerMessage.createServerMessage.
	 */
	public static boolean sendMessage(final int msg, final String receiverId, final Map<String, Object> data) {
		return sendServerMessage(ServerMessage.createServerMessage(Integer.valueOf(msg), receiverId, data));
	}

	public static boolean sendMessage(final int msg) {
		HashMap<String, Object> serverMessage = ServerMessage.createServerMessage(Integer.valueOf(msg));
		return sendServerMessage(serverMessage);
	}

	/**
	 * Uses DEFAULT_RECEIVE_ID, "0", as the receiver.
	 */
	public static boolean sendMessage(final int msg, final Map<String, Object> data) {
		return sendMessage(msg, DEFAULT_RECEIVE_ID, data);
	}
}
