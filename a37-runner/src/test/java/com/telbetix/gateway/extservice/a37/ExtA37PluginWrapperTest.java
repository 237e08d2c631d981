/*
 * Runs ExtA37PluginWrapper in-process against one small HTTP server that plays both the hub and
 * CONFIG-MANAGER, with a plug-in that echoes its input. Before each test a fresh section id is
 * built, the wrapper is initialised with URLs pointing at that server, and the test waits until it
 * reports itself initialised. Messages the wrapper posts to the hub's sendmessage path land in the
 * shared queue sent, which next() polls; hubUp lets a test make the hub refuse messages.
 */
package com.telbetix.gateway.extservice.a37;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTConnectorAdapter;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.SPIIoTNotice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.extservice.a37.http.PluginHttpServer;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.SezConf;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.config.SubConf;
import com.telbetix.gateway.models.config.SubMessage;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.MessageType;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The runner against a hub and a CONFIG-MANAGER of the test's own (one small HTTP server).
 */
class ExtA37PluginWrapperTest {

	static HttpServer server;
	static String base;
	/** While false the hub answers 503, as an unreachable hub gives no 200. */
	static volatile boolean hubUp = true;
	/**
	 * Filled on the server's handler threads and read by the test thread, hence a blocking,
	 * thread-safe queue; cleared before each test.
	 */
	static final BlockingQueue<GtwMessage> sent = new LinkedBlockingQueue<>();
	/**
	 * Counter that, together with the nanosecond clock, keeps each test's section id distinct.
	 */
	static int sections;

	/** A plug-in that answers a K10 request with its own input. */
	static class Plugin extends SPIIoTConnectorAdapter {
		public boolean postInit(SezInterface sez, IoTConnectorConf conf) { return true; }
		public IoTConnectorResponse invoke(IoTConnectorInput input) {
			IoTConnectorResponse response = new IoTConnectorResponse();
			// Copies every key of the input into the response, so the answer's data equals the
			// request's.
			input.getKeys().forEach(k -> response.addData(k, input.getData(k)));
			return response;
		}
		public boolean ping() { return true; }
		public boolean unplug() { return true; }
	}

	ExtA37PluginWrapper wrapper;
	Plugin plugin = new Plugin();
	String id;

	/** Section id with sub S1 (event policy, TTL 30000); the section's own policy gives 60000. */
	static GtwMicroserviceConfig config(String id) {
		Sez sez = new Sez();
		sez.setId(id);
		sez.setLog("Yes");
		sez.setEvtPol("1");
		sez.setEvtTTL("60000");
		sez.setConf(new SezConf());
		Sub sub = new Sub();
		sub.setId(id + ".S1");
		sub.setEvtPol("1");
		sub.setEvtTTL("30000");
		sub.setConf(new SubConf());
		sub.setMessage(new SubMessage());
		sez.getSubTable().put(sub.getId(), sub);
		GtwMicroserviceConfig config = new GtwMicroserviceConfig();
		config.setId(id);
		config.setSez(sez);
		return config;
	}

	@BeforeAll
	static void startHub() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/gtw-hub/api/services/", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			// Only sendmessage calls made while the hub is up are recorded; any other path under
			// this context is just answered.
			if (hubUp && exchange.getRequestURI().getPath().endsWith("/sendmessage/")) {
				sent.add(new Gson().fromJson(body, GtwMessage.class));
			}
			// 503 while down, so the wrapper sees a failed send; -1 means no response body.
			exchange.sendResponseHeaders(hubUp ? 200 : 503, -1);
			exchange.close();
		});
		server.createContext("/gtw-config-manager/api/services/a37configs/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The section id is taken from the last path segment, so the configuration served
			// always matches the id the wrapper asks for.
			byte[] json = new Gson().toJson(config(path.substring(path.lastIndexOf('/') + 1))).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stopHub() {
		server.stop(0);
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer a
		// blocking read never returns 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@BeforeEach
	void start() throws Exception {
		hubUp = true;
		sent.clear();
		id = "NET1.T" + (++sections) + System.nanoTime();
		wrapper = new ExtA37PluginWrapper();
		wrapper.postCostruct();
		// The echo plug-in is put straight into the wrapper's field after postCostruct and before
		// init.
		wrapper.plugin = plugin;
		GtwMicroserviceDef def = new GtwMicroserviceDef();
		def.setUuid(id);
		// The definition's own URL points at port 1; the one test that needs HTTP delivery starts
		// PluginHttpServer on a port of its own.
		def.setUrl("http://localhost:1/gtw-ext-service-a37-" + id.replace('.', '-'));
		def.setBindingKeys(new LinkedList<>(Arrays.asList(id + ".in")));
		def.getOtherValues().put("gtwMicroservice.hub.URL", base + "/gtw-hub");
		def.getOtherValues().put("gtwMicroservice.config.URL", base + "/gtw-config-manager");
		def.getOtherValues().put("gtwMicroservice.defaultEventPolicy", "1");
		def.getOtherValues().put("gtwMicroservice.defaultEventTTL", "10800000");
		wrapper.init(def);
		long end = System.currentTimeMillis() + 20000;
		// initialized() is polled every 50 ms for up to 20 s, then asserted, so a slow start fails
		// here rather than in the test.
		while (!wrapper.initialized() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(wrapper.initialized());
	}

	@AfterEach
	void stop() {
		wrapper.destroy();
	}

	static GtwMessage next() throws InterruptedException {
		// Gives null when nothing arrives within 15 s.
		return sent.poll(15, TimeUnit.SECONDS);
	}

	@Test
	void eventsAndNoticesGoToTheHubWithTheTtlOfTheirSubsPolicy() throws Exception {
		plugin.fireEventToTelbetix(new SPIIoTEvent(id + ".S1"));
		GtwMessage event = next();
		assertEquals(PayloadType.EVT, event.getPayload().getType());
		// Events are routed to "A37-" plus the section id plus ".a37", and come from the sub that
		// fired them; 30000 below is the sub's TTL.
		assertEquals("A37-" + id + ".a37", event.getRoutingKey());
		assertEquals(id + ".S1", event.getFrom());
		assertEquals(Long.valueOf(30000), event.getTTL());
		assertEquals(id + ".S1", new Gson().fromJson(event.getPayload().getValue(), SPIIoTEvent.class).getSourceSubId());

		plugin.fireNoticeToTelbetix(new SPIIoTNotice(id + ".S1", "INFO", "33"));
		assertEquals(PayloadType.NOT, next().getPayload().getType());
	}

	@Test
	void eventSentWhileTheHubIsUnreachableIsDeliveredOnceItAnswers() throws Exception {
		hubUp = false;
		plugin.fireEventToTelbetix(new SPIIoTEvent(id + ".S1"));
		// Nothing is recorded while the hub answers 503; one second is waited to check.
		assertNull(sent.poll(1, TimeUnit.SECONDS));

		hubUp = true;
		// The same event must arrive once the hub answers 200 again, within next()'s 15 s, so the
		// wrapper has to send it again by itself.
		GtwMessage event = next();
		assertNotNull(event);
		assertEquals(PayloadType.EVT, event.getPayload().getType());
		assertEquals(id + ".S1", event.getFrom());
	}

	static int post(String url, GtwMessage message) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new Gson().toJson(message).getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	static GtwMessage request(String type, String value) {
		GtwMessage message = new GtwMessage();
		message.setFrom("CALLER");
		message.setMessageType(MessageType.REQ);
		message.setCorrelationId("c-" + type);
		message.setPayload(new PayloadObject(PayloadType.valueOf(type), value));
		return message;
	}

	@Test
	void requestsDeliveredToInvokeAreAnsweredThroughTheHub() throws Exception {
		int port;
		// A free port is found by binding port 0 and closing the socket at once, then handed to
		// PluginHttpServer.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		PluginHttpServer http = new PluginHttpServer();
		http.start(id, wrapper, port);
		// The context path repeats the definition's URL: gtw-ext-service-a37- followed by the
		// section id with dots replaced by dashes.
		String invoke = "http://localhost:" + port + "/gtw-ext-service-a37-" + id.replace('.', '-') + "/api/services/invoke";
		try {
			assertEquals(200, post(invoke, request("K10", "{\"subId\":\"" + id + ".S1\",\"data\":{\"Line\":\"1\"}}")));
			GtwMessage answer = next();
			assertEquals(MessageType.RES, answer.getMessageType());
			// The answer goes to the sender "CALLER" plus ".in" and keeps the correlation id
			// "c-K10".
			assertEquals("CALLER.in", answer.getRoutingKey());
			assertEquals("c-K10", answer.getCorrelationId());
			assertEquals(PayloadType.MAP, answer.getPayload().getType());
			assertEquals("{\"Line\":\"1\"}", answer.getPayload().getValue());

			post(invoke, request("PNG", ""));
			answer = next();
			assertEquals(PayloadType.PNG, answer.getPayload().getType());
			assertEquals("1", answer.getPayload().getValue());

			post(invoke, request("FUN", "PLUGIN.CONFIG"));
			answer = next();
			// PLUGIN.CONFIG answers with the configuration the test's CONFIG-MANAGER served, so
			// its section id is this test's id.
			assertEquals(id, new Gson().fromJson(answer.getPayload().getValue(), GtwMicroserviceConfig.class).getSez().getId());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the port bound.
			http.stop();
		}
	}
}
