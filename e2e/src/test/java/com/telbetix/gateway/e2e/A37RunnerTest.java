/*
 * End-to-end checks of the A37 runner: a plug-in template jar is copied under its service name,
 * given its CONFIG_NAME and a properties file, and launched as a separate java process that must
 * register with the hub on port 8080. The tests run in their declared order and share the
 * multidummy process held in multi; the last one destroys it through the hub and starts it again.
 * Messages to and from the hub go through FakeService instances that register and read what the
 * hub sends them.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.GSON;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.type;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The A37 external plug-in runner, started by hand from the GTWJAR templates as the README says
 * (the template copied under the plug-in's name with its CONFIG_NAME, the properties file that the
 * deployer would write in the server's ~/etc/gtw-plugin-configuration/): the multidummy plug-in
 * for section NET1.MULTI of the host stand-in's data (port 9601) and the socket plug-in for
 * NET1.SOCKET (port 9602; the test is its TCP peer on the section's PortaIn 9613).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class A37RunnerTest {

	/**
	 * The parent of the working folder, where the plug-in modules' target folders are looked up.
	 */
	static final Path ROOT = Path.of(System.getProperty("user.dir")).getParent();
	/**
	 * The hub knows section NET1.MULTI under this "A37-" prefixed id.
	 */
	static final String MULTI = "A37-NET1.MULTI";
	static final String MULTI_URL = "http://localhost:9601/gtw-ext-service-a37-NET1-MULTI";
	static Process multi;

	/** Whether the condition holds within 90 s. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		// 180 tries 500 ms apart make the 90 s; the condition is checked once more after the loop,
		// so a change during the last sleep still counts.
		for (int i = 0; i < 180 && !condition.getAsBoolean(); i++) {
			Thread.sleep(500);
		}
		return condition.getAsBoolean();
	}

	/** Starts the template of a plug-in module for a section, as the README's start by hand does. */
	static Process start(String module, String artifact, String id, int port) throws Exception {
		String name = "gtw-ext-service-a37-" + id.replace('.', '-');
		Path template;
		// Takes the first jar matching GTWJAR-<artifact>-1.0.0-*.jar in the module's target
		// folder; with no match, next() throws and the start fails.
		try (DirectoryStream<Path> found = Files.newDirectoryStream(ROOT.resolve(module).resolve("target"), "GTWJAR-" + artifact + "-1.0.0-*.jar")) {
			template = found.iterator().next();
		}
		Path dir = Files.createTempDirectory("a37-" + id);
		Path jar = dir.resolve(name + ".jar");
		Files.copy(template, jar);
		try (FileSystem zip = FileSystems.newFileSystem(jar)) {
			// The jar is opened as a zip file system so that microprofile-config.properties is
			// written into its root, giving the copy its own CONFIG_NAME.
			Files.writeString(zip.getPath("microprofile-config.properties"), "CONFIG_NAME=" + name + "\n");
		}
		Path props = ResourceTest.ETC.resolve("gtw-plugin-configuration").resolve(name + ".properties");
		Files.createDirectories(props.getParent());
		// The section id is the UUID, the binding keys are id.*.in and id.in, and the port and URL
		// are the ones the runner serves on; the hub and CONFIG-MANAGER are on port 8080. The list
		// ends with "", so the file ends with a newline.
		Files.writeString(props, String.join("\n", "gtwMicroservice.UUID=" + id, "gtwMicroservice.A37=1",
				"gtwMicroservice.bindingKey1=" + id + ".*.in", "gtwMicroservice.bindingKey2=" + id + ".in",
				"gtwMicroservice.routingKey=" + id + ".out", "gtwMicroservice.port=" + port,
				"gtwMicroservice.URL=http://localhost:" + port + "/" + name,
				"gtwMicroservice.hub.URL=http://localhost:8080/gtw-hub",
				"gtwMicroservice.config.URL=http://localhost:8080/gtw-config-manager",
				"gtwMicroservice.defaultEventPolicy=1", "gtwMicroservice.defaultEventTTL=10800000",
				"gtwMicroservice.configurated=1", ""));
		// user.home is the parent of ResourceTest.ETC, so the plug-in's home-relative etc folder
		// is the one just written; output and errors go to plugin.log in the temp folder.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + ResourceTest.ETC.getParent(), "-jar", jar.toString()).directory(dir.toFile())
				.redirectErrorStream(true).redirectOutput(dir.resolve("plugin.log").toFile()).start();
	}

	static boolean registered(String uuid) {
		// The hub's getConfig answers the text "null" for an id it does not know.
		return !"null".equals(get(HUB + "/getConfig/" + uuid).body());
	}

	/** Sends a request to a plug-in through the hub and gives its answer (the hub's pings skipped). */
	static JsonObject ask(String uuid, String type, String value) throws Exception {
		try (FakeService asker = new FakeService("E2E-A37ASK")) {
			asker.register();
			// The request is addressed to the plug-in's ".in" key, e.g. "A37-NET1.MULTI.in", with
			// the asker as sender.
			post(HUB + "/sendmessage/", message(asker.uuid, uuid + ".in", type, value));
			JsonObject answer = asker.next(60);
			// REQ messages are the hub's own requests to the asker and are skipped; null means 60
			// s passed without an answer.
			while (answer != null && answer.has("messageType") && "REQ".equals(answer.get("messageType").getAsString())) {
				answer = asker.next(60);
			}
			return answer;
		}
	}

	/** The next event that a consumer receives from the subs of a section. */
	static JsonObject nextEvent(FakeService consumer, String section) throws InterruptedException {
		JsonObject event = consumer.next(60);
		// Events from other sections are skipped: for "NET1.MULTI" an event from "NET1.MULTI.S1"
		// is kept.
		while (event != null && !event.get("from").getAsString().startsWith(section + ".")) {
			event = consumer.next(60);
		}
		return event;
	}

	static boolean pingAnswered(String uuid) {
		try {
			JsonObject answer = ask(uuid, "PNG", "");
			return answer != null && "1".equals(value(answer));
		} catch (Exception e) {
			return false;
		}
	}

	@BeforeAll
	static void startMultidummy() throws Exception {
		multi = start("024_multidummy", "multidummy", "NET1.MULTI", 9601);
		assertTrue(until(() -> registered(MULTI)));
	}

	@AfterAll
	static void stopMultidummy() throws Exception {
		// Stops whichever process multi holds last, including the one started again by the last
		// test.
		multi.destroy();
		multi.waitFor(90, TimeUnit.SECONDS);
	}

	@Test
	@Order(1)
	void registersAsItsSectionAndIsListedReadyAmongTheA37Plugins() throws Exception {
		assertEquals(MULTI_URL, get(HUB + "/getConfig/" + MULTI).json().get("url").getAsString());
		assertTrue(until(() -> {
			JsonObject table = get(HUB + "/frontend/hub/a37MicroserviceList").json();
			// The list is read column by column: the index of MULTI in IDMIC gives the row of its
			// READY value.
			int row = HubTest.column(table, "IDMIC").indexOf(MULTI);
			return row >= 0 && "true".equals(HubTest.column(table, "READY").get(row));
		}));
	}

	@Test
	@Order(2)
	void initialisesThePluginWithItsConfigurationAndAnswersThePing() throws Exception {
		assertTrue(until(() -> pingAnswered(MULTI)));

		JsonObject answer = ask(MULTI, "FUN", "PLUGIN.CONFIG");
		JsonObject sez = JsonParser.parseString(value(answer)).getAsJsonObject().getAsJsonObject("sez");
		assertEquals("NET1.MULTI", sez.get("id").getAsString());
		assertTrue(sez.getAsJsonObject("subTable").has("NET1.MULTI.S1"));
	}

	@Test
	@Order(3)
	void eventsReachTheA37EventConsumersWithTheTtlOfTheirSub() throws Exception {
		try (FakeService consumer = new FakeService("E2E-A37EVT")) {
			// Binds to "#.a37" besides its own .in key and declares itself an A37 event consumer.
			consumer.extra.put("bindingKeys", List.of("E2E-A37EVT.in", "#.a37"));
			consumer.extra.put("a37EventConsumer", true);
			consumer.register();

			JsonObject event = nextEvent(consumer, "NET1.MULTI");
			assertNotNull(event);
			// Delivered to the consumer's events path, built from its id in lower case.
			assertEquals("/e2e-a37evt/api/events/invoke", event.get("_path").getAsString());
			assertEquals("EVT", type(event));
			assertEquals(MULTI + ".a37", event.get("routingKey").getAsString());
			// The TTL field is looked up regardless of case; 30000 is the sub's TTL.
			assertEquals(30000, event.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("ttl")).findFirst()
					.orElseThrow().getValue().getAsLong());
			JsonObject data = JsonParser.parseString(value(event)).getAsJsonObject();
			assertEquals(event.get("from").getAsString(), data.get("sourceSubId").getAsString());
			assertTrue(data.getAsJsonObject("dataTable").has("Item"));
		}
	}

	@Test
	@Order(4)
	void k10RequestReachesThePluginAndItsAnswerComesBack() throws Exception {
		JsonObject answer = ask(MULTI, "K10", GSON.toJson(Map.of("subId", "NET1.MULTI.S1", "data", Map.of("Line", "7"))));
		assertEquals("RES", answer.get("messageType").getAsString());
		assertEquals("MAP", type(answer));
		assertEquals("7", JsonParser.parseString(value(answer)).getAsJsonObject().get("Line").getAsString());
	}

	@Test
	@Order(5)
	void debugPagesOpenapiAndSwaggerAnswer() {
		assertTrue(get(MULTI_URL + "/api/services/debug").body().contains("Microservice Debug: " + MULTI));
		assertEquals(MULTI, get(MULTI_URL + "/api/services/debugJson").json().get("uuid").getAsString());
		assertTrue(get(MULTI_URL + "/api/services/openapi.yaml").body().contains("url: " + MULTI_URL + "/api/services"));
		assertTrue(get(MULTI_URL + "/swagger/index.html").body().contains("swagger-initializer.js"));
		assertTrue(get(MULTI_URL + "/swagger/swagger-initializer.js").body().contains("../api/services/openapi.yaml"));
		assertEquals(404, get(MULTI_URL + "/swagger/nosuch.js").status());
		assertEquals("OK", get(MULTI_URL + "/api/services/check").body());
	}

	@Test
	@Order(6)
	void socketPluginTurnsItsPeersDataIntoEventsAndItsShutdownHookUnregistersIt() throws Exception {
		Process socketPlugin = start("socket-plugin", "socket-plugin", "NET1.SOCKET", 9602);
		try (FakeService consumer = new FakeService("E2E-A37TCP")) {
			// The consumer registers only after the socket plug-in answers a ping.
			assertTrue(until(() -> pingAnswered("A37-NET1.SOCKET")));
			consumer.extra.put("bindingKeys", List.of("E2E-A37TCP.in", "A37-NET1.SOCKET.a37"));
			consumer.extra.put("a37EventConsumer", true);
			consumer.register();

			// 9613 is the section's PortaIn: the test connects as the plug-in's TCP peer and sends
			// "W=12.5", which comes back as RESPONSE in the dataTable of an event from
			// NET1.SOCKET.READER.
			try (Socket peer = new Socket("localhost", 9613)) {
				OutputStream out = peer.getOutputStream();
				out.write("W=12.5".getBytes(StandardCharsets.UTF_8));
				out.flush();
				JsonObject event = nextEvent(consumer, "NET1.SOCKET");
				assertNotNull(event);
				assertEquals("NET1.SOCKET.READER", event.get("from").getAsString());
				JsonObject data = JsonParser.parseString(value(event)).getAsJsonObject();
				assertEquals("W=12.5", data.getAsJsonObject("dataTable").get("RESPONSE").getAsString());
			}
		} finally {
			socketPlugin.destroy();
			// The process must end within 90 s; only then is its unregistering awaited.
			assertTrue(socketPlugin.waitFor(90, TimeUnit.SECONDS));
		}
		assertTrue(until(() -> !registered("A37-NET1.SOCKET")));
	}

	@Test
	@Order(7)
	void destroyPluginThroughTheHubUnregistersItAndEndsItsProcessSoThatOneStartedRightAfterStaysRegistered() throws Exception {
		// Asks the hub itself with a MAP whose DESTROY.PLUGIN entry names the plug-in; "OK" is the
		// hub's acceptance.
		assertEquals("OK", value(ask("HUB", "MAP", GSON.toJson(Map.of("DESTROY.PLUGIN", MULTI)))));
		assertTrue(until(() -> !registered(MULTI)));
		assertTrue(multi.waitFor(15, TimeUnit.SECONDS));

		// Restarted at once on the same section and port; being still registered after its ping
		// shows that the earlier unregistering did not remove the new process.
		multi = start("024_multidummy", "multidummy", "NET1.MULTI", 9601);
		assertTrue(until(() -> pingAnswered(MULTI)));
		assertTrue(registered(MULTI));
	}
}
