/*
 * Sets up the device and drives the app for the tests, mostly through static state in this class
 * plus one listener instance per test. start() fills in what Robolectric lacks. Building an
 * instance binds MqttService and NVideoServiceTv, hands the service binder to the process-wide
 * ServerMessageDispatcher and adds the instance as a listener, whose answers collect in answers
 * and failures. register, logIn and registeredDevice send requests and wait with answer(). waitFor
 * and run drive the main looper and call host(), which, once launch() has set launched, opens the
 * activities the app started and closes finished ones with their results.
 */
package com.pelverel.nvideo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.config.AppState;
import com.pelverel.nvideo.service.NVideoServiceTv;
import com.pelverel.nvideo.service.ServerMessage;
import com.pelverel.nvideo.sip.NVideoSipConnection;
import com.pelverel.nvideo.sip.SipManager;
import com.pelverel.nvideo.ui.StartupActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.eclipse.paho.android.service.MqttService;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationSentEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The device and the host's part for the tests. The program's context is the one that NVideoAppTv,
 * the manifest's application, makes. start() gives the device what Robolectric lacks; an instance
 * binds the NVideo service and paho's MqttService as Android's bindService would, registers and
 * logs in numbers at the backend stand-in (README, "Backend stand-in") and, as the screen that
 * listens to the dispatcher, keeps its answers. The SIP services run as the screens start them.
 * From launch() on it starts the activities that the app starts, shows their surfaces and hands
 * their results back.
 */
public final class TestApp implements ServerMessageDispatcher.MethodListener {
    /**
     * Set by start() and by launch(); the other static helpers read it, so one of these must run
     * before them.
     */
    public static Application app;
    /**
     * A counter mixed into newPhone so that numbers made within the same second differ.
     */
    private static int numbers;
    /**
     * The launcher activity; while it is null, host() opens none of the activities the app starts.
     */
    private static Activity launched;
    /**
     * Back stack of open activities, bottom first; the last entry is the one on screen.
     */
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
    /**
     * Maps an activity opened for a result to the activity that was on top when it opened; host()
     * removes the entry when it hands the result back.
     */
    private static final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * The service last run by runService, which stopService destroys.
     */
    private static ServiceController<? extends Service> service;

    /**
     * Copy-on-write, so answer() can iterate over it while new answers are being added.
     */
    public final List<ServerMessage> answers = new CopyOnWriteArrayList<ServerMessage>();
    /**
     * Each entry is {requestCode, method, isSystem as 1 or 0}.
     */
    public final List<int[]> failures = new CopyOnWriteArrayList<int[]>();
    public String phone;
    private final int[][] methods;

    /** The device: room for the app's files (FileUtils keeps them only above 10 MB free), the
     * installer's library folder, an id, the call permissions and a player that knows the length
     * of each sound. */
    public static Application start() {
        app = RuntimeEnvironment.getApplication();
        // Registers equal total, free and available block counts for both external storage and the
        // data directory, so the app's free-space check passes on either.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Points the native library path at a real folder inside the app's data, so code that
        // resolves libraries there finds a folder that exists.
        app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getPath();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // From here on, every data source handed to a MediaPlayer is measured by length().
        ShadowMediaPlayer.setMediaInfoProvider(TestApp::length);
        return app;
    }

    /** A sound (a file or one of the app's resources) plays for its own length, as on Android,
     * and one that can't be read can't be played. At its end a sound reports completion; a
     * looping one plays on without a report, and its player's clock stops so that it queues no
     * more events (Robolectric's own end event restarts a looping player and doubles its events
     * each pass). */
    private static ShadowMediaPlayer.MediaInfo length(DataSource source) {
        // Reads DataSource's private dataSource string by reflection and opens it through the
        // content resolver, which handles both file and resource uris.
        Uri uri = Uri.parse((String) field(DataSource.class, "dataSource", source));
        try (InputStream in = app.getContentResolver().openInputStream(uri);
                AudioInputStream sound =
                        AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
            // Milliseconds are frames * 1000 / frame rate, truncated to int; for example, 88200
            // frames at 44100 frames per second give 2000 ms.
            int length = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
            info.events.clear();
            // The only event left is this one, at the sound's end, so the player reports at most
            // one completion per pass.
            info.scheduleEventAtOffset(length, (player, shadow) -> {
                shadow.doStop();
                if (!player.isLooping()) {
                    shadow.invokeCompletionListener();
                }
            });
            return info;
        } catch (IOException | UnsupportedAudioFileException e) {
            return null;
        }
    }

    /** Starts the device with the services bound; listens for the methods given, else for those
     * of the login and the account. */
    public TestApp(int[]... methods) throws Exception {
        this(true, methods);
    }

    /** Only listens, on the dispatcher once the app has bound its service (StartApp binds as
     * Android does). */
    public static TestApp listen() throws Exception {
        // Waits, within waitFor's 15 s limit, until the app has bound its own service; bind false
        // skips start() and all binding.
        waitFor(() -> ServerMessageDispatcher.getInstance().isServiceReady());
        return new TestApp(false);
    }

    private TestApp(boolean bind, int[]... methods) throws Exception {
        // With no methods given, it listens for rows 20, 9, 0, 23, 95 and 96, which include the 20
        // and 9 that register sends.
        this.methods = methods.length > 0 ? methods
                : new int[][] {{20, 0, 0}, {9, 0, 0}, {0, 0, 0}, {23, 0, 0}, {95, 0, 0}, {96, 0, 0}};
        if (bind) {
            start();
            bind(MqttService.class, null);
            // The binder comes from a fresh instance created only for this bind; the intent
            // carries both the class and the action string.
            IBinder binder = bind(NVideoServiceTv.class, "com.pelverel.nvideo.service.NVideoService");
            // The dispatcher lives for the process and bound once: a later test of the class
            // hands it its own service.
            ((ServiceConnection) field(ServerMessageDispatcher.class, "serviceConnection",
                    ServerMessageDispatcher.getInstance())).onServiceConnected(
                    new ComponentName(app, NVideoServiceTv.class), binder);
        }
        // Added last, once the service binder is in place, so the listener starts with a working
        // connection.
        ServerMessageDispatcher.getInstance().addListener(this);
    }

    private static IBinder bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action).setClass(app, type);
        // Each call builds and creates a new service instance and takes its binder straight from
        // onBind, without starting the service.
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        // Registers the binder for this exact intent, so a later bindService with an equal intent
        // connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), binder);
        return binder;
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the calling test fails at this
            // point without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** A number that the backend has not seen. */
    public static String newPhone() {
        // Seconds times 100 plus the counter, kept to its last 8 digits after 139. For example,
        // second 1234 with counter 2 gives 123402, and so "13900123402".
        return String.format("139%08d", (System.currentTimeMillis() / 1000 * 100 + ++numbers) % 100000000L);
    }

    /** Registers phone with the code that the backend printed to its codes.txt (or with the code
     * given), as activation does: the account, or null when refused. */
    public Map<String, Object> register(String phone, String code) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("phone_number", phone);
        values.put("country_code", 86);
        if (code == null) {
            // With no code given, method 20 asks the backend for one and must answer with code 1
            // before printedCode reads the file.
            assertEquals(1, answer(ServerMessageDispatcher.sendMessage(20, values)).getCode());
            code = printedCode(phone);
        }
        values.put("verify_code", code);
        ServerMessage registered = answer(ServerMessageDispatcher.sendMessage(9, values));
        // Any answer code other than 1 counts as refused and gives null.
        return registered.getCode() == 1 ? registered.getObjectAsMap() : null;
    }

    /** The last verification code that the backend printed for the phone, or null. */
    public static String printedCode(String phone) {
        String code = null;
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("java.io.tmpdir"),
                    "nvideo-backend", "codes.txt"))) {
                // Each line is split on spaces; field 1 is the phone and field 2 the code, and the
                // last matching line wins.
                String[] parts = line.split(" ");
                code = parts[1].equals(phone) ? parts[2] : code;
            }
        } catch (IOException e) {
            // none printed yet
        }
        return code;
    }

    /** Registers the other numbers first (as other terminals would), then a new one, phone, and
     * logs it in: the answer to the login. */
    public ServerMessage logIn(String... others) throws Exception {
        for (String other : others) {
            register(other, null);
        }
        phone = newPhone();
        Map<String, Object> info = register(phone, null);
        ServerMessageDispatcher dispatcher = ServerMessageDispatcher.getInstance();
        // Relies on register having succeeded: a refused registration gives null info, and this
        // line would then throw NullPointerException.
        dispatcher.savePhoneNumberAndPassword(phone, (String) info.get("password"));
        dispatcher.saveRegisterInfo(info);
        // login returns a request code, and answer waits for the reply that carries it.
        ServerMessage answer = answer(dispatcher.login());
        // MQTT follows, as on the start screen: a connect still running would bind paho's service
        // in the next test.
        waitFor(dispatcher::isMqttConnected);
        return answer;
    }

    /** A device on which phone registered before: registered with the code that the backend
     * printed, what ActivateActivity stores on it stored through the app's calls, and the guide
     * marked seen as StartupActivity marks it: the account that the backend gave. */
    public Map<String, Object> registeredDevice(String phone) throws Exception {
        Map<String, Object> info = register(phone, null);
        StartupActivity.clearSessionState();
        ServerMessageDispatcher dispatcher = ServerMessageDispatcher.getInstance();
        dispatcher.savePhoneNumberAndPassword(phone, (String) info.get("password"));
        dispatcher.saveRegisterInfo(info);
        guideSeen();
        this.phone = phone;
        return info;
    }

    /** Marks the guide of this build seen, as StartupActivity does when it shows it. */
    public static void guideSeen() {
        // A stored versionCode equal to the build number is what marks the guide seen for this
        // build; save writes the change that load exposed.
        AppState.load().versionCode = AppConfig.getBuildNumber();
        AppState.save();
    }

    /** Logs in a new number with another registered one added to its book under the name, as the
     * book's "add" asks the server: the other number. */
    public String logInWithRelative(String name) throws Exception {
        String other = newPhone();
        logIn(other);
        addRelative(other, name);
        return other;
    }

    /** Adds the registered number other to the book under the name, as the book's "add" asks the
     * server. */
    public static void addRelative(String other, String name) {
        Map<String, Object> relative = new HashMap<String, Object>();
        // The relative id sent is the number with "1" appended, so 13900000001 becomes
        // 139000000011.
        relative.put("relative_qid", other + "1");
        relative.put("name", name);
        relative.put("country_code", "86");
        ServerMessageDispatcher.addRelatives(Collections.singletonList(relative));
    }

    public ServerMessage answer(int requestCode) throws InterruptedException {
        // A one-element array lets the lambda hand its result back out.
        ServerMessage[] found = new ServerMessage[1];
        waitFor(() -> {
            for (ServerMessage m : answers) {
                // Scans all answers on every pass and keeps the last one with the request code, so
                // a later repeat of the same code replaces an earlier one.
                found[0] = m.getRequestCode() == requestCode ? m : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void idle(long millis) {
        // Advances the looper's clock by millis and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper (and its clock) until the condition holds, for 15 s at most; after
     * launch(), with the activities that the app starts. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 15 s limit counts wall-clock time, while each pass advances the looper's clock by
        // 100 ms and sleeps 20 ms so that other threads can deliver.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(100);
            Thread.sleep(20);
            // host() runs on every pass, so activities started meanwhile open before the condition
            // is checked again.
            host();
        }
    }

    /** Starts the launcher activity as the device's launcher does; from then on waitFor and run
     * do what Android does with the activities that the app starts. */
    public static Activity launch() {
        app = RuntimeEnvironment.getApplication();
        // false because the launcher activity has no caller to receive a result.
        launched = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()),
                false);
        return launched;
    }

    /** Runs the main looper, with its clock, for the seconds, as launch() says. */
    public static void run(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // For example, 20 seconds is at most about 200 passes, each sleeping 100 ms of real time
        // and advancing the looper's clock by 100 ms.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle(100);
            host();
        }
    }

    /** The activity shown: the top one not finished, or null. */
    public static Activity shown() {
        // Reads the top of the stack that open() and host() keep.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1).get();
    }

    /** Starts each activity that the app asked for (the one shown stops); closes each one that
     * finished, handing its result to the one that asked for it, which resumes if it is below. */
    private static void host() {
        ShadowActivity.IntentForResult next;
        // Robolectric keeps one list of the app's starts; any activity's shadow reads it.
        while (launched != null
                && (next = shadowOf(launched).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode >= 0);
        }
        // Iterates over a copy, because finished entries are removed inside the loop.
        for (ActivityController<? extends Activity> done : new ArrayList<>(shown)) {
            Activity activity = done.get();
            if (!activity.isFinishing()) {
                continue;
            }
            // Checked before the removal, since removing the top entry changes what shown()
            // returns.
            boolean top = activity == shown();
            shown.remove(done);
            ActivityController<? extends Activity> below = null;
            if (top) {
                done.pause();
                // Only a finished top activity hands over the screen: it pauses, and the activity
                // now on top restarts.
                below = shown.isEmpty() ? null : shown.get(shown.size() - 1).restart();
            }
            Activity caller = callers.remove(activity);
            if (caller != null) {
                // The caller receives the finished activity's own intent, result code and result
                // data.
                shadowOf(caller).receiveResult(activity.getIntent(),
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            // The activity below resumes only after the result is delivered, so the result reaches
            // it before it resumes.
            if (below != null) {
                below.resume();
            }
            (top ? done.stop() : done).destroy();
        }
    }

    private static Activity open(Intent intent, boolean forResult) {
        // The current top becomes the caller and is paused and stopped before the new activity is
        // set up.
        Activity caller = shown();
        if (caller != null) {
            shown.get(shown.size() - 1).pause().stop();
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // setup takes the new activity through create, start, resume and visible, so it is on
        // screen before its surfaces are created.
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(type, intent).setup();
        showSurfaces(opened.get().getWindow().getDecorView());
        shown.add(opened);
        if (forResult) {
            // The caller is null when nothing was shown before, and host() then delivers no
            // result.
            callers.put(opened.get(), caller);
        }
        return opened.get();
    }

    /** The window shows: each surface view's surface is created with the view's size. */
    private static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            // Only callbacks already added to the fake holder get the events; each is told the
            // surface was created, then changed to the view's current width and height.
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The next activity of the type that the app starts, waiting for it. */
    public static Intent nextStarted(Class<? extends Activity> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity consumes each intent it returns, so starts of other types
            // polled here are no longer there for later callers.
            Intent i = shadowOf(app).getNextStartedActivity();
            found[0] = i != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            return found[0] != null;
        });
        return found[0];
    }

    /** The callback through which the bound service hands its answers and MQTT text on. */
    public static VideoServiceCallback callback() {
        return (VideoServiceCallback) field(ServerMessageDispatcher.class, "serviceCallback",
                ServerMessageDispatcher.getInstance());
    }

    /** A message of the MQTT server (a relative's or the meeting server's), as the service hands
     * it to the dispatcher. */
    public static void mqtt(String json) throws RemoteException {
        callback().onTextChanged(json);
        // 1.5 s of looper clock gives the dispatcher time to handle the text.
        idle(1500);
    }

    /** Runs the service of the type as the app started it, and lets it register. */
    public static <T extends Service> T runService(Class<T> type) {
        Intent start;
        do {
            // Starts of other services are consumed while searching for a start of this type.
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !type.getName().equals(start.getComponent().getClassName()));
        // Runs create and one start with flags 0 and startId 1; the 1 s idle that follows lets the
        // service register.
        ServiceController<T> controller = Robolectric.buildService(type, start).create().startCommand(0, 1);
        service = controller;
        idle(1000);
        return controller.get();
    }

    /** Stops that service, which signs out and ends its calls; drops the calls, which live for
     * the process. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Sessions are held statically, so they are released even when no service was run.
        NgnAVSession.releaseAllSessions();
        idle(100);
    }

    /** Starts the device and logs in to SIP as the login screens do. SipManager lives for the
     * process and registered its event receiver on the first test's Application: a later test of
     * the class registers it on its own, as a process start would. */
    public static NVideoSipConnection sipLogIn(String account) {
        start();
        BroadcastReceiver receiver = (BroadcastReceiver) field(SipManager.class, "eventReceiver",
                SipManager.getInstance());
        // Registers the receiver only if it is not already registered for invite events, so
        // repeated calls within one test don't register it twice.
        if (!shadowOf(app).getReceiversForIntent(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT))
                .contains(receiver)) {
            IntentFilter filter = new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT);
            filter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
            filter.addAction(NgnRegistrationSentEventArgs.ACTION_REGISTRATION_SENT_EVENT);
            app.registerReceiver(receiver, filter);
        }
        NVideoSipConnection.startSipService(app, "86", account, "secret", null, "127.0.0.1", 5060,
                false, false, null);
        return runService(NVideoSipConnection.class);
    }

    /** What a SIP peer does: an INVITE from account arrives at this device. */
    public static NgnAVSession callFrom(String account) {
        // The INVITE is made on the engine's own SIP stack, and 500 ms of looper clock lets the
        // app react to it.
        NgnAVSession session = NgnAVSession.receiveCall(NgnEngine.getInstance().getSipService()
                .getSipStack(), "sip:" + account + "@127.0.0.1", NgnMediaType.AudioVideo);
        idle(500);
        return session;
    }

    /** The active calls to the uri. */
    public static List<NgnAVSession> calls(String uri) {
        List<NgnAVSession> calls = new ArrayList<NgnAVSession>();
        for (NgnAVSession session : NgnAVSession.getSessions().values()) {
            // Only active sessions whose remote party uri equals uri exactly are counted.
            if (uri.equals(session.getRemotePartyUri()) && session.isActive()) {
                calls.add(session);
            }
        }
        return calls;
    }

    /** The active call to the uri, or null. */
    public static NgnAVSession callTo(String uri) {
        List<NgnAVSession> calls = calls(uri);
        return calls.isEmpty() ? null : calls.get(0);
    }

    @Override
    public void onServerMessage(int method, ServerMessage message) {
        // Keeps every answer for a listened method, whatever its request; answer() picks them out
        // by request code.
        answers.add(message);
    }

    @Override
    public int[][] getMethodCodes() {
        return methods;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onRequestFailed(int requestCode, int method, boolean isSystem) {
        failures.add(new int[] {requestCode, method, isSystem ? 1 : 0});
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isInForeground() {
        return true;
    }
}
