/*
 * Checks that a sendevt event survives a hub that refuses it and is delivered once the hub
 * accepts. The fake hub counts every send and keeps a message only while flagged up. A wrapper
 * subclass points at it, and a real queue service is put into the wrapper's private queueService
 * field before init. The test passes the parsed event to the wrapper and polls until the hub has
 * refused it several times. It then raises the hub and polls until the queue drains.
 */
package com.telbetix.gateway.service.a38.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.wscspi.interaction.interfaces.SPIWsCEventInterface;

import com.telbetix.gateway.models.dispatcher.DispatcherInterface;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.gateway.service.a38.api.SPIWsCEventReader;
import com.telbetix.gateway.service.a38.plugin.A38PluginWrapper;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;

/** An event posted to sendevt goes through the hub, and is kept in the wrapper's queue while the hub cannot take it. */
class A38EventQueueTest {

	/** The hub, which takes messages only once it is up. */
	static class Hub implements DispatcherInterface {
		/**
		 * Volatile because the test thread sets it while the queue's sends read it on another
		 * thread.
		 */
		volatile boolean up;
		final AtomicInteger tries = new AtomicInteger();
		final List<GtwMessage> taken = new CopyOnWriteArrayList<>();

		public boolean registerMicroservice(GtwMicroserviceDef def) { return true; }
		public boolean unregisterMicroservice(GtwMicroserviceDef def) { return true; }
		public GtwMicroserviceDef getMicroserviceDefinition(String uuid) { return null; }
		public boolean sendMessage(GtwMessage message) {
			tries.incrementAndGet();
			// While down, the short-circuit returns false without storing the message; once up,
			// the list add returns true, so the send counts as taken.
			return up && taken.add(message);
		}
	}

	static class Wrapper extends A38PluginWrapper {
		private static final long serialVersionUID = 1L;
		final GtwMicroserviceDef def = new GtwMicroserviceDef();

		Wrapper(DispatcherInterface hub) {
			outputDispatcher = hub;
			// The routing key checked below, A38-NET1.WSC.a38, begins with this uuid.
			def.setUuid("A38-NET1.WSC");
		}

		@Override
		public GtwMicroserviceDef getMicroserviceDefinition() {
			return def;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, which is about five seconds; the final assert then
		// fails the test if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void eventTheHubCannotTakeIsKeptInTheQueueUntilItDoes() throws Exception {
		Hub hub = new Hub();
		Wrapper wrapper = new Wrapper(hub);
		A38EventQueueService queue = new A38EventQueueService();
		queue.consumer = new EventQueueConsumer();
		// queueService is private to A38PluginWrapper, so it is set by reflection, before init is
		// called with the wrapper.
		Field field = A38PluginWrapper.class.getDeclaredField("queueService");
		field.setAccessible(true);
		field.set(wrapper, queue);
		queue.init(wrapper);
		try {
			String json = "{\"sourceSubId\":\"NET1.WSC.VERSION\",\"timestamp\":1,\"dataTable\":{\"version\":\"1.0.0\"}}";
			SPIWsCEventInterface event = new SPIWsCEventReader().readFrom(SPIWsCEventInterface.class, null, null,
					MediaType.APPLICATION_JSON_TYPE, null, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
			wrapper.fieldEventPerformed(event);

			// More than three attempts shows that the queue retries while the hub refuses, instead
			// of giving up after one try.
			waitFor(() -> hub.tries.get() > 3);
			assertFalse(queue.getQueue().isEmpty());
			assertTrue(hub.taken.isEmpty());

			hub.up = true;
			waitFor(() -> queue.getQueue().isEmpty());
			assertEquals(1, hub.taken.size());
			GtwMessage sent = hub.taken.get(0);
			assertEquals("A38-NET1.WSC.a38", sent.getRoutingKey());
			assertEquals("NET1.WSC.VERSION", sent.getFrom());
			assertEquals(PayloadType.EVT, sent.getPayload().getType());
			assertTrue(sent.getPayload().getValue().contains("\"dataTable\":{\"version\":\"1.0.0\"}"), sent.getPayload().getValue());
		} finally {
			// Stops the service even when an assertion fails, so its retrying does not outlive the
			// test.
			queue.stopService();
		}
	}
}
