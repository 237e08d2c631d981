/*
 * End-to-end checks of CONFIG-MANAGER, asked over REST, as FUN and MAP messages through the hub,
 * and through the hub's frontend. Results are judged by the YAML files under
 * gtw-yamlconfig/<type>/<id>.yml and by the configuration JSON returned. updatesAll deletes each
 * section's file, runs a trigger and waits until every file is back. deletesAllButRunning first
 * fills the files, registers a fake plug-in for the first section only when a type has several
 * sections, runs a delete trigger, and then expects the first file to survive only if its plug-in
 * ran. ask registers a short-lived fake for each request and returns the reply with the matching
 * correlationId, or null.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * The config manager's jobs against the host system stand-in's data (stubs/host/host-data.txt:
 * A37 sections NET1.MULTI, NET1.SOCKET, NET1.KEPWARE and NET1.CALIPER, A38 section NET1.WSC of the
 * provider "TBXGTW"): on its REST API, as messages to CONFIG-MANAGER.in and through the hub's frontend.
 */
class ConfigManagerTest {

	static final String CFG = BASE + "/gtw-config-manager/api/services";
	static final Path YAML = ResourceTest.ETC.resolve("gtw-yamlconfig");
	/**
	 * The section ids of the host data for each type. allStored and the listing tests expect
	 * exactly these ids.
	 */
	static final Map<String, List<String>> SECTIONS = Map.of("A37", List.of("NET1.MULTI", "NET1.SOCKET", "NET1.KEPWARE", "NET1.CALIPER"), "A38", List.of("NET1.WSC"));

	static Path yaml(String type, String id) {
		// For example, yaml("A37", "NET1.MULTI") gives gtw-yamlconfig/A37/NET1.MULTI.yml.
		return YAML.resolve(type).resolve(id + ".yml");
	}

	/** Whether the condition holds within 60 s. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		// Polls every 500 ms for up to 120 rounds, then checks once more, so a condition that
		// turns true during the last sleep still counts.
		for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
			Thread.sleep(500);
		}
		return condition.getAsBoolean();
	}

	static boolean allStored(String type) {
		return SECTIONS.get(type).stream().allMatch(id -> Files.isRegularFile(yaml(type, id)));
	}

	/** Sends a request to CONFIG-MANAGER through the hub and gives its answer. */
	static JsonObject ask(String type, String value) throws Exception {
		// A new fake is used for each request and closed on return, including when the matching
		// reply is found.
		try (FakeService asker = new FakeService("E2E-CONFIG")) {
			asker.register();
			Map<String, Object> msg = message(asker.uuid, "CONFIG-MANAGER.in", type, value);
			post(HUB + "/sendmessage/", msg);
			// Messages with another correlationId are skipped. When next gives null the loop ends
			// and the method returns null, which askValue turns into an assertion failure.
			for (JsonObject m; (m = asker.next(90)) != null;) {
				if (msg.get("correlationId").equals(m.get("correlationId").getAsString())) {
					return m;
				}
			}
		}
		return null;
	}

	static String askValue(String type, String value) throws Exception {
		JsonObject answer = ask(type, value);
		assertNotNull(answer, type + " " + value);
		return value(answer);
	}

	/** The YAML of every section of the type is written anew after the trigger. */
	static void updatesAll(String type, Supplier<String> trigger) throws Exception {
		for (String id : SECTIONS.get(type)) {
			// Deleting first means the wait below proves this trigger wrote the files, not an
			// earlier test.
			Files.deleteIfExists(yaml(type, id));
		}
		String answer = trigger.get();
		// The answer only acknowledges the job; the files can appear later, which is why the check
		// polls.
		assertTrue(answer.contains("All plugins are going to update"), answer);
		assertTrue(until(() -> allStored(type)));
	}

	/** After the trigger, the YAML of the sections whose plug-in is not running is deleted. */
	static void deletesAllButRunning(String type, Supplier<String> trigger) throws Exception {
		// The files are always filled through the REST update first, whatever the trigger is, so
		// the delete has something to remove.
		updatesAll(type, () -> get(CFG + "/" + type.toLowerCase() + "updateAllConfigs").body());
		List<String> ids = SECTIONS.get(type);
		// the first section's plug-in runs (registered with the hub), the others do not
		try (FakeService plugin = ids.size() > 1 ? new FakeService(type + "-" + ids.get(0)) : null) {
			if (plugin != null) {
				plugin.extra.put(type.toLowerCase() + "Plugin", true);
				plugin.register();
			}
			String answer = trigger.get();
			assertTrue(answer.contains("All plugins are going to delete"), answer);
			// Waits for the last section's file to disappear, then checks the first one: it must
			// be kept if its plug-in ran and gone otherwise. With one section, first and last are
			// the same file.
			assertTrue(until(() -> !Files.exists(yaml(type, ids.get(ids.size() - 1)))));
			assertEquals(plugin != null, Files.isRegularFile(yaml(type, ids.get(0))));
		}
	}

	static Supplier<String> fun(String fun) {
		// Supplier.get cannot throw checked exceptions, so a failure of askValue is rethrown
		// wrapped in IllegalStateException.
		return () -> {
			try {
				return askValue("FUN", fun);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		};
	}

	static Set<String> listed(String json) {
		// Only the top-level keys count, which in a configuration listing are the section ids.
		return JsonParser.parseString(json).getAsJsonObject().keySet();
	}

	/**
	 * Spot checks of the NET1.MULTI configuration as built from the host data: the plug-in fields,
	 * the Type property, the first conf and message entries of sub S1, and the presence of S2.
	 */
	static void assertMulti(JsonObject config) {
		assertEquals("NET1.MULTI", config.get("id").getAsString());
		JsonObject sez = config.getAsJsonObject("sez");
		assertEquals("com.telbetix.iostpi.multidummy.MultiDummyConnector", sez.get("pluginClass").getAsString());
		assertEquals("multidummy", sez.get("pluginArtifact").getAsString());
		assertEquals("1.0.0", sez.get("pluginVersion").getAsString());
		assertEquals("1", sez.get("pluginExternal").getAsString());
		assertEquals("GENERIC", sez.getAsJsonObject("conf").getAsJsonObject("propertyTable").get("Type").getAsString());
		JsonObject s1 = sez.getAsJsonObject("subTable").getAsJsonObject("NET1.MULTI.S1");
		assertEquals("Line", s1.getAsJsonObject("conf").getAsJsonArray("confTable").get(0).getAsJsonObject().get("Name").getAsString());
		assertEquals("I100001", s1.getAsJsonObject("message").getAsJsonArray("confTable").get(0).getAsJsonObject().get("DftVal").getAsString());
		assertTrue(sez.getAsJsonObject("subTable").has("NET1.MULTI.S2"));
	}

	/**
	 * Spot checks of NET1.WSC: the plug-in class, GET mode, a timeout of 10000, and the Path of
	 * the first method of sub NET1.WSC.VERSION.
	 */
	static void assertWsc(JsonObject config) {
		JsonObject sez = config.getAsJsonObject("sez");
		assertEquals("com.telbetix.stubs.wsc.WebServiceConnector", sez.get("pluginClass").getAsString());
		assertEquals("GET", sez.get("httpMode").getAsString());
		assertEquals(10000, sez.get("timeout").getAsInt());
		assertEquals("/projectVersion", sez.getAsJsonObject("subTable").getAsJsonObject("NET1.WSC.VERSION").getAsJsonObject("method")
				.getAsJsonArray("metTable").get(0).getAsJsonObject().get("Path").getAsString());
	}

	// REST

	@Test
	void restA37ConfigOfASectionIsAsTheHostDescribesIt() {
		assertMulti(get(CFG + "/a37configs/NET1.MULTI").json());
	}

	@Test
	void restA38ConfigOfASectionIsAsTheHostDescribesIt() {
		assertWsc(get(CFG + "/a38configs/NET1.WSC").json());
	}

	@Test
	void restA37ConfigsListEveryStoredConfiguration() throws Exception {
		updatesAll("A37", () -> get(CFG + "/a37updateAllConfigs").body());
		assertEquals(Set.copyOf(SECTIONS.get("A37")), listed(get(CFG + "/a37configs").body()));
	}

	@Test
	void restA38ConfigsListEveryStoredConfiguration() throws Exception {
		updatesAll("A38", () -> get(CFG + "/a38updateAllConfigs").body());
		assertEquals(Set.of("NET1.WSC"), listed(get(CFG + "/a38configs").body()));
	}

	@Test
	void restA37UpdateAllWritesOneYamlPerSection() throws Exception {
		updatesAll("A37", () -> get(CFG + "/a37updateAllConfigs").body());
		assertTrue(Files.readString(yaml("A37", "NET1.SOCKET")).contains("SocketManagerPlugin"));
	}

	@Test
	void restA38UpdateAllWritesOneYamlPerSection() throws Exception {
		updatesAll("A38", () -> get(CFG + "/a38updateAllConfigs").body());
	}

	@Test
	void restA37DeleteAllKeepsOnlyRunningPlugins() throws Exception {
		deletesAllButRunning("A37", () -> get(CFG + "/a37deleteAllConfigs").body());
	}

	@Test
	void restA38DeleteAllKeepsOnlyRunningPlugins() throws Exception {
		deletesAllButRunning("A38", () -> get(CFG + "/a38deleteAllConfigs").body());
	}

	// FUN messages

	@Test
	void funRfhUpdatesEveryA37Configuration() throws Exception {
		updatesAll("A37", fun("GTW.RFH"));
	}

	@Test
	void funA38RfhUpdatesEveryA38Configuration() throws Exception {
		updatesAll("A38", fun("GTW.A38RFH"));
	}

	@Test
	void funDelDeletesTheA37ConfigurationsOfPluginsNotRunning() throws Exception {
		deletesAllButRunning("A37", fun("GTW.DEL"));
	}

	@Test
	void funA38DelDeletesTheA38ConfigurationsOfPluginsNotRunning() throws Exception {
		deletesAllButRunning("A38", fun("GTW.A38DEL"));
	}

	@Test
	void funListconfAnswersTheStoredA37Configurations() throws Exception {
		updatesAll("A37", fun("GTW.RFH"));
		// The answer is a MAP whose value maps each stored section id to its configuration.
		JsonObject answer = ask("FUN", "GTW.LISTCONF");
		assertEquals("MAP", type(answer));
		assertMulti(JsonParser.parseString(value(answer)).getAsJsonObject().getAsJsonObject("NET1.MULTI"));
		assertEquals(Set.copyOf(SECTIONS.get("A37")), listed(value(answer)));
	}

	@Test
	void funA38LisAnswersTheStoredA38Configurations() throws Exception {
		updatesAll("A38", fun("GTW.A38RFH"));
		assertEquals(Set.of("NET1.WSC"), listed(askValue("FUN", "GTW.A38LIS")));
	}

	// MAP messages

	@Test
	void mapA37ConfAnswersTheSameConfigurationAsRest() throws Exception {
		// The MAP value is a one-entry map from the request code to the section id. Comparing the
		// answer with the REST config as parsed JSON means key order and spacing do not matter.
		JsonElement answer = JsonParser.parseString(askValue("MAP", GSON.toJson(Map.of("GTW.A37CONF", "NET1.MULTI"))));
		assertMulti(answer.getAsJsonObject());
		assertEquals(JsonParser.parseString(get(CFG + "/a37configs/NET1.MULTI").body()), answer);
	}

	@Test
	void mapA38ConfAnswersTheSameConfigurationAsRest() throws Exception {
		JsonElement answer = JsonParser.parseString(askValue("MAP", GSON.toJson(Map.of("GTW.A38CONF", "NET1.WSC"))));
		assertWsc(answer.getAsJsonObject());
		assertEquals(JsonParser.parseString(get(CFG + "/a38configs/NET1.WSC").body()), answer);
	}

	@Test
	void mapA37RcfRewritesTheSectionBeforeAnswering() throws Exception {
		Files.deleteIfExists(yaml("A37", "NET1.SOCKET"));
		// The file is deleted first and there is no polling, so finding it right after the "ok"
		// answer shows the section was written before the answer came.
		assertEquals("\"ok\"", askValue("MAP", GSON.toJson(Map.of("GTW.A37RCF", "NET1.SOCKET"))));
		assertTrue(Files.readString(yaml("A37", "NET1.SOCKET")).contains("SocketManagerPlugin"));
	}

	@Test
	void mapA38RcfRewritesTheSectionBeforeAnswering() throws Exception {
		Files.deleteIfExists(yaml("A38", "NET1.WSC"));
		assertEquals("\"ok\"", askValue("MAP", GSON.toJson(Map.of("GTW.A38RCF", "NET1.WSC"))));
		assertTrue(Files.readString(yaml("A38", "NET1.WSC")).contains("WebServiceConnector"));
	}

	// the hub's frontend

	@Test
	void hubA37UpdateAllWritesOneYamlPerSection() throws Exception {
		// The same update and delete jobs are reached through the hub's frontend config paths.
		updatesAll("A37", () -> get(HUB + "/frontend/config/a37updateAllConfigs").body());
	}

	@Test
	void hubA38UpdateAllWritesOneYamlPerSection() throws Exception {
		updatesAll("A38", () -> get(HUB + "/frontend/config/a38updateAllConfigs").body());
	}

	@Test
	void hubA37DeleteAllKeepsOnlyRunningPlugins() throws Exception {
		deletesAllButRunning("A37", () -> get(HUB + "/frontend/config/a37deleteAllConfigs").body());
	}

	@Test
	void hubA38DeleteAllKeepsOnlyRunningPlugins() throws Exception {
		deletesAllButRunning("A38", () -> get(HUB + "/frontend/config/a38deleteAllConfigs").body());
	}
}
