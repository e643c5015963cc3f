/*
 * Receives MINA session events for the server connection and keeps the current session and a state
 * code. It relays state changes and decoded messages to one ServerConnectionListener. Opened,
 * closed, exception and interrupted events all pass through onStateChanged(), which stores the new
 * state and notifies the listener. sendServerMessage() writes through the stored session, and
 * release() closes the session and drops the listener.
 */
package com.pelverel.nvideo.service;

import com.pelverel.nvideo.config.ConfigOfApplication;
import org.fenvavia.ngn.utils.Log;

import java.io.IOException;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.util.Base64;

/**
 * @brief 连接服务器回调接口
 */
final class ServerConnectorHandler extends IoHandlerAdapter {
    
    private static final String TAG = "ServerConnectorHandler";
    private ServerConnectionListener mListener;
    private IoSession mSession;// 会话信息
    /**
     * Stays SERVER_STATE_CONNECTING until the first event changes it.
     */
    private int mState = ServerConstants.SERVER_STATE_CONNECTING;// 服务器连接状态
    
	public ServerConnectorHandler() {
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		mSession = session;
		Log.d(TAG, "sessionOpened()");
        onStateChanged(ServerConstants.SERVER_STATE_CONNECTED);
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
	    mSession = null;
	    Log.d(TAG, "sessionClosed()");
        onStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		Log.d(TAG, "exceptionCaught()");
		cause.printStackTrace();
		if (mSession != null) {
		    mSession.close(true);
		}
        // Both the stored and the given session are closed immediately. The close later arrives as
        // sessionClosed(), which reports disconnected again.
        session.close(true);
        onStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		Log.d(TAG, "messageReceived() (this.session == session)="
		        + (mSession == session));
		String info =String.valueOf(message);
        // Matched without trimming, unlike the keep-alive factory. Anything else is decoded from
        // Base64 and then read as UTF-8 text.
        if (info.equals("HEARTBEATRESPONSE")){
            return;
        }
        byte[] bt = Base64.decodeBase64(info.getBytes()); 
        String decodeInfo=new String(bt,"utf-8");
        
        if(ConfigOfApplication.isDebug()) {
        	Log.i(TAG, "messageReceived-===" + decodeInfo);
        }
        
        if (mListener != null) {
            mListener.onMessageReceived(decodeInfo);
        }
	}
	
	/**
     * 发送信息
     * 
     * @param msg 消息
     * @return 是否发送成功
     * @throws IOException
     */
    public boolean sendServerMessage(String msg) throws IOException {
        boolean rst = false;
        if (mSession == null) {
            Log.d(TAG, "sendServerMessage() session=null");
            onStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);
        } else {
            // MINA writes asynchronously, so true means the message was queued, not delivered.
            mSession.write(msg);
            rst = true;
        }
        return rst;
    }
    
    /**
     * 是否已成功连接上服务器
     */
    public boolean isConnected() {
        Log.d(TAG, "isConnected() session=" + (mSession != null) + ", mState=" + mState);
        // Needs both a stored session and the CONNECTED state.
        return mSession != null && ServerConstants.SERVER_STATE_CONNECTED == mState;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        if (mSession != null) {
            // After this, state changes on this handler no longer reach any listener.
            mSession.close(true);
            mSession = null;
        }
        mListener = null;
    }
    
    /**
     * 服务器状态发生改变
     * 
     * @param state 新的状态
     */
    private void onStateChanged(int state) {
        Log.d(TAG, "onStateChanged() " + mState + ", " + state);
        if (mState == state && ServerConstants.SERVER_STATE_DISCONNECTED != state) {
        }
        // Every call stores the state and notifies the listener, including repeats of the current
        // state.
        mState = state;
        Log.d(TAG, "onStateChanged() " + mListener);
        // 通知监听者
        if (mListener != null) {                                                                                                                           
            mListener.onServerStateChanged(mState);
        }
    }

    /**
     * 连接中断
     */
    public void onConnectionInterrupted() {
        Log.d(TAG, "onConnectionInterrupted() mState=" + mState);
        onStateChanged(ServerConstants.SERVER_STATE_DISCONNECTED);
    }

    public void setListener(ServerConnectionListener listener) {
        this.mListener = listener;
    }
    
    /**
     * Clears whatever listener is set, whatever the argument.
     */
    public void removeListener(ServerConnectionListener listener) {
        this.mListener = null;
    }
    
    /**
     * Callbacks come both from MINA session events and from the thread blocked in
     * ServerConnector.connect().
     */
    public interface ServerConnectionListener {
        /**
         * 服务器状态改变
         * 
         * @param state 新的状态
         */
        void onServerStateChanged(int state);

        /**
         * 收到服务器的消息
         * 
         * @param message 消息
         */
        void onMessageReceived(String message);
    }
}
