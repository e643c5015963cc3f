/*
 * Wraps one Paho Android MQTT client for a single client id. The constructor connects and blocks
 * until the broker answers, and tears the client down again if connecting throws. After every
 * completed connect or reconnect, the client subscribes to a topic equal to the client id and
 * reports the state to the MessageListener; non-empty incoming payloads reach the listener as
 * text. publish sends only while connected. disconnect detaches the listener and the callback
 * before it unsubscribes, then blocks until the broker disconnect finishes.
 */
package com.pelverel.nvideo.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.util.AppLog;

import java.util.concurrent.CountDownLatch;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

final class MqttConnection {
    private static final String MQTT_TAG = "MQTTConnection";
    private MqttAndroidClient mqttClient;
    /**
     * Each callback copies this into a local before the null check, because disconnect may set it
     * to null from another thread between the check and the call.
     */
    private MessageListener listener;
    /**
     * Used both as the MQTT client id and as the only topic that is subscribed to and unsubscribed
     * from.
     */
    private String clientId;

    public interface MessageListener {
        void onConnectionChanged(boolean isConnected);

        void onMessage(String message);
    }

    /**
     * Connects synchronously. If connect throws anything, the finally block still runs disconnect
     * so no half-built client is left behind, and the exception then reaches the caller.
     */
    MqttConnection(Context context, MessageListener listener, String clientId) throws MqttException {
        this.listener = listener;
        this.clientId = clientId;
        boolean isConnected = false;
        try {
            connect(context);
            isConnected = true;
        } finally {
            if (!isConnected) {
                disconnect();
            }
        }
    }

    /**
     * 连接MQTT(阻塞直到成功, 或出错)
     *
     * @param context MQTT上下文
     */
    private void connect(Context context) throws MqttException {
        String url = String.format("tcp://%s:%d", AppConfig.getMqttHost(), AppConfig.getMqttPort());
        mqttClient = new MqttAndroidClient(context, url, clientId);
        // The callback is set before connecting, so the first connectComplete also subscribes and
        // reports, not only later reconnects.
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                byte[] payload = message.getPayload();
                if (payload != null && payload.length > 0) {
                    // Decoded with the platform default charset.
                    String text = new String(payload);
                    AppLog.debug(MQTT_TAG, "publishArrived:" + topic + "|" + text);
                    MessageListener current = listener;
                    if (current != null) {
                        current.onMessage(text);
                    }
                }
            }

            @Override
            public void connectionLost(Throwable throwable) {
                AppLog.debugWithThrowable(MQTT_TAG, "connectionLost", throwable);
                MessageListener current = listener;
                if (current != null) {
                    current.onConnectionChanged(false);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }

            @Override
            public void connectComplete(boolean reconnect, String serverUri) {
                AppLog.debug(MQTT_TAG, "connectComplete, reconnect:" + reconnect + ", serverUri:" + serverUri);
                // Subscribing here restores the subscription after every automatic reconnect,
                // since a clean session makes the broker forget earlier subscriptions.
                subscribe(clientId);
                MessageListener current = listener;
                if (current != null) {
                    current.onConnectionChanged(true);
                }
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // With automatic reconnect the client redials on its own after connectionLost, and each
        // success goes through connectComplete again.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setKeepAliveInterval(AppConfig.getMqttKeepAlive());
        // The latch turns the asynchronous connect into a blocking call; the one-element arrays
        // carry the outcome out of the anonymous listener, which can only capture final variables.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] failed = new boolean[]{false};
        final Throwable[] failure = new Throwable[1];
        mqttClient.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                AppLog.debug(MQTT_TAG, "connect on success.");
                latch.countDown();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                AppLog.debug(MQTT_TAG, "connect on failure.");
                failure[0] = exception;
                failed[0] = true;
                latch.countDown();
            }
        });
        try {
            // An interrupt only prints the stack trace; the method then checks failed[0] as it
            // stands at that moment.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (failed[0]) {
            // A failure that is not an MqttException is wrapped, so callers only ever see
            // MqttException from here.
            throw failure[0] instanceof MqttException ? (MqttException) failure[0] : new MqttException(failure[0]);
        }
    }

    private void subscribe(final String topic) {
        if (!TextUtils.isEmpty(topic)) {
            try {
                // QoS 0, at most once; the outcome arrives asynchronously and is only logged.
                mqttClient.subscribe(topic, 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        AppLog.debug(MQTT_TAG, "subscribe, onSuccess, topic:" + topic);
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        AppLog.debugWithThrowable(MQTT_TAG, "subscribe, onFailure, topic:" + topic, exception);
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /** The listener hears nothing more, also from a callback that paho delivers late. */
    public void disconnect() {
        // Cleared first so that callbacks already running find null in their local copy and drop
        // the event.
        listener = null;
        try {
            if (null != mqttClient) {
                // Removing the callback stops further messageArrived, connectionLost and
                // connectComplete calls from reaching this object.
                mqttClient.setCallback((MqttCallback) null);
                mqttClient.unsubscribe(clientId);

                // As in connect, a latch blocks until the asynchronous disconnect reports back.
                final boolean[] success = new boolean[]{false};
                final CountDownLatch latch = new CountDownLatch(1);

                mqttClient.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        AppLog.debug(MQTT_TAG, "disconnect on success.");
                        success[0] = true;
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        AppLog.debug(MQTT_TAG, "disconnect on failure.");
                        success[0] = false;
                        latch.countDown();
                    }
                });

                latch.await();

                // Only a failed disconnect closes the client here.
                if (!success[0]) {
                    mqttClient.close();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Runs on every path, including an interrupted wait, so isConnected reports false
            // afterwards.
            mqttClient = null;
        }
    }

    /**
     * Drops the message without notice when not connected; it is sent with QoS 0, not retained, as
     * bytes in the default charset.
     */
    public void publish(String topic, String message) {
        if (isConnected()) {
            AppLog.debug(MQTT_TAG, "publishToTopic:" + topic  + '|' + message);
            try {
                mqttClient.publish(topic, message.getBytes(), 0, false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Null-tolerant comparison, so a null id matches a null clientId.
     */
    public boolean isClientId(String id) {
        return TextUtils.equals(id, clientId);
    }

    public boolean isConnected() {
        return null != mqttClient && mqttClient.isConnected();
    }
}
