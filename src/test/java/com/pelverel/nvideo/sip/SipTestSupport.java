package com.pelverel.nvideo.sip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelverel.nvideo.BoardVariantContext;
import com.pelverel.nvideo.NVideoContext;
import com.pelverel.nvideo.ServerMessageDispatcher;

import java.lang.reflect.Field;
import java.time.Duration;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationSentEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the program's context as NVideoAppTv does and logs in to SIP as the login screens do.
 * Robolectric makes a new Application for each test while SipManager lives for the process, so
 * its event receiver is registered again on the test's Application, as a process start would.
 */
final class SipTestSupport {
    static Application app;
    private static ServiceController<NVideoSipConnection> service;

    static Application startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (NVideoContext.getInstance() == null || NVideoContext.getContext() != app) {
            new BoardVariantContext(app, true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The dispatcher lives for the JVM: a service that another test bound to it is not this
        // test's, whose program has no NVideo service bound yet.
        Field bound = ServerMessageDispatcher.class.getDeclaredField("serviceBound");
        bound.setAccessible(true);
        bound.set(ServerMessageDispatcher.getInstance(), false);
        Field field = SipManager.class.getDeclaredField("eventReceiver");
        field.setAccessible(true);
        BroadcastReceiver receiver = (BroadcastReceiver) field.get(SipManager.getInstance());
        if (shadowOf(app).getReceiversForIntent(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT))
                .contains(receiver)) {
            return app;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        filter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        filter.addAction(NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT);
        app.registerReceiver(receiver, filter);
        return app;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the SIP service with an account as the login does, and lets it register. */
    static NVideoSipConnection logIn(String account) {
        NVideoSipConnection.startSipService(app, "86", account, "secret", null, "127.0.0.1", 5060,
                false, false, null);
        Intent start = shadowOf(app).getNextStartedService();
        while (!NVideoSipConnection.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        service = Robolectric.buildService(NVideoSipConnection.class, start).create().startCommand(0, 1);
        idle(1000);
        return service.get();
    }

    /** Stops the SIP service of the test, which signs out and ends its calls. */
    static void logOut() {
        if (service != null) {
            service.destroy();
            service = null;
            idle(100);
        }
    }

    /** What a SIP peer does: an INVITE from account arrives at this device. */
    static NgnAVSession callFrom(String account) {
        NgnSipStack stack = NgnEngine.getInstance().getSipService().getSipStack();
        NgnAVSession session = NgnAVSession.receiveCall(stack, "sip:" + account + "@127.0.0.1",
                NgnMediaType.AudioVideo);
        idle(1500);
        return session;
    }
}
