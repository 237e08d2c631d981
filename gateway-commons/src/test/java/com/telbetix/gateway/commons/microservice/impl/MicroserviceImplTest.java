/*
 * Unit checks of MicroserviceImpl's messaging: a blocking request matched by correlation id,
 * replies to incoming requests, undelivered reports, ping and the ready gate. Hub records each
 * sent message. When its answer function returns a message, Hub feeds it straight back through the
 * service's invoke on the same thread, so the reply arrives before sendMessage returns. setUp
 * wires the hub and the service to each other, then calls postCostruct and then init with uuid SVC
 * and routing key SVC.in, in that order.
 */
package com.telbetix.gateway.commons.microservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.commons.message.MessageUtilities;
import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MicroserviceImplTest {

	/** Hub stand-in: records what is sent and may answer it at once through invoke. */
	static class Hub implements DispatcherInterface {
		final List<GtwMessage> sent = new ArrayList<>();
		/**
		 * By default nothing is answered, so a sent message only lands in sent.
		 */
		Function<GtwMessage, GtwMessage> answer = m -> null;
		Service target;

		public boolean registerMicroservice(GtwMicroserviceDef def) { return true; }
		public boolean unregisterMicroservice(GtwMicroserviceDef def) { return true; }
		public GtwMicroserviceDef getMicroserviceDefinition(String uuid) { return null; }
		public boolean sendMessage(GtwMessage message) {
			sent.add(message);
			GtwMessage reply = answer.apply(message);
			if (reply != null) {
				try {
					// The reply is delivered on the calling thread. A checked exception from
					// invoke is rethrown unchecked so that it fails the test.
					target.invoke(reply);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return true;
		}
	}

	static class Service extends MicroserviceImpl {
		GtwMessage undelivered;
		public Logger getLogger() { return LoggerFactory.getLogger(Service.class); }
		/**
		 * Echoes the text payload with an echo prefix; for example, hello gives "echo hello".
		 */
		public GtwMessage manageInvokeRequest(GtwMessage message) {
			GtwMessage reply = new GtwMessage();
			reply.setPayload(new PayloadObject(PayloadType.TXT, "echo " + message.getPayload().getValue()));
			return reply;
		}
		@Override
		public void manageUndeliveredMessage(GtwMessage message) { undelivered = message; }
	}

	Hub hub = new Hub();
	Service service = new Service();

	@BeforeEach
	void setUp() {
		hub.target = service;
		service.outputDispatcher = hub;
		service.postCostruct();
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid("SVC");
		def.setRoutingKey("SVC.in");
		service.init(def);
	}

	private static GtwMessage message(String from, String key, PayloadType type, String value) {
		GtwMessage msg = new GtwMessage();
		msg.setFrom(from);
		msg.setRoutingKey(key);
		msg.setPayload(new PayloadObject(type, value));
		return msg;
	}

	@Test
	void requestGetsTheResponseWithItsCorrelationId() {
		// The reply copies the request's correlation id and is typed RES, so request must match it
		// and return it.
		hub.answer = m -> {
			GtwMessage res = message("OTHER", "SVC.in", PayloadType.TXT, "pong");
			res.setMessageType(MessageType.RES);
			res.setCorrelationId(m.getCorrelationId());
			return res;
		};
		// 2000 is the wait limit for the reply. The sent message is typed REQ and carries a TTL of
		// 30000 set by the service, not by the caller.
		GtwMessage response = service.request(message("SVC", "OTHER.in", PayloadType.TXT, "ping"), 2000);

		assertEquals("pong", response.getPayload().getValue());
		assertEquals(MessageType.REQ, hub.sent.get(0).getMessageType());
		assertEquals(Long.valueOf(30000), hub.sent.get(0).getTTL());

		// a request sent within the same millisecond gets a correlation id of its own
		assertEquals("pong", service.request(message("SVC", "OTHER.in", PayloadType.TXT, "ping"), 2000).getPayload().getValue());
		assertNotEquals(hub.sent.get(0).getCorrelationId(), hub.sent.get(1).getCorrelationId());
	}

	@Test
	void responseWithAnotherCorrelationIdIsNotTaken() {
		hub.answer = m -> {
			GtwMessage res = message("OTHER", "SVC.in", PayloadType.TXT, "late");
			res.setMessageType(MessageType.RES);
			// The x prefix makes the id differ, so the reply is not matched and request returns
			// null once the 200 limit runs out.
			res.setCorrelationId("x" + m.getCorrelationId());
			return res;
		};
		assertNull(service.request(message("SVC", "OTHER.in", PayloadType.TXT, "ping"), 200));
	}

	@Test
	void refusedRequestReturnsNullAndReportsTheUndeliveredMessage() {
		// Each sent message comes back as the undeliverable error built from it. request then
		// returns null, and manageUndeliveredMessage receives a message that keeps the NOBODY.in
		// key.
		hub.answer = MessageUtilities::buildUndeliverableErrorMessage;

		assertNull(service.request(message("SVC", "NOBODY.in", PayloadType.TXT, "ping"), 2000));
		assertEquals("NOBODY.in", service.undelivered.getRoutingKey());
	}

	@Test
	void requestIsAnsweredToTheSendersInKey() throws Exception {
		GtwMessage req = message("CALLER", "SVC.in", PayloadType.TXT, "hello");
		req.setMessageType(MessageType.REQ);
		req.setCorrelationId("42");
		// A request from CALLER with id 42 is answered to CALLER.in, from SVC, typed RES, with the
		// same id and the echoed payload.
		service.invoke(req);

		GtwMessage res = hub.sent.get(0);
		assertEquals("CALLER.in", res.getRoutingKey());
		assertEquals("SVC", res.getFrom());
		assertEquals(MessageType.RES, res.getMessageType());
		assertEquals("42", res.getCorrelationId());
		assertEquals("echo hello", res.getPayload().getValue());
	}

	@Test
	void oneWayMessageGetsNoAnswer() throws Exception {
		// No message type is set here, and the service sends nothing back.
		service.invoke(message("CALLER", "SVC.in", PayloadType.TXT, "hello"));
		assertTrue(hub.sent.isEmpty());
	}

	@Test
	void pingIsAnsweredOne() {
		// The service pings itself: the hub stand-in delivers every message back to it.
		hub.answer = m -> m;
		// sent[0] is the ping itself and sent[1] is the service's reply to it, a PNG payload with
		// value 1.
		assertTrue(service.pingService("SVC"));
		assertEquals(PayloadType.PNG, hub.sent.get(1).getPayload().getType());
		assertEquals("1", hub.sent.get(1).getPayload().getValue());
	}

	@Test
	void notReadyServiceSendsNothing() {
		// Clearing ready on the definition makes sendMessage refuse: it returns false and the hub
		// gets nothing.
		service.getMicroserviceDefinition().setReady(false);
		assertFalse(service.sendMessage(message("SVC", "OTHER.in", PayloadType.TXT, "x")));
		assertTrue(hub.sent.isEmpty());
	}
}
