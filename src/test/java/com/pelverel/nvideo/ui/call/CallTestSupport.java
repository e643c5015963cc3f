package com.pelverel.nvideo.ui.call;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.pelverel.nvideo.BoardVariantContext;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.VideoServiceCallback;
import com.pelverel.nvideo.service.NVideoServiceTv;

import java.lang.reflect.Field;
import java.time.Duration;

import org.eclipse.paho.android.service.MqttService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the program as NVideoAppTv does, with the NVideo service bound to the dispatcher as
 * Android's bindService would do it, and runs SipService as the screens start it.
 */
public final class CallTestSupport {
    public static Application app;
    private static ServiceController<SipService> sip;

    private CallTestSupport() {
    }

    /**
     * Starts the program on a device with an id; the app's library folder is one the JVM has
     * (Robolectric gives neither).
     */
    public static Application start() {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
        // The program's context, as NVideoAppTv.onCreate makes it, once for each test application.
        if (!(NVideoContext.getInstance() instanceof BoardVariantContext)
                || NVideoContext.getContext() != app) {
            new BoardVariantContext(app, true);
        }
        return app;
    }

    public static Application startApp() throws Exception {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent mqttIntent = new Intent().setClassName(app, MqttService.class.getName());
        MqttService mqtt = Robolectric.buildService(MqttService.class, mqttIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqttIntent,
                new ComponentName(app, MqttService.class), mqtt.onBind(mqttIntent));
        Intent intent = new Intent("com.pelverel.nvideo.service.NVideoService").setClass(app, NVideoServiceTv.class);
        NVideoServiceTv service = Robolectric.buildService(NVideoServiceTv.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, NVideoServiceTv.class), binder);
        // The dispatcher is one for the process: a later test hands it its service as a bind would.
        Field connection = ServerMessageDispatcher.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(ServerMessageDispatcher.getInstance())).onServiceConnected(
                new ComponentName(app, NVideoServiceTv.class), binder);
        return app;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the SipService that the screen under test asked for, until it has registered. */
    public static SipService runSipService() {
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !SipService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        sip = Robolectric.buildService(SipService.class, start).create().startCommand(0, 1);
        idle(1000);
        return sip.get();
    }

    public static void stopSipService() {
        if (sip != null) {
            sip.destroy();
            sip = null;
        }
        NgnAVSession.releaseAllSessions();
        idle(100);
    }

    /** A message of the MQTT server (a relative's or the meeting server's), as the bound service
     * hands it to the dispatcher. */
    public static void mqtt(String json) throws Exception {
        Field field = ServerMessageDispatcher.class.getDeclaredField("serviceCallback");
        field.setAccessible(true);
        ((VideoServiceCallback) field.get(ServerMessageDispatcher.getInstance())).onTextChanged(json);
        idle(1500);
    }

    /** The active call to the uri, or null. */
    public static NgnAVSession callTo(String uri) {
        for (NgnAVSession session : NgnAVSession.getSessions().values()) {
            if (uri.equals(session.getRemotePartyUri()) && session.isActive()) {
                return session;
            }
        }
        return null;
    }
}
