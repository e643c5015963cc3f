package com.pelverel.nvideo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.TestApp;
import com.pelverel.nvideo.VideoService;
import com.pelverel.nvideo.config.AppConfig;
import com.pelverel.nvideo.database.RelativeBookTable;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The service against the running backend stand-in (HTTPS) and broker (MQTT). */
@RunWith(RobolectricTestRunner.class)
public class NVideoServiceTvTest {

	/** Registers a new number and logs it in through the bound dispatcher, as activation does. */
	private static String logIn(TestApp h, String... others) throws Exception {
		ServerMessage login = h.logIn(others);
		assertEquals(1, login.getCode());
		assertEquals(h.phone + "1", login.getObjectAsMap().get("relative_qid"));
		return h.phone;
	}

	@Test
	public void loginGoesThroughHttpServerToTheDispatcher() throws Exception {
		TestApp h = new TestApp();
		String phone = logIn(h);
		assertEquals(phone + "1", ShareState.relativeQid);
		// later requests carry the account the backend gave
		Map<String, Object> me = h.answer(ServerMessageDispatcher.sendMessage(23)).getObjectAsMap();
		assertEquals(phone, me.get("phone_number"));
	}

	@Test
	public void mqttMessageReachesTheListenerAndTheUi() throws Exception {
		logIn(new TestApp());
		final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
		ServerMessageDispatcher dispatcher = ServerMessageDispatcher.getInstance();
		dispatcher.addMessageCallback(new ServerMessageDispatcher.MessageCallback() {
			@Override
			public void dispatch(int method, Map<String, Object> message) {
				received.add(message);
			}
		});
		dispatcher.connectMqtt(ShareState.relativeQid, 0L);
		TestApp.waitFor(dispatcher::isMqttConnected);

		MqttClient peer = new MqttClient("tcp://127.0.0.1:1883", "peer-" + System.nanoTime(), new MemoryPersistence());
		peer.connect();
		// Sent again until it arrives: the app subscribes its topic just after it connects.
		TestApp.waitFor(() -> {
			try {
				peer.publish(ShareState.relativeQid, "{\"message_id\":4,\"relative_qid\":\"peer\",\"state\":1}".getBytes(), 0, false);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !received.isEmpty();
		});
		peer.disconnect();
		assertEquals("peer", received.get(0).get("relative_qid"));
	}

	@Test
	public void relativesAddedEditedDeletedAreKeptFromTheAnsweredBook() throws Exception {
		String relativePhone = TestApp.newPhone();
		logIn(new TestApp(), relativePhone);
		final String qid = relativePhone + "1";

		Map<String, Object> relative = new HashMap<String, Object>();
		relative.put("relative_qid", qid);
		relative.put("name", "Mom");
		relative.put("country_code", "86");
		ServerMessageDispatcher.addRelative(relative);
		TestApp.waitFor(() -> RelativeBookTable.hasRelative(qid, "86"));
		assertEquals("Mom", RelativeBookTable.getRelativeByQid(qid, "86").get("relative_name"));

		Map<String, Object> rename = new HashMap<String, Object>();
		rename.put("relative_qid", qid);
		rename.put("country_code", "86");
		rename.put("relative_name", "Mother");
		ServerMessageDispatcher.sendMessage(56, rename);
		TestApp.waitFor(() -> "Mother".equals(RelativeBookTable.getRelativeByQid(qid, "86").get("relative_name")));

		Map<String, Object> delete = new HashMap<String, Object>();
		List<String> qids = new ArrayList<String>();
		qids.add("86_" + qid);
		delete.put("list_of_contact_qid", qids);
		ServerMessageDispatcher.sendMessage(13, delete);
		TestApp.waitFor(() -> !RelativeBookTable.hasRelative(qid, "86"));
	}

	@Test
	public void errorAnswersTakeTheFailurePaths() throws Exception {
		TestApp h = new TestApp(new int[]{20, 0, 0}, new int[]{9, 1, 1}, new int[]{182, 0, 0});
		// a code that the backend did not issue: refused, and its message is shown
		assertNull(h.register(TestApp.newPhone(), "0000x"));
		assertEquals("The verification code is wrong", ShadowToast.getTextOfLatestToast());
		assertTrue(h.answers.get(h.answers.size() - 1).getMethod() == 9);

		// a request to a web server that is not there (HTTP 404) reaches the screen as failed
		int request = ServerMessageDispatcher.sendMessage(182);
		TestApp.waitFor(() -> !h.failures.isEmpty());
		assertEquals(request, h.failures.get(0)[0]);
		assertEquals(182, h.failures.get(0)[1]);
		assertFalse(h.failures.get(0)[2] == 1);
	}

	/** The broker is unavailable at the first connect after login: the service tries again and
	 * MQTT comes up. */
	@Test
	public void mqttComesUpWhenTheFirstConnectFails() throws Exception {
		TestApp h = new TestApp();
		// The app's MQTT port leads first to a server that answers "server unavailable" (CONNACK
		// code 3), then back to the broker.
		Field port = AppConfig.class.getDeclaredField("mqttPort");
		port.setAccessible(true);
		int broker = port.getInt(null);
		try (ServerSocket gate = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			port.setInt(null, gate.getLocalPort());
			new Thread(() -> {
				while (true) {
					try (Socket client = gate.accept()) {
						// Reads CONNECT, refuses it, and waits for the client to close.
						client.getInputStream().read(new byte[256]);
						client.getOutputStream().write(new byte[] {0x20, 2, 0, 3});
						port.setInt(null, broker);
						client.getInputStream().read();
					} catch (Exception e) {
						return; // the gate is closed
					}
				}
			}).start();
			// logIn waits for MQTT.
			logIn(h);
			assertTrue(ServerMessageDispatcher.getInstance().isMqttConnected());
		} finally {
			port.setInt(null, broker);
		}
	}

	/** A request whose server answers (hangs up) only after the service's teardown ends without crashing its worker. */
	@Test
	public void answerAfterTeardownDoesNotCrashTheWorker() throws Exception {
		TestApp.start();
		Field port = AppConfig.class.getDeclaredField("httpsPort");
		port.setAccessible(true);
		int backend = port.getInt(null);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> crashes.add(ex));
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			slow.setSoTimeout(15000);
			port.setInt(null, slow.getLocalPort());
			ServiceController<NVideoServiceTv> service = Robolectric.buildService(NVideoServiceTv.class).create();
			Field client = NVideoService.class.getDeclaredField("httpClient");
			Field pool = HttpServer.class.getDeclaredField("executor");
			client.setAccessible(true);
			pool.setAccessible(true);
			ExecutorService workers = (ExecutorService) pool.get(client.get(service.get()));
			VideoService.VideoServiceStub.asInterface(service.get().onBind(new Intent())).queryTaskState(23);
			TestApp.idle(100);
			try (Socket asked = slow.accept()) {
				// release() waits 1 s for the worker, which is still reading, and gives up
				service.destroy();
			}
			assertTrue(workers.awaitTermination(15, TimeUnit.SECONDS));
			Thread.sleep(500); // a worker's crash reaches the handler just after the worker ends
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(saved);
			port.setInt(null, backend);
		}
	}
}
