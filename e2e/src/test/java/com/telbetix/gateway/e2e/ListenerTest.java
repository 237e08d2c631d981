package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The AS400 listener without its IBM i system (none can be had here): it is registered, answers its
 * counter and stays inactive while it keeps trying to connect.
 */
class ListenerTest {

	static final String LISTENER = BASE + "/gtw-as400-listener/api/services";

	@Test
	void listenerIsRegisteredAndCountsWithoutItsSystem() {
		assertTrue(get(HUB + "/microserviceListJson").json().has("AS400-LISTENER"));
		get(LISTENER + "/getcounter/1");
		Gateway.Answer counter = get(LISTENER + "/getcounter/0");
		assertEquals(200, counter.status());
		assertEquals("0", counter.body().trim());
		assertFalse(As400Test.active(LISTENER));
	}
}
