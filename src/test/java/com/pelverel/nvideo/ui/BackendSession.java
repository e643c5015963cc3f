package com.pelverel.nvideo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.service.NVideoServiceTv;
import com.pelverel.nvideo.service.ServerMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Binds the program's service to the dispatcher as Android's bindService would and registers and
 * logs in a new number at the backend stand-in, as activation does. Needs the backend stand-in
 * and the broker running (README, "Backend stand-in").
 */
public final class BackendSession implements ServerMessageDispatcher.MethodListener {
    private static int numbers;
    public final List<ServerMessage> answers = new CopyOnWriteArrayList<ServerMessage>();
    public final String phone;

    /** Registers the other numbers first (as other terminals would), then this one, and logs in. */
    public BackendSession(String... otherPhones) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent mqttIntent = new Intent().setClassName(app, MqttService.class.getName());
        MqttService mqtt = Robolectric.buildService(MqttService.class, mqttIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqttIntent,
                new ComponentName(app, MqttService.class), mqtt.onBind(mqttIntent));
        Intent intent = new Intent("com.pelverel.nvideo.service.NVideoService").setClass(app, NVideoServiceTv.class);
        NVideoServiceTv service = Robolectric.buildService(NVideoServiceTv.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, NVideoServiceTv.class), binder);
        ServerMessageDispatcher dispatcher = ServerMessageDispatcher.getInstance();
        Field connection = ServerMessageDispatcher.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(dispatcher)).onServiceConnected(
                new ComponentName(app, NVideoServiceTv.class), binder);
        dispatcher.addListener2(this);
        waitFor(dispatcher::isServiceReady);

        for (String other : otherPhones) {
            register(other);
        }
        phone = newPhone();
        Map<String, Object> info = register(phone);
        dispatcher.savePhoneNumberAndPassword(phone, (String) info.get("password"));
        dispatcher.saveRegisterInfo(info);
        answer(dispatcher.login());
    }

    /** A number that the backend has not seen. */
    public static String newPhone() {
        return String.format("138%08d", (System.currentTimeMillis() / 1000 * 100 + ++numbers) % 100000000L);
    }

    private Map<String, Object> register(String number) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("phone_number", number);
        values.put("country_code", 86);
        answer(ServerMessageDispatcher.sendMessage(20, values));
        values.put("verify_code", issuedCode(number));
        return answer(ServerMessageDispatcher.sendMessage(9, values)).getObjectAsMap();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public ServerMessage answer(final int requestCode) throws InterruptedException {
        final ServerMessage[] found = new ServerMessage[1];
        waitFor(() -> {
            for (ServerMessage m : answers) {
                if (m.getRequestCode() == requestCode) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The code that the backend printed for the number, in its codes.txt. */
    private static String issuedCode(String phone) throws Exception {
        File codes = new File(System.getProperty("java.io.tmpdir"), "nvideo-backend/codes.txt");
        String code = null;
        for (String line : Files.readAllLines(codes.toPath())) {
            String[] parts = line.split(" ");
            if (parts[1].equals(phone)) {
                code = parts[2];
            }
        }
        return code;
    }

    @Override
    public void onServerMessage(int method, ServerMessage message) {
        answers.add(message);
    }

    @Override
    public int[][] getMethodCodes() {
        return new int[][] { { 20, 0, 0 }, { 9, 0, 0 }, { 0, 0, 0 }, { 23, 0, 0 }, { 95, 0, 0 }, { 96, 0, 0 } };
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void onRequestFailed(int requestCode, int method, boolean isSystem) {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isPaused() {
        return true;
    }
}
