/*
 * Runs the app as on a TV and reports the screen it ends on. Device replaces the context's
 * startService and bindService so that each service is built once, kept in services and driven on
 * the main looper. start() prepares the device and, when start.phone is set, stores a registration
 * for it. It then leaves touch mode, launches and runs the app, and prints the shown activity and
 * its visible text. Last, it draws the activity's window, with any shown dialog centred on top,
 * into a PNG.
 */
package com.pelverel.nvideo;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command's host (README, "Start"), not a test: Robolectric stands in for the TV. It
 * builds the manifest's application; this starts the launcher activity and does what Android does
 * for the app (TestApp.launch: the activities it starts, their results; Device: the services it
 * starts or binds), lets the main looper run for -Dstart.seconds, then prints the shown activity's
 * class and the visible text of its window (or of a shown dialog) and saves a screenshot to
 * target/start.png. With -Dstart.phone=NUMBER the TV is one on which NUMBER registered before.
 * Run it with: mvn test -Dtest=StartApp -Dstart.seconds=20 [-Dstart.phone=13900000000]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = StartApp.Device.class)
public class StartApp {
    /**
     * Keyed by service class name; an entry is made on the first start or bind and never removed,
     * so later calls reach the same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<>();
    /**
     * Counts starts across all services and passes each new value as the startId, so the first
     * start gets 1 and the second gets 2.
     */
    private static int starts;

    /** Services as Android runs them: one instance of each, created when first started or bound;
     * a start reaches onStartCommand, a bind onBind and then the caller's connection. */
    @Implements(className = "android.app.ContextImpl")
    public static class Device extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent intent) {
            // Posted rather than run at once, so the service runs on a later looper pass, after
            // the caller's current step.
            new Handler(Looper.getMainLooper()).post(
                    () -> service(intent).startCommand(0, ++starts));
            return intent.getComponent();
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // The connection gets the binder on a later looper pass; onBind runs again on every
            // bind, because the binder is not kept.
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(
                    intent.getComponent(), service(intent).get().onBind(intent)));
            return true;
        }
    }

    private static ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        // The first use builds the controller with the triggering intent and calls create once; a
        // named class that is not a Service fails in asSubclass with ClassCastException.
        if (!services.containsKey(name)) {
            try {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                services.put(name, Robolectric.buildService(type, intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(name).create();
        }
        return services.get(name);
    }

    @Test
    public void start() throws Exception {
        // The device: storage, an id, the native library folder, the call permissions, a player.
        TestApp.start();
        String phone = System.getProperty("start.phone");
        if (phone != null) {
            // Stored through the app's dispatcher, once it has bound the app's service.
            TestApp registration = TestApp.listen();
            registration.registeredDevice(phone);
            // Removed once the registration is stored, so it collects no answers during the run.
            ServerMessageDispatcher.getInstance().removeListener(registration);
        }
        // A TV is worked by its remote: no touch mode, focus moves.
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
                .setInTouchMode(false);
        TestApp.launch();
        // Long.getLong falls back to 20 when start.seconds is absent or not a number.
        TestApp.run(Long.getLong("start.seconds", 20));

        Activity shown = TestApp.shown();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that is no longer showing, so isShowing decides
        // whether it counts.
        boolean withDialog = dialog != null && dialog.isShowing();
        System.out.println("Shown: " + shown.getClass().getName()
                + (withDialog ? " with a dialog" : ""));
        List<String> texts = new ArrayList<String>();
        collectText((withDialog ? dialog.getWindow() : shown.getWindow()).getDecorView(), texts);
        System.out.println("Text: " + texts);
        // The screen: the activity's window with a shown dialog's window centred on it.
        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must have been laid out
        // during the run.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (withDialog) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog: a dialog 400 wide on a screen 960 wide is shifted by (960 - 400)
            // / 2 = 280.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                    (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void collectText(View view, List<String> texts) {
        // A hidden view and its whole subtree are skipped, because isShown is false for any view
        // under a hidden parent.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first, so texts keep the order of the view tree; for views that are not groups,
        // the loop condition stops at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectText(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
