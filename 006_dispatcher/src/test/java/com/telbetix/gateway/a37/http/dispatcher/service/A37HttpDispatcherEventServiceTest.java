/*
 * Runs a local JDK HTTP server as the remote endpoint and drives it through the stack event
 * dispatcher and the HTTP connector. It checks that an event is posted again after 503 answers
 * until a 200 arrives. It also checks that a notice carries its type in the X-A37-Message-Type
 * header. Each call is recorded as that header value plus the body, so the assertions compare both
 * the type and the JSON built by A37Utilities.evtToJson.
 */
package com.telbetix.gateway.a37.http.dispatcher.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.a37.http.dispatcher.connector.HttpConnectorImpl;
import com.telbetix.gateway.commons.a37.A37Utilities;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class A37HttpDispatcherEventServiceTest {

	@Test
	void eventIsPostedAgainUntilTheEndpointAnswers200AndANoticeCarriesItsType() throws Exception {
		// the endpoint refuses the first two calls
		LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();
		AtomicInteger count = new AtomicInteger();
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		endpoint.createContext("/events", exchange -> {
			calls.add(exchange.getRequestHeaders().getFirst("X-A37-Message-Type") + " " + read(exchange.getRequestBody()));
			// Calls 1 and 2 get 503 and every later call gets 200; -1 means the response has no
			// body.
			exchange.sendResponseHeaders(count.incrementAndGet() <= 2 ? 503 : 200, -1);
			exchange.close();
		});
		endpoint.start();

		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.getOtherValues().put("gtwMicroservice.http.remoteUrl",
				"http://localhost:" + endpoint.getAddress().getPort() + "/events");
		HttpConnectorImpl connector = new HttpConnectorImpl();
		connector.init(def);
		A37HttpDispatcherEventService evtService = new A37HttpDispatcherEventService();
		// The test builds the service by hand, so the connector is put into its field by
		// reflection.
		Field field = A37HttpDispatcherEventService.class.getDeclaredField("connector");
		field.setAccessible(true);
		field.set(evtService, connector);
		A37HttpStackEventDispatcher stack = new A37HttpStackEventDispatcher();
		stack.init(10, evtService);
		try {
			SPIIoTEvent evt = new SPIIoTEvent("S1");
			evt.setData("T1", "21.5");
			stack.add(message(PayloadType.EVT, new Gson().toJson(evt)));
			// Three identical calls: two refused attempts, then the accepted one.
			for (int i = 0; i < 3; i++) {
				assertEquals("EVT " + A37Utilities.evtToJson(evt), calls.poll(10, TimeUnit.SECONDS));
			}
			// No fourth call within 300 ms shows that the retries stop once 200 is returned.
			assertNull(calls.poll(300, TimeUnit.MILLISECONDS));

			SPIIoTNotice notice = new SPIIoTNotice("S1", "ERROR", "E01");
			stack.add(message(PayloadType.NOT, new Gson().toJson(notice)));
			assertEquals("NOT " + A37Utilities.evtToJson(notice), calls.poll(10, TimeUnit.SECONDS));
		} finally {
			// Stops the dispatcher thread, the connector and the server even when an assertion
			// fails, so no thread or port outlives the test.
			stack.stopThread();
			connector.destroy();
			endpoint.stop(0);
		}
	}

	static GtwMessage message(PayloadType type, String value) {
		GtwMessage msg = new GtwMessage();
		msg.setFrom("PLC");
		msg.setRoutingKey("PLC.a37");
		msg.setPayload(new PayloadObject(type, value));
		return msg;
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies the body in 4 KB chunks until read signals end of stream with -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
