package com.pelverel.nvideo.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.pelverel.nvideo.CoreStart;
import com.pelverel.nvideo.ServerMessageDispatcher;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Joins NVideoServiceTv and paho's MqttService to the app the way Android's bindService would, and
 * plays the screen that listens to the dispatcher. Needs the backend stand-in and the broker
 * running (README, "Backend stand-in").
 */
final class ServiceHarness implements ServerMessageDispatcher.MethodListener {
	private static final AtomicInteger numbers = new AtomicInteger();

	final Application app = RuntimeEnvironment.getApplication();
	final NVideoServiceTv service;
	final ServerMessageDispatcher dispatcher;
	final List<ServerMessage> answers = new CopyOnWriteArrayList<ServerMessage>();
	final List<int[]> failures = new CopyOnWriteArrayList<int[]>();
	private final int[][] methods;

	ServiceHarness(int[]... methods) throws Exception {
		this.methods = methods;
		CoreStart.start();
		if (app.getApplicationInfo().nativeLibraryDir == null) {
			// set by the installer on a device
			app.getApplicationInfo().nativeLibraryDir = app.getDir("lib", 0).getPath();
		}
		// a device with free space for the app's files
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
		Intent mqttIntent = new Intent().setClassName(app, MqttService.class.getName());
		MqttService mqtt = Robolectric.buildService(MqttService.class, mqttIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqttIntent,
				new ComponentName(app, MqttService.class), mqtt.onBind(mqttIntent));

		Intent intent = new Intent("com.pelverel.nvideo.service.NVideoService").setClass(app, NVideoServiceTv.class);
		service = Robolectric.buildService(NVideoServiceTv.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, NVideoServiceTv.class), binder);
		dispatcher = ServerMessageDispatcher.getInstance();
		// The dispatcher is one for the process: hand it this test's service as a bind would.
		Field connection = ServerMessageDispatcher.class.getDeclaredField("serviceConnection");
		connection.setAccessible(true);
		((ServiceConnection) connection.get(dispatcher)).onServiceConnected(
				new ComponentName(app, NVideoServiceTv.class), binder);
		dispatcher.addListener2(this);
		waitFor(dispatcher::isServiceReady, 5000);
	}

	/** A number that the backend has not seen. */
	static String newPhone() {
		return String.format("139%08d", (System.currentTimeMillis() / 1000 * 100 + numbers.incrementAndGet()) % 100000000L);
	}

	/** Runs the main looper (and its clock) until the condition holds. */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	ServerMessage answer(int requestCode) throws InterruptedException {
		waitFor(() -> find(requestCode) != null, 15000);
		return find(requestCode);
	}

	private ServerMessage find(int requestCode) {
		for (ServerMessage m : answers) {
			if (m.getRequestCode() == requestCode) {
				return m;
			}
		}
		return null;
	}

	/** Asks the backend for a code and registers phone with it, as the activation screen does. */
	Map<String, Object> register(String phone, String code) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("phone_number", phone);
		values.put("country_code", 86);
		if (code == null) {
			assertCode(answer(ServerMessageDispatcher.sendMessage(20, values)), 1);
			code = issuedCode(phone);
		}
		values.put("verify_code", code);
		ServerMessage registered = answer(ServerMessageDispatcher.sendMessage(9, values));
		return registered.getCode() == 1 ? registered.getObjectAsMap() : null;
	}

	/** The code that the backend printed for phone, from its codes.txt. */
	static String issuedCode(String phone) throws Exception {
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

	static void assertCode(ServerMessage message, int code) {
		if (message.getCode() != code) {
			throw new AssertionError("answer " + message);
		}
	}

	@Override
	public void onServerMessage(int method, ServerMessage obj) {
		answers.add(obj);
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
		failures.add(new int[]{requestCode, method, isSystem ? 1 : 0});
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
