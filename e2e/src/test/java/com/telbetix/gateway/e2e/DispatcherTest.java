/*
 * End-to-end tests that send EVT and NOT messages through the hub, as a plug-in would, and check
 * where each dispatcher delivers them. Each test builds a unique sub-section id and embeds it in
 * the message. It then polls the delivery target until a record carrying that id appears: the
 * host's record file, the counter endpoints, the time-series database over HTTP, or an MQTT
 * subscription. Other tests drive the dispatchers directly with a FUN request, or check that a
 * refused sign-on makes the event come back. That test changes a dispatcher's password, then
 * restores it.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.GSON;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

/**
 * The A37 event dispatchers: an event or notice sent as an A37 plug-in sends it (routing key
 * "<plug-in>.a37") reaches the host system stand-in (009, 005), its HTTP endpoint (006, the host
 * stand-in's /events), InfluxDB (007) and the MQTT topic (008), all started by ./gateway start.
 */
class DispatcherTest {

	static final String TELBETIX = BASE + "/gtw-a37-telbetix-dispatcher/api/services";
	static final String OLDER = BASE + "/gtw-a37-dispatcher/api";
	/**
	 * Resolved beside the working directory: run from /repo/e2e, this is
	 * /repo/.runtime/host/received.txt.
	 */
	static final Path RECEIVED = Path.of(System.getProperty("user.dir")).resolveSibling(".runtime/host/received.txt");
	/**
	 * FUN request text; the tests only check that each answer contains "NET1".
	 */
	static final String NETWORKS = "F(EXB;LOA37_SE;LIS.GRU) 1(V3;LSE;TBXGTW)";

	/** A sub-section id of this run only. */
	static String sub(String name) {
		// The nanoTime suffix keeps records from earlier runs out of the matches, e.g.
		// "E2E.HOST.123456789".
		return "E2E." + name + "." + System.nanoTime();
	}

	/**
	 * Sends an EVT or NOT as an A37 plug-in does (from its sub-section, with a timestamp). A short TTL:
	 * A37-DISPATCHER refuses notices (503), and the hub offers them again until they expire.
	 */
	static void sendAsAPlugin(String sub, String type, Map<String, Object> value) {
		// The value is serialized to a JSON string inside the payload, and the E2E-PLC.a37 routing
		// key makes the hub treat it as that plug-in's output.
		post(HUB + "/sendmessage/", Map.of("from", sub, "routingKey", "E2E-PLC.a37", "TTL", 10000, "timestamp",
				System.currentTimeMillis(), "payload", Map.of("type", type, "value", GSON.toJson(value))));
	}

	static Map<String, Object> event(String sub, Map<String, String> data) {
		// The fixed timestamp 1700 is what later shows up in the host line as 4(I3;1;1700).
		return Map.of("sourceSubId", sub, "timestamp", 1700L, "quality", 1, "dataTable", data);
	}

	/** The value once it satisfies the condition, or the last one after 60 s. */
	static <T> T await(Supplier<T> value, java.util.function.Predicate<T> condition) throws InterruptedException {
		return await(value, condition, 60);
	}

	/** The value once it satisfies the condition, or the last one after the given seconds. */
	static <T> T await(Supplier<T> value, java.util.function.Predicate<T> condition, int seconds) throws InterruptedException {
		// The value is read once before any sleep, then every 500 ms: seconds=15 allows at most 30
		// further reads.
		T last = value.get();
		for (int i = 0; i < 2 * seconds && !condition.test(last); i++) {
			Thread.sleep(500);
			last = value.get();
		}
		// Returns the last value even when the condition never held, leaving the failure to the
		// caller's assertion.
		return last;
	}

	/** The host stand-in's record lines that contain text. */
	static List<String> received(String text) {
		try {
			// A file not yet written counts as no lines, so await keeps polling instead of
			// throwing.
			return Files.exists(RECEIVED) ? Files.readAllLines(RECEIVED).stream().filter(l -> l.contains(text))
					.collect(Collectors.toList()) : List.of();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void eventReachesTheHostAsSndMsgFromBothTelbetixDispatchers() throws Exception {
		String sub = sub("HOST");
		sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "21.5", "NOTE", "a (b)")));

		List<String> funs = await(() -> received("1(SE;SUB.A37;" + sub + ")"), l -> l.size() >= 2);
		// Each record line from one dispatcher is counted once, so exactly two lines are expected
		// here.
		assertEquals(2, funs.size(), "one SND.MSG from A37-TELBETIX-DISPATCHER and one from A37-DISPATCHER");
		for (String fun : funs) {
			assertTrue(fun.contains("F(EXB;LOA37_SE;SND.MSG) 1(SE;SUB.A37;" + sub
					+ ") 4(I3;1;1700) 5(V3;LSE;TBXGTW) 6(NP;;1) INPUT(MSG("), fun);
			// A value containing parentheses ("a (b)") is expected wrapped in the
			// _$_STXT_$_/_$_ETXT_$_ markers, while a plain number such as 21.5 appears bare.
			assertTrue(fun.contains("T1(21.5)") && fun.contains("NOTE(_$_STXT_$_a (b)_$_ETXT_$_)"), fun);
		}
	}

	@Test
	void noticeReachesTheHostAsSndErr() throws Exception {
		String sub = sub("NOTICE");
		sendAsAPlugin(sub, "NOT", Map.of("sourceSubId", sub, "timestamp", 1800L, "level", "ERROR", "code", "E01",
				"dataTable", Map.of("MSG", "down")));

		List<String> funs = await(() -> received("F(EXB;LOA37_SE;SND.ERR) 1(SE;SUB.A37;" + sub + ")"), l -> !l.isEmpty());
		// The notice is expected as exactly one SND.ERR line.
		assertEquals(1, funs.size());
		// Checks that level, code and dataTable become TYP, COD and DAT, and that timestamp 1800
		// appears as 4(I3;1;1800).
		assertTrue(funs.get(0).endsWith("4(I3;1;1800) 5(V3;LSE;TBXGTW) INPUT(MSG(TYP(ERROR) COD(E01) DAT(MSG(down))))"),
				funs.get(0));
	}

	static long counter(String url) {
		// The body must be a bare number; anything else throws NumberFormatException.
		return Long.parseLong(get(url).body().trim());
	}

	@Test
	void counterCountsTheEventsSentToTheHostUntilCleared() throws Exception {
		String sub = sub("COUNT");
		get(TELBETIX + "/getcounter/1");
		get(OLDER + "/services/getcounter/1");
		// Both counters are read through /1 above to start from zero; the assertions below show
		// that /1 also clears a counter, while /0 only reads it.
		long counted = 0;
		// the hub's statistics timer takes and clears this counter every period: sent again when
		// the event was counted just before the timer took it
		for (int round = 0; round < 5 && counted < 1; round++) {
			sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "1")));
			// At most 5 rounds of 15 s each.
			counted = await(() -> counter(TELBETIX + "/getcounter/0"), c -> c >= 1, 15);
		}
		assertTrue(counted >= 1, "counted " + counted);
		// Reading with /1 returns at least the count seen and clears it, so the /0 read that
		// follows is lower.
		assertTrue(counter(TELBETIX + "/getcounter/1") >= counted);
		assertTrue(counter(TELBETIX + "/getcounter/0") < counted);
		// The getcounteras values are only checked to parse and be non-negative.
		assertTrue(counter(TELBETIX + "/getcounteras/0") >= 0);
		assertTrue(await(() -> counter(OLDER + "/api/getcounter/0"), c -> c >= 1) >= 1);
		assertTrue(counter(OLDER + "/services/getcounteras/0") >= 0);
	}

	/** Sets 009's host password; the service registers again (main and _EVT) with it. */
	static void setTelbetixPassword(String pwd) throws InterruptedException {
		// Posts the full configuration form, with only the password replaced, so every other
		// setting keeps its registered value.
		setConfig(TELBETIX, "A37-TELBETIX-DISPATCHER", "gtwMicroservice.pwd", pwd);
		for (String uuid : new String[] { "A37-TELBETIX-DISPATCHER", "A37-TELBETIX-DISPATCHER_EVT" }) {
			// Waits for both the main and the _EVT registration to report ready; the await result
			// is not asserted, so a slow restart surfaces later as a missing delivery.
			await(() -> get(HUB + "/getConfig/" + uuid).body(), b -> b.contains("\"ready\":true"));
		}
	}

	@Test
	void eventTheHostAnswersEmptyIsSentAgainFromTheDispatcher() throws Exception {
		String sub = sub("AGAIN");
		try (FakeService watcher = new FakeService("E2E-A37-WATCH")) {
			// The "#.a37" binding matches the routing key of every plug-in, so the watcher sees
			// both the original event and its resend.
			watcher.extra.put("bindingKeys", List.of("E2E-A37-WATCH.in", "#.a37"));
			watcher.extra.put("a37EventConsumer", true);
			watcher.register();
			try {
				// a refused sign-on: the connector answers ""
				setTelbetixPassword("wrong");
				sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "1")));
				JsonObject again = null;
				// Skips the original, which comes from the sub-section, and any unrelated traffic;
				// the loop stops at the first match or after 60 s without a message.
				for (JsonObject m = watcher.next(60); m != null && again == null; m = watcher.next(60)) {
					boolean ours = Gateway.value(m).contains(sub);
					again = ours && "A37-TELBETIX-DISPATCHER".equals(m.get("from").getAsString()) ? m : null;
				}
				assertTrue(again != null, "the event came back from A37-TELBETIX-DISPATCHER");
				// The resent event keeps the plug-in's routing key rather than the dispatcher's
				// own.
				assertEquals("E2E-PLC.a37", again.get("routingKey").getAsString());
			} finally {
				// Restored in finally, because the host deliveries checked by the other tests
				// depend on the sign-on succeeding.
				setTelbetixPassword("GTWPWD");
			}
		}
	}

	@Test
	void funOverRestAndThroughTheMainQueueIsAnsweredWithTheHostsXml() throws Exception {
		for (String api : new String[] { TELBETIX, OLDER + "/services", OLDER + "/api" }) {
			// A String body is posted as-is, so NETWORKS is sent raw to each REST path.
			assertTrue(post(api + "/fun", NETWORKS).body().contains("NET1"), api);
		}
		try (FakeService asker = new FakeService("E2E-A37-FUN")) {
			asker.register();
			for (String key : new String[] { "A37-TELBETIX-DISPATCHER.in", "A37-DISPATCHER.in" }) {
				// The same request goes through each dispatcher's .in queue, as a FUN whose value
				// is JSON with a FUN.EXEC key.
				post(HUB + "/sendmessage/", message(asker.uuid, key, "FUN", GSON.toJson(Map.of("FUN.EXEC", NETWORKS))));
				JsonObject answer = asker.next(60);
				// A null from next after 60 s fails here with a NullPointerException.
				assertEquals("RES", answer.get("messageType").getAsString(), key);
				assertEquals("TXT", Gateway.type(answer));
				assertTrue(Gateway.value(answer).contains("NET1"), key);
			}
		}
	}

	@Test
	void eventAndNoticeArePostedToTheHttpEndpoint() throws Exception {
		String sub = sub("HTTP");
		sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "21.5")));
		sendAsAPlugin(sub, "NOT", Map.of("sourceSubId", sub, "timestamp", 1800L, "level", "INFO", "code", "I01"));

		List<String> events = await(() -> received("HTTP EVT {\"sourceSubId\":\"" + sub + "\""), l -> !l.isEmpty());
		List<String> notices = await(() -> received("HTTP NOT {\"sourceSubId\":\"" + sub + "\""), l -> !l.isEmpty());
		assertEquals(1, events.size());
		// Cuts the line from its first '{' to drop the "HTTP EVT " prefix before parsing.
		JsonObject evt = JsonParser.parseString(events.get(0).substring(events.get(0).indexOf('{'))).getAsJsonObject();
		assertEquals("21.5", evt.getAsJsonObject("dataTable").get("T1").getAsString());
		assertEquals(1, notices.size());
		assertTrue(notices.get(0).contains("\"code\":\"I01\""), notices.get(0));
	}

	/** The values of the points of a sub-section in InfluxDB (database a37_numeric or a37_string). */
	static String points(String kind, String sub) {
		// kind picks both the database and the retention policy, e.g. "numeric" gives db
		// a37_numeric and a37_retention_numeric.
		String q = "SELECT var, value FROM a37_retention_" + kind + ".a37event WHERE sub = '" + sub + "'";
		return get("http://localhost:8086/query?db=a37_" + kind + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8)).body();
	}

	@Test
	void eventIsStoredInInfluxDbAsOnePointPerVariable() throws Exception {
		String sub = sub("INFLUX");
		sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "21.5", "STATE", "on")));

		// The numeric value 21.5 is expected in the numeric database, and "on" as a quoted string
		// in the string database.
		assertTrue(await(() -> points("numeric", sub), b -> b.contains("values")).contains("\"T1\",21.5]"));
		assertTrue(await(() -> points("string", sub), b -> b.contains("values")).contains("\"STATE\",\"on\"]"));
	}

	@Test
	void eventIsPublishedOnTheMqttTopic() throws Exception {
		String sub = sub("MQTT");
		LinkedBlockingQueue<String> published = new LinkedBlockingQueue<>();
		// The client id is unique per run, because a broker drops an older connection that uses
		// the same id.
		MqttClient subscriber = new MqttClient("tcp://localhost:1883", "e2e-" + System.nanoTime(), new MemoryPersistence());
		subscriber.connect();
		try {
			// The callback runs on the client's thread; the queue hands payloads to the test
			// thread.
			subscriber.subscribe("gateway/a37/events", 1, (topic, m) -> published.add(new String(m.getPayload(), StandardCharsets.UTF_8)));
			sendAsAPlugin(sub, "EVT", event(sub, Map.of("T1", "21.5")));
			String json = null;
			// Skips other tests' events; the loop ends on a match or after 60 s of silence.
			for (String m = published.poll(60, TimeUnit.SECONDS); m != null && json == null; m = published.poll(60, TimeUnit.SECONDS)) {
				json = m.contains(sub) ? m : null;
			}
			assertTrue(json != null, "published");
			JsonObject evt = JsonParser.parseString(json).getAsJsonObject();
			assertEquals(sub, evt.get("sourceSubId").getAsString());
			assertEquals("21.5", evt.getAsJsonObject("dataTable").get("T1").getAsString());
		} finally {
			subscriber.disconnect();
			subscriber.close();
		}
	}
}
