/*
 * Tests a producer/consumer pair of services through their REST endpoints. Ids posted to the
 * producer must be readable from the consumer. After the consumer's map is cleared, a lookup
 * returns an empty body, as it does for an id that was never sent. A body without an id is refused
 * with status 400.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * DUMMY-PRODUCER sends an event id through the hub and RabbitMQ to DUMMY-CONSUMER.
 */
class DummyTest {

	static final String PRODUCER = BASE + "/gtw-dummy-producer/api/services";
	static final String CONSUMER = BASE + "/gtw-dummy-consumer/api/services";

	static String stored(String id) {
		// An unknown or cleared id yields an empty body rather than an error status.
		return get(CONSUMER + "/getEventId?eventId=" + id).body();
	}

	@Test
	void producedEventsReachTheConsumerUntilItsMapIsCleared() {
		for (String id : new String[] {"e2e-1", "e2e-2", "e2e-3"}) {
			assertEquals(200, post(PRODUCER + "/produceEvent", Map.of("eventId", id)).status());
		}
		assertEquals("e2e-2", stored("e2e-2"));
		assertEquals("e2e-3", stored("e2e-3"));

		assertEquals(200, get(CONSUMER + "/clearEventMap").status());
		// An empty body for e2e-1 shows that the clear removed the entry.
		assertEquals("", stored("e2e-1"));
	}

	@Test
	void bodyWithoutAnIdIsRefusedAndAnUnknownIdIsEmpty() {
		// An empty JSON object has no eventId, so the producer answers 400.
		assertEquals(400, post(PRODUCER + "/produceEvent", Map.of()).status());
		assertEquals("", stored("never-sent"));
	}
}
