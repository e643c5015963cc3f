package com.pelverel.nvideo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelverel.nvideo.ServerMessageDispatcher;
import com.pelverel.nvideo.ShareState;
import com.pelverel.nvideo.database.RelativeBookTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The service against the running backend stand-in (HTTPS) and broker (MQTT). */
@RunWith(RobolectricTestRunner.class)
public class NVideoServiceTvTest {

	/** Registers a new number and logs it in through the bound dispatcher, as activation does. */
	private static String logIn(ServiceHarness h) throws Exception {
		String phone = ServiceHarness.newPhone();
		Map<String, Object> info = h.register(phone, null);
		h.dispatcher.savePhoneNumberAndPassword(phone, (String) info.get("password"));
		h.dispatcher.saveRegisterInfo(info);
		ServerMessage login = h.answer(h.dispatcher.login());
		assertEquals(1, login.getCode());
		assertEquals(phone + "1", login.getObjectAsMap().get("relative_qid"));
		return phone;
	}

	@Test
	public void loginGoesThroughHttpServerToTheDispatcher() throws Exception {
		ServiceHarness h = new ServiceHarness(new int[]{20, 0, 0}, new int[]{9, 0, 0}, new int[]{0, 0, 0}, new int[]{23, 0, 0});
		String phone = logIn(h);
		assertEquals(phone + "1", ShareState.relativeQid);
		// later requests carry the account the backend gave
		Map<String, Object> me = h.answer(ServerMessageDispatcher.sendMessage(23)).getObjectAsMap();
		assertEquals(phone, me.get("phone_number"));
	}

	@Test
	public void mqttMessageReachesTheListenerAndTheUi() throws Exception {
		ServiceHarness h = new ServiceHarness(new int[]{20, 0, 0}, new int[]{9, 0, 0}, new int[]{0, 0, 0});
		logIn(h);
		final List<Map<String, Object>> received = new ArrayList<Map<String, Object>>();
		h.dispatcher.addMessageCallback(new ServerMessageDispatcher.MessageCallback() {
			@Override
			public void dispatch(int method, Map<String, Object> message) {
				received.add(message);
			}
		});
		h.dispatcher.connectMqtt(ShareState.relativeQid, 0L);
		ServiceHarness.waitFor(h.dispatcher::isMqttConnected, 15000);

		MqttClient peer = new MqttClient("tcp://127.0.0.1:1883", "peer-" + System.nanoTime(), new MemoryPersistence());
		peer.connect();
		peer.publish(ShareState.relativeQid, "{\"message_id\":4,\"relative_qid\":\"peer\",\"state\":1}".getBytes(), 0, false);
		peer.disconnect();
		ServiceHarness.waitFor(() -> !received.isEmpty(), 15000);
		assertEquals("peer", received.get(0).get("relative_qid"));
	}

	@Test
	public void relativesAddedEditedDeletedAreKeptFromTheAnsweredBook() throws Exception {
		ServiceHarness h = new ServiceHarness(new int[]{20, 0, 0}, new int[]{9, 0, 0}, new int[]{0, 0, 0});
		String relativePhone = ServiceHarness.newPhone();
		h.register(relativePhone, null);
		logIn(h);
		final String qid = relativePhone + "1";

		Map<String, Object> relative = new HashMap<String, Object>();
		relative.put("relative_qid", qid);
		relative.put("name", "Mom");
		relative.put("country_code", "86");
		ServerMessageDispatcher.addRelative(relative);
		ServiceHarness.waitFor(() -> RelativeBookTable.hasRelative(qid, "86"), 15000);
		assertEquals("Mom", RelativeBookTable.getRelativeByQid(qid, "86").get("relative_name"));

		Map<String, Object> rename = new HashMap<String, Object>();
		rename.put("relative_qid", qid);
		rename.put("country_code", "86");
		rename.put("relative_name", "Mother");
		ServerMessageDispatcher.sendMessage(56, rename);
		ServiceHarness.waitFor(() -> "Mother".equals(RelativeBookTable.getRelativeByQid(qid, "86").get("relative_name")), 15000);

		Map<String, Object> delete = new HashMap<String, Object>();
		List<String> qids = new ArrayList<String>();
		qids.add("86_" + qid);
		delete.put("list_of_contact_qid", qids);
		ServerMessageDispatcher.sendMessage(13, delete);
		ServiceHarness.waitFor(() -> !RelativeBookTable.hasRelative(qid, "86"), 15000);
	}

	@Test
	public void errorAnswersTakeTheFailurePaths() throws Exception {
		ServiceHarness h = new ServiceHarness(new int[]{20, 0, 0}, new int[]{9, 1, 1}, new int[]{182, 0, 0});
		String phone = ServiceHarness.newPhone();
		// a code that the backend did not issue: refused, and its message is shown
		assertNull(h.register(phone, "0000x"));
		assertEquals("The verification code is wrong", ShadowToast.getTextOfLatestToast());
		assertTrue(h.answers.get(h.answers.size() - 1).getMethod() == 9);

		// a request to a web server that is not there (HTTP 404) reaches the screen as failed
		int request = ServerMessageDispatcher.sendMessage(182);
		ServiceHarness.waitFor(() -> !h.failures.isEmpty(), 15000);
		assertEquals(request, h.failures.get(0)[0]);
		assertEquals(182, h.failures.get(0)[1]);
		assertFalse(h.failures.get(0)[2] == 1);
	}
}
