/*
 * End-to-end walk through the deployer's life cycle for one A37 section and one A38 section,
 * driven through the hub frontend's deployer paths and checked in the a37 and a38 plug-in status
 * tables. Tests run in @Order, and each relies on the state the previous one left. The sequence
 * is: templates uploaded and configurations built before all, then build, deploy, messages to the
 * running A38 plug-in, undeploy, deploy-all, refresh, undeploy-all, a deployer restart, and
 * finally archive deletion, rebuild and delete-all. Both sections are undeployed after all tests.
 * Jobs answer with feedback JSON, which feedback flattens to "GRAVITY text", while their effects
 * are awaited by polling row.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.GSON;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.type;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The deployer's jobs through the hub's frontend, on the host data's A37 section NET1.MULTI (the
 * external multidummy plug-in, GTWJAR) and A38 section NET1.WSC (the A38 wrapper with the stand-in
 * web-service connector, GTWWAR), and the jobs of the deployed A38 plug-in. Needs CONFIG-MANAGER
 * and the built templates (020_a38/target, 024_multidummy/target), which are uploaded first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeployerTest {

	static final String DEPLOYER = HUB + "/frontend/deployer/";
	/**
	 * The parent of the working directory: the root under which .runtime and the modules' target
	 * folders are found.
	 */
	static final Path ROOT = Path.of(System.getProperty("user.dir")).getParent();
	static final Path ETC = ResourceTest.ETC;
	static final Path AUTODEPLOY = ROOT.resolve(".runtime/payara5/glassfish/domains/domain1/autodeploy");
	static final String A37 = "NET1.MULTI", A38 = "NET1.WSC";
	/**
	 * The archive names the tests expect: the section id with its dots written as dashes.
	 */
	static final String A38_WAR = "gtw-service-a38-NET1-WSC.war", A37_JAR = "gtw-ext-service-a37-NET1-MULTI.jar";
	static final String PLUGIN = BASE + "/gtw-service-a38-NET1-WSC/api/services";

	/** A built template of this gateway version, found in a module's target folder. */
	static Path template(String name) throws Exception {
		// Searches up to 4 levels below ROOT for a path ending in target/<name>. The stream is
		// closed by try because Files.find keeps directories open. If nothing is found, it fails
		// with "<name> not built".
		try (Stream<Path> found = Files.find(ROOT, 4, (p, a) -> p.endsWith("target/" + name))) {
			return found.findFirst().orElseThrow(() -> new IllegalStateException(name + " not built"));
		}
	}

	@BeforeAll
	static void uploadTemplatesAndBuildTheConfigurations() throws Exception {
		// The template names carry the hub's version, so the build under test and the running hub
		// must share it; version V gives GTWWAR-wsc-plugin-1.0.0-V.war.
		String version = get(HUB + "/projectVersion").body();
		for (String name : new String[] { "GTWWAR-wsc-plugin-1.0.0-" + version + ".war", "GTWJAR-multidummy-1.0.0-" + version + ".jar" }) {
			get(ResourceTest.RES + "/deleteTemplate/" + name);
			// A template left by an earlier run is deleted first, without checking that answer, so
			// the upload can replace it.
			assertEquals(200, ResourceTest.upload(ResourceTest.RES + "/uploadTemplate", "file", name, Files.readAllBytes(template(name))).status());
		}
		get(HUB + "/frontend/config/a37updateAllConfigs");
		get(HUB + "/frontend/config/a38updateAllConfigs");
		// The ordered tests need both configurations in the status tables, so this waits up to 120
		// s for both.
		waitUntil(() -> row("a37", A37) != null && row("a38", A38) != null, 120);
	}

	@AfterAll
	static void undeployEverything() {
		get(DEPLOYER + "a37undeploy/" + A37);
		get(DEPLOYER + "a38undeploy/" + A38);
	}

	/** The row of a configuration in the a37/a38 status table, column to value; null if none. */
	static Map<String, String> row(String type, String id) {
		// A table without rows gives null, the same as a missing section.
		JsonObject table = JsonParser.parseString(get(DEPLOYER + type + "PluginList").body()).getAsJsonObject();
		if (!table.has("rows")) {
			return null;
		}
		for (var r : table.getAsJsonArray("rows")) {
			Map<String, String> row = new HashMap<>();
			// Each cell becomes column to value text, for example CONF to NET1.WSC. The first row
			// whose CONF equals id is returned.
			r.getAsJsonObject().getAsJsonObject("cells").entrySet()
					.forEach(c -> row.put(c.getKey(), c.getValue().getAsJsonObject().get("value").getAsString()));
			if (id.equals(row.get("CONF"))) {
				return row;
			}
		}
		return null;
	}

	static boolean online(String type, String id) {
		Map<String, String> row = row(type, id);
		// Online needs both ONLINE and READY to be true, while offline needs only ONLINE to be
		// false. A missing row counts as neither.
		return row != null && row.get("ONLINE").equals("true") && row.get("READY").equals("true");
	}

	static boolean offline(String type, String id) {
		Map<String, String> row = row(type, id);
		return row != null && row.get("ONLINE").equals("false");
	}

	static boolean answers(String url) {
		try {
			// An IllegalStateException from get counts as not answering, just like a status other
			// than 200.
			return get(url).status() == 200;
		} catch (IllegalStateException notListening) {
			return false;
		}
	}

	static boolean built(String type, String id) {
		Map<String, String> row = row(type, id);
		// The WAR column marks a built archive in both tables, including the A37 jar.
		return row != null && row.get("WAR").equals("true");
	}

	/** The messages of a deployer feedback, each "GRAVITY text". */
	static String feedback(String body) {
		List<String> messages = new ArrayList<>();
		// For example, a message with gravity INFO and text Building plugin NET1.MULTI becomes
		// "INFO Building plugin NET1.MULTI"; several messages are joined with "; ".
		JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages").forEach(m -> messages.add(
				m.getAsJsonObject().get("gravity").getAsString() + " " + m.getAsJsonObject().get("text").getAsString()));
		return String.join("; ", messages);
	}

	static String job(String path) {
		return feedback(get(DEPLOYER + path).body());
	}

	static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// Checks about once a second, up to seconds times, then asserts the condition one last
		// time so the failure names the time limit.
		for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
			Thread.sleep(1000);
		}
		assertTrue(condition.getAsBoolean(), "not reached in " + seconds + " s");
	}

	/** Sends a request through the hub and waits for its answer. */
	static JsonObject ask(FakeService from, String key, String type, String value) throws InterruptedException {
		Map<String, Object> msg = message(from.uuid, key, type, value);
		post(HUB + "/sendmessage/", msg);
		// Returns null when next gives null before a matching reply. Callers pass the result
		// straight to type or value.
		for (JsonObject m; (m = from.next(60)) != null;) {
			if (msg.get("correlationId").equals(m.get("correlationId").getAsString())) {
				return m;
			}
		}
		return null;
	}

	/** asadmin of the running Payara, with the user.home that ./gateway gives it. */
	static void asadmin(String... args) throws Exception {
		Path rt = ROOT.resolve(".runtime");
		// Runs the asadmin client jar with the same java executable as this test, or java from the
		// path if that is unknown, with user.home under .runtime/home. The command must exit with
		// 0.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-Duser.home=" + rt.resolve("home"), "-jar", rt.resolve("payara5/glassfish/lib/client/appserver-cli.jar").toString()));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", args));
	}

	@Test
	@Order(1)
	void pluginListsShowTheConfiguredSections() {
		Map<String, String> a37 = row("a37", A37), a38 = row("a38", A38);
		assertEquals("multidummy", a37.get("ARTIF"));
		assertEquals("1", a37.get("EXT"));
		assertEquals("wsc-plugin", a38.get("ARTIF"));
		assertEquals("1.0.0", a38.get("VERS"));
		// Before any deployer job has run, DELO of the A38 row is empty.
		assertEquals("", a38.get("DELO"));
	}

	@Test
	@Order(2)
	void createFromTemplateBuildsTheArchiveAndTheProperties() {
		// The feedback text is checked exactly. The archives and the A38 properties file must
		// exist right after, and both table rows must mark the archives as built.
		assertEquals("INFO Building plugin " + A37, job("a37createFromTemplate/" + A37));
		assertEquals("INFO Building plugin " + A38, job("a38createFromTemplate/" + A38));

		assertTrue(Files.exists(ETC.resolve("gtw-deployable/A37/" + A37_JAR)));
		assertTrue(Files.exists(ETC.resolve("gtw-deployable/A38/" + A38_WAR)));
		assertTrue(Files.exists(ETC.resolve("gtw-plugin-configuration/gtw-service-a38-NET1-WSC.properties")));
		assertTrue(built("a37", A37) && built("a38", A38));
	}

	@Test
	@Order(3)
	void deployStartsThePluginsWhichRegister() throws Exception {
		assertEquals("INFO Plugin " + A37 + " is started", job("a37deploy/" + A37));
		assertEquals("INFO Plugin " + A38 + " is started", job("a38deploy/" + A38));

		// The tables only later show the plug-ins ONLINE and READY, so the test waits up to 120 s
		// for both.
		waitUntil(() -> online("a37", A37) && online("a38", A38), 120);
		assertTrue(Files.exists(AUTODEPLOY.resolve(A38_WAR)));
		// Deploying again while the plug-in runs gives a feedback that contains "Plugin is
		// started".
		assertTrue(job("a37deploy/" + A37).contains("Plugin is started"));
	}

	@Test
	@Order(4)
	void k11IsAnsweredByThePluginsWebServiceCall() throws Exception {
		try (FakeService asker = new FakeService("E2E-K11")) {
			asker.register();
			JsonObject answer = ask(asker, "A38-" + A38 + ".in", "K11", GSON.toJson(Map.of("method", "VERSION", "data", Map.of("lang", "en"))));
			assertEquals("MAP", type(answer));
			// Both sides are compared as maps built from JSON, so formatting does not matter.
			assertEquals(Map.of("0", Map.of("*FREE", get(HUB + "/projectVersion").body())), GSON.fromJson(value(answer), Map.class));
		}
	}

	@Test
	@Order(5)
	void pluginConfigFunAnswersTheSectionsConfiguration() throws Exception {
		try (FakeService asker = new FakeService("E2E-PLGCFG")) {
			asker.register();
			JsonObject config = JsonParser.parseString(value(ask(asker, "A38-" + A38 + ".in", "FUN", "PLUGIN.CONFIG"))).getAsJsonObject();
			assertEquals(A38, config.get("id").getAsString());
			// The section's url points at the hub's services on localhost:8080.
			assertEquals("http://localhost:8080/gtw-hub/api/services", config.getAsJsonObject("sez").get("url").getAsString());
			assertTrue(config.toString().contains("/projectVersion"), config.toString());
		}
	}

	@Test
	@Order(6)
	void eventPostedToThePluginGoesThroughTheHub() throws Exception {
		try (FakeService listener = new FakeService("E2E-A38EVT")) {
			// Binding to #.a38 as well as its own .in key lets this fake receive messages whose
			// routing key ends in .a38, such as the plug-in's events.
			listener.extra.put("bindingKeys", List.of(listener.uuid + ".in", "#.a38"));
			listener.register();
			String event = "{\"sourceSubId\":\"NET1.WSC.VERSION\",\"timestamp\":1,\"dataTable\":{\"version\":\"e2e\"}}";
			// The event enters through the plug-in's REST endpoint, and must reach the listener
			// through the hub with routing key A38-NET1.WSC.a38.
			assertEquals(200, post(PLUGIN + "/sendevt", event).status());

			JsonObject received = listener.next(60);
			assertEquals("EVT", type(received));
			assertEquals("A38-" + A38 + ".a38", received.get("routingKey").getAsString());
			assertTrue(value(received).contains("\"version\":\"e2e\""), value(received));
		}
	}

	@Test
	@Order(7)
	void undeployStopsThePlugins() throws Exception {
		assertEquals("INFO Plugin " + A37 + " is stopped", job("a37undeploy/" + A37));
		assertEquals("INFO Plugin " + A38 + " is stopped", job("a38undeploy/" + A38));

		waitUntil(() -> offline("a37", A37) && offline("a38", A38), 120);
		// Undeploying also removes the A38 archive from the autodeploy folder.
		assertTrue(!Files.exists(AUTODEPLOY.resolve(A38_WAR)));
	}

	@Test
	@Order(8)
	void deployAllStartsEveryPlugin() throws Exception {
		// Both all-jobs answer with the same acknowledgement, and the plug-ins come up later.
		assertEquals("INFO All plugins are going to start", job("a37DeployAll"));
		assertEquals("INFO All plugins are going to start", job("a38DeployAll"));

		waitUntil(() -> online("a37", A37) && online("a38", A38), 120);
	}

	@Test
	@Order(9)
	void refreshRestartsThePluginsWithTheirConfiguration() throws Exception {
		// A38 is refreshed before A37, and the wait below also requires the external plug-in's
		// check URL on port 9601 to answer.
		assertEquals("INFO Plugin " + A38 + " refreshed", job("a38refresh/" + A38));
		assertEquals("INFO Plugin " + A37 + " refreshed", job("a37refresh/" + A37));

		// the new process of the external plug-in answers (the old one was stopped before)
		waitUntil(() -> online("a37", A37) && online("a38", A38) && answers(
				"http://localhost:9601/gtw-ext-service-a37-NET1-MULTI/api/services/check"), 120);
	}

	@Test
	@Order(10)
	void undeployAllStopsEveryPlugin() throws Exception {
		assertEquals("INFO All plugins are going to stop", job("a38UndeployAll"));
		try (FakeService asker = new FakeService("E2E-UAL")) {
			asker.register();
			// The second request goes as a GTW.UAL FUN to DEPLOYER.in. Its value is feedback JSON
			// of the same form as the REST job's.
			assertEquals("INFO All plugins are going to stop", feedback(value(ask(asker, "DEPLOYER.in", "FUN", "GTW.UAL"))));
		}

		waitUntil(() -> offline("a37", A37) && offline("a38", A38), 120);
	}

	@Test
	@Order(11)
	void activePluginComesBackWhenTheDeployerRestarts() throws Exception {
		job("a38deploy/" + A38);
		waitUntil(() -> online("a38", A38), 120);
		// Once deployed, the plug-in is listed in activePlugins.txt as A38-NET1.WSC; the restart
		// below is expected to bring it back.
		assertTrue(Files.readAllLines(ETC.resolve("gtw-workingdir/activePlugins.txt")).contains("A38-" + A38));

		// The deployer application is disabled and then enabled through asadmin to restart it.
		asadmin("disable", "gtw-deployer");
		asadmin("enable", "gtw-deployer");

		// the deployer takes the plug-in's copy out of autodeploy, and deploys it again after 60 s
		waitUntil(() -> offline("a38", A38), 60);
		// The 180 s bound leaves room for the 60 s delay plus the new deploy.
		waitUntil(() -> online("a38", A38), 180);
	}

	@Test
	@Order(12)
	void deletePluginRemovesTheBuiltArchiveOnly() throws Exception {
		// Only the built archives go: both rows lose WAR, but the deployed A38 copy stays in
		// autodeploy and the plug-in stays online.
		assertEquals("INFO Plugin " + A38 + " removed", job("a38deletePlugin/" + A38));
		assertEquals("INFO Plugin " + A37 + " removed", job("a37deletePlugin/" + A37));

		assertTrue(!built("a37", A37) && !built("a38", A38));
		assertTrue(Files.exists(AUTODEPLOY.resolve(A38_WAR)));
		assertTrue(online("a38", A38));
	}

	@Test
	@Order(13)
	void createAllBuildsEveryPlugin() throws Exception {
		// The builds run after the answer, so the WAR flags are awaited.
		assertEquals("INFO All plugins are going to build", job("a37CreateAllPlugins"));
		assertEquals("INFO All plugins are going to build", job("a38CreateAllPlugins"));

		waitUntil(() -> built("a37", A37) && built("a38", A38), 120);
	}

	@Test
	@Order(14)
	void deleteAllRemovesEveryArchive() throws Exception {
		assertEquals("INFO All plugins are going to delete", job("a38DeleteAllPlugins"));
		try (FakeService asker = new FakeService("E2E-DPA")) {
			asker.register();
			// The second delete-all goes as a GTW.DPA FUN to DEPLOYER.in. Both archives must be
			// gone from the tables within 60 s.
			assertEquals("INFO All plugins are going to delete", feedback(value(ask(asker, "DEPLOYER.in", "FUN", "GTW.DPA"))));
		}

		waitUntil(() -> !built("a37", A37) && !built("a38", A38), 60);
	}
}
