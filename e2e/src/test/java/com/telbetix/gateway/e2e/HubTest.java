/*
 * Drives the running hub over HTTP as a user would. Each test registers one or more FakeService
 * instances, posts messages to /sendmessage/ and reads what the hub delivers back through the
 * fake's next(...), or reads the hub's JSON tables and pages. The helpers column, request and
 * queues turn those tables and round trips into plain lists and answers, and LoggerTest reuses
 * column and request. Several tests poll with Thread.sleep because the hub's registration, ping,
 * statistics and restart work runs on its own timers. The setconfig test restarts the hub and then
 * waits up to 90 s for /check to report OK again.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The hub's jobs, called as a user calls them, with services of the test's own registered.
 */
class HubTest {

	/** Values of one column of a table answered as JSON. */
	static List<String> column(JsonObject table, String column) {
		// Collects rows[i].cells[column].value as a string for each row, in row order. A table
		// with no rows array, or a row without that column, throws instead of giving an empty
		// list.
		List<String> values = new java.util.ArrayList<>();
		table.getAsJsonArray("rows").forEach(r -> values.add(
				r.getAsJsonObject().getAsJsonObject("cells").getAsJsonObject(column).get("value").getAsString()));
		return values;
	}

	/**
	 * Posts a message from the fake service and returns whatever is delivered to it next. The
	 * answer is not matched to the request, unlike ResourceTest.ask, so callers rely on nothing
	 * else reaching that service in between.
	 */
	static JsonObject request(FakeService from, String key, String type, String value) throws InterruptedException {
		post(HUB + "/sendmessage/", message(from.uuid, key, type, value));
		return from.next(60);
	}

	static List<String> queues() {
		// The NAME column of the hub's broker queue table; a registered service's queue is named
		// after its UUID.
		return column(get(HUB + "/frontend/hub/rabbitQueueList").json(), "NAME");
	}

	@Test
	void registeredServiceGetsItsQueueAndIsListedUntilItUnregisters() throws Exception {
		// Not in try-with-resources, because the test closes it midway and then checks that the
		// service is gone.
		FakeService svc = new FakeService("E2E-REG");
		assertEquals(200, svc.register().status());

		// Registration is checked in five views: the JSON map, the stored config's url, the
		// frontend table, the queue list and the debug page.
		assertTrue(get(HUB + "/microserviceListJson").json().has("E2E-REG"));
		assertEquals(svc.url, get(HUB + "/getConfig/E2E-REG").json().get("url").getAsString());
		assertTrue(column(get(HUB + "/frontend/hub/microserviceList").json(), "IDMIC").contains("E2E-REG"));
		assertTrue(queues().contains("E2E-REG"));
		assertTrue(get(HUB + "/debug").body().contains(svc.url));

		// close unregisters the service, after which getConfig answers the literal body "null"
		// rather than a JSON object.
		svc.close();
		assertFalse(get(HUB + "/microserviceListJson").json().has("E2E-REG"));
		assertEquals("null", get(HUB + "/getConfig/E2E-REG").body());
	}

	@Test
	void pluginsAreListedApartFromTheServices() throws Exception {
		try (FakeService plugin = new FakeService("A37-E2E")) {
			// Extra registration fields travel with register(); a37Plugin moves the service to the
			// A37 list and keeps it off both the service list and the A38 list.
			plugin.extra.put("a37Plugin", true);
			plugin.register();

			assertTrue(column(get(HUB + "/frontend/hub/a37MicroserviceList").json(), "IDMIC").contains("A37-E2E"));
			assertFalse(column(get(HUB + "/frontend/hub/microserviceList").json(), "IDMIC").contains("A37-E2E"));
			assertFalse(column(get(HUB + "/frontend/hub/a38MicroserviceList").json(), "IDMIC").contains("A37-E2E"));
		}
	}

	@Test
	void messageIsDeliveredToTheServiceOfItsKey() throws Exception {
		try (FakeService target = new FakeService("E2E-TARGET")) {
			target.register();
			// The routing key E2E-TARGET.in reaches the service whose UUID is E2E-TARGET, posted
			// to its lowercased context path: /e2e-target/api/services/invoke.
			post(HUB + "/sendmessage/", message("E2E-SENDER", "E2E-TARGET.in", "TXT", "hello"));

			JsonObject delivered = target.next(30);
			assertEquals("/e2e-target/api/services/invoke", delivered.get("_path").getAsString());
			assertEquals("hello", value(delivered));
			assertEquals("E2E-SENDER", delivered.get("from").getAsString());
		}
	}

	@Test
	void eventsReachTheA37EventConsumers() throws Exception {
		try (FakeService consumer = new FakeService("E2E-EVT")) {
			// Besides its own .in key, the consumer binds the topic pattern #.a37, so the event
			// keyed A37-DEVICE.a37 reaches it, and on the events path rather than services.
			consumer.extra.put("bindingKeys", List.of("E2E-EVT.in", "#.a37"));
			consumer.extra.put("a37EventConsumer", true);
			consumer.register();
			post(HUB + "/sendmessage/", message("A37-DEVICE", "A37-DEVICE.a37", "EVT", "{\"sourceSubId\":\"S1\"}"));

			JsonObject delivered = consumer.next(30);
			assertEquals("/e2e-evt/api/events/invoke", delivered.get("_path").getAsString());
			assertEquals("EVT", Gateway.type(delivered));
		}
	}

	@Test
	void requestToAnUnknownKeyComesBackRefusedAndTheHubGoesOnRouting() throws Exception {
		try (FakeService sender = new FakeService("E2E-LOST")) {
			sender.register();
			// a value shorter than a log line's level tag
			Map<String, Object> lost = message("E2E-LOST", "NOBODY.in", "TXT", "x");
			post(HUB + "/sendmessage/", lost);

			JsonObject refused = sender.next(30);
			// The refusal keeps the request's correlationId, and its value is JSON naming the
			// routing key that had no listener.
			assertEquals("REF", refused.get("messageType").getAsString());
			assertEquals(lost.get("correlationId"), refused.get("correlationId").getAsString());
			assertEquals("NOBODY.in", JsonParser.parseString(value(refused)).getAsJsonObject().get("routingKey").getAsString());

			// a message without a payload (an empty answer) is refused too
			Map<String, Object> empty = new java.util.HashMap<>(lost);
			empty.remove("payload");
			post(HUB + "/sendmessage/", empty);
			assertEquals("REF", sender.next(30).get("messageType").getAsString());

			// A normal message afterwards still arrives, which shows that the refusals did not
			// stop routing.
			post(HUB + "/sendmessage/", message("E2E-SENDER", "E2E-LOST.in", "TXT", "after"));
			assertEquals("after", value(sender.next(30)));
		}
	}

	@Test
	void hubAnswersItsFunctions() throws Exception {
		try (FakeService asker = new FakeService("E2E-ASK")) {
			asker.register();

			// FUN requests to HUB.in name one function in the value, and the answer's value holds
			// the result; PROVIDER.NAME must match the /providername endpoint.
			assertEquals(get(HUB + "/providername").body(), value(request(asker, "HUB.in", "FUN", "PROVIDER.NAME")));
			assertTrue(JsonParser.parseString(value(request(asker, "HUB.in", "FUN", "SERVICE.MAP"))).getAsJsonObject().has("E2E-ASK"));
			assertEquals("{}", value(request(asker, "HUB.in", "FUN", "A38.LIST")));
			JsonObject queues = JsonParser.parseString(value(request(asker, "HUB.in", "FUN", "RABBITMQ.QUEUES"))).getAsJsonObject();
			assertTrue(column(queues, "NAME").contains("E2E-ASK"));
			// Each of these table functions answers a JSON table; only the presence of a columns
			// member is checked, and the function name is the failure message.
			for (String table : new String[] {"SERVICE.LIST", "STATISTICS", "STATISTICS.NOW", "DASHBOARD"}) {
				assertTrue(JsonParser.parseString(value(request(asker, "HUB.in", "FUN", table))).getAsJsonObject().has("columns"), table);
			}
			// MAP requests carry a one-key JSON object whose key names the function and whose
			// value is its argument, here the asker's own UUID.
			JsonObject def = JsonParser.parseString(value(request(asker, "HUB.in", "MAP", "{\"SERVICE.DEF\":\"E2E-ASK\"}"))).getAsJsonObject();
			assertEquals(asker.url, def.get("url").getAsString());
			assertTrue(value(request(asker, "HUB.in", "MAP", "{\"GTW.PURQUE\":\"E2E-ASK\"}")).contains("Purging queue E2E-ASK"));
			// Deleting the asker's own queue is refused as in use while the asker is registered;
			// purging the same queue is allowed.
			assertTrue(value(request(asker, "HUB.in", "MAP", "{\"GTW.DELQUE\":\"E2E-ASK\"}")).contains("in use"));
		}
	}

	@Test
	void hubDestroysAPluginOnRequest() throws Exception {
		try (FakeService plugin = new FakeService("A37-E2E-DESTROY"); FakeService asker = new FakeService("E2E-DEPLOYER")) {
			plugin.extra.put("a37Plugin", true);
			plugin.register();
			asker.register();

			// DESTROY.PLUGIN makes the hub call the plugin's /api/services/destroy and answer OK;
			// a UUID that is not registered answers KO.
			JsonObject answer = request(asker, "HUB.in", "MAP", "{\"DESTROY.PLUGIN\":\"A37-E2E-DESTROY\"}");
			assertEquals("OK", value(answer));
			assertEquals("/a37-e2e-destroy/api/services/destroy", plugin.next(10).get("_path").getAsString());
			assertEquals("KO", value(request(asker, "HUB.in", "MAP", "{\"DESTROY.PLUGIN\":\"A37-E2E-NOBODY\"}")));
		}
	}

	@Test
	void queuesArePurgedAndOnlyUnusedOnesDeleted() throws Exception {
		// Closed by hand rather than by try-with-resources, because the delete must follow the
		// unregistration.
		FakeService svc = new FakeService("E2E-QUEUE");
		svc.register();
		JsonObject purge = get(HUB + "/frontend/hub/queuepurge/E2E-QUEUE").json();
		JsonObject refused = get(HUB + "/frontend/hub/queuedelete/E2E-QUEUE").json();
		assertTrue(purge.toString().contains("Purging queue E2E-QUEUE"), purge.toString());
		assertTrue(refused.toString().contains("in use"), refused.toString());

		svc.close();
		get(HUB + "/frontend/hub/queuedelete/E2E-QUEUE");
		// Polls up to 20 × 500 ms = 10 s for the queue to disappear after the delete.
		for (int i = 0; i < 20 && queues().contains("E2E-QUEUE"); i++) {
			Thread.sleep(500);
		}
		assertFalse(queues().contains("E2E-QUEUE"));
	}

	@Test
	void eventsAreCountedInTheStatisticsUntilCleared() throws Exception {
		List<String> incoming = List.of();
		// asked again when the statistics timer stored the period between the event and the question
		for (int i = 0; i < 5 && !incoming.equals(List.of("1")); i++) {
			get(HUB + "/frontend/hub/clearStatistics");
			// Clear, send one event, read the live IN count; retried up to 5 times because a timer
			// store between the send and the read leaves the live row short of "1".
			post(HUB + "/sendmessage/", message("A37-COUNTED", "A37-COUNTED.a37", "EVT", "{}"));
			incoming = column(get(HUB + "/frontend/hub/statisticsListNow").json(), "IN");
		}
		assertEquals(List.of("1"), incoming);
		// the statistics timer stores the period's counters (every gtwMicroservice.statisticssleep ms)
		JsonArray stored = null;
		// Sends an event each second for up to 40 s, so each period has something to store, until
		// there are at least two rows.
		for (int i = 0; i < 40 && (stored == null || stored.size() < 2); i++) {
			Thread.sleep(1000);
			post(HUB + "/sendmessage/", message("A37-COUNTED", "A37-COUNTED.a37", "EVT", "{}"));
			stored = get(HUB + "/frontend/hub/statisticsList").json().getAsJsonArray("rows");
		}
		assertTrue(stored.size() >= 2, "a stored period and the live row");

		assertTrue(get(HUB + "/frontend/hub/clearStatistics").body().contains("deleted"));
		// the live row may still show what the A37 dispatchers consumed; no incoming event is left
		JsonObject now = get(HUB + "/frontend/hub/statisticsListNow").json();
		// After clearing, the live row is either absent or shows IN = 0.
		assertTrue(now.getAsJsonArray("rows").size() == 0 || column(now, "IN").equals(List.of("0")), now.toString());
	}

	@Test
	void pingMarksAServiceThatDoesNotAnswerAsNotActive() throws Exception {
		try (FakeService mute = new FakeService("E2E-MUTE")) {
			// Returning null makes the fake give no answer to the hub's pings; active is polled
			// each second for up to 90 s.
			mute.answer = m -> null;
			mute.register();
			boolean active = true;
			for (int i = 0; i < 90 && active; i++) {
				Thread.sleep(1000);
				active = get(HUB + "/getConfig/E2E-MUTE").json().get("active").getAsBoolean();
			}
			assertFalse(active);
		}
	}

	@Test
	void runningServicesStayReadyOnTheHubsList() throws Exception {
		// the services register again before the hub counts them as not ready (45 s)
		for (int i = 0; i < 8; i++) {
			JsonObject list = get(HUB + "/frontend/hub/microserviceList").json();
			// If DUMMY-CONSUMER is not listed, indexOf gives -1 and the get on the next line
			// throws.
			int row = column(list, "IDMIC").indexOf("DUMMY-CONSUMER");
			// 8 checks 10 s apart span 70 s, longer than the 45 s window, so READY must survive at
			// least one re-registration.
			assertEquals("true", column(list, "READY").get(row), "after " + (i * 10) + " s");
			Thread.sleep(10000);
		}
	}

	@Test
	void dashboardAndVersion() {
		JsonObject dashboard = get(HUB + "/frontend/hub/dashboard").json();
		String version = get(HUB + "/projectVersion").body();

		assertFalse(version.isEmpty());
		// The dashboard must show both the project version and the provider name as the hub
		// reports them elsewhere.
		assertTrue(dashboard.toString().contains(version));
		assertTrue(dashboard.toString().contains(get(HUB + "/providername").body()));
	}

	@Test
	void checkReportsTheCoreAndOtherServices() {
		JsonObject check = get(HUB + "/check").json();

		assertEquals("OK", check.get("status").getAsString(), check.toString());
		// Matched as exact JSON text, so the name, type, status field order of each entry matters.
		assertTrue(check.toString().contains("{\"name\":\"LOGGER\",\"type\":\"CORE\",\"status\":\"OK\"}"), check.toString());
		assertTrue(check.toString().contains("{\"name\":\"DUMMY-CONSUMER\",\"type\":\"OTHER\",\"status\":\"OK\"}"), check.toString());
	}

	@Test
	void configurationOfAServiceIsCollectedAndAskedFor() {
		// A service not yet configured (configurated 0) is listed with an askconfig link built
		// from its URL plus /api/services/askconfig.
		post(HUB + "/registerConfiguration", Map.of("gtwMicroservice.UUID", "E2E-NEW",
				"gtwMicroservice.URL", "http://localhost:8080/e2e-new", "gtwMicroservice.configurated", "0"));

		String page = get(HUB + "/configMicroservices").body();
		assertTrue(page.contains("http://localhost:8080/e2e-new/api/services/askconfig"), page);
		String form = get(HUB + "/askconfig").body();
		assertTrue(form.contains("name=\"gtwMicroservice.providerName\""), form);
	}

	@Test
	void setconfigSavesAndRestartsTheHub() throws Exception {
		String name = get(HUB + "/providername").body();
		try {
			// The status only shows that the form was accepted; the new name is then read back
			// from /providername.
			assertEquals(200, setConfig("E2E provider").status());
			assertEquals("E2E provider", get(HUB + "/providername").body());
		} finally {
			// The original name is restored even if the asserts throw, which restarts the hub a
			// second time.
			setConfig(name);
		}
		assertNotNull(get(HUB + "/getConfig/HUB").json());
		// the restarted hub has forgotten the services until they register again (every 30 s)
		for (int i = 0; i < 90 && !get(HUB + "/check").json().get("status").getAsString().equals("OK"); i++) {
			Thread.sleep(1000);
		}
	}

	private static Gateway.Answer setConfig(String provider) {
		// Posts the hub's configuration form with one field changed, through Gateway.setConfig.
		return Gateway.setConfig(HUB, "HUB", "gtwMicroservice.providerName", provider);
	}
}
