/*
 * Drives ConfigUtils against host answers produced from the shared host data file. Its service and
 * yamlUtils fields are set by reflection, and each request to AS400-CONNECTOR.in is answered by
 * HostAnswers and its FUN text logged. The YAML folders are emptied before each test. The tests
 * check the sections built for A37 and A38, that a refresh writes one YAML per section, that a
 * stored copy is returned without any host request, and that non-ASCII text in an ISO-8859-1
 * answer comes through intact.
 */
package com.telbetix.gateway.config.manager.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.config.manager.yamlUtils.YamlUtils;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.message.GtwMessage;
import com.telbetix.gateway.models.message.PayloadObject;
import com.telbetix.gateway.models.message.PayloadType;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;
import com.telbetix.stubs.host.HostAnswers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configurations built from the host system stand-in's answers to the FUNs of ConfigUtils. */
class ConfigUtilsTest {

	/**
	 * The config service with its requests answered at once: the FUN.EXEC of AS400-CONNECTOR.in by
	 * the host stand-in (as the connector does), the hub's PROVIDER.NAME by its default name.
	 */
	static class HostService extends ConfigService {
		/**
		 * FUN.EXEC texts of the connector requests in the order they arrive, so tests can clear
		 * and count the host calls.
		 */
		final List<String> funs = new ArrayList<>();
		final GtwMicroserviceDef def = new GtwMicroserviceDef();
		/**
		 * Turns a FUN text into the host's XML answer; setUp assigns it, and a test may replace it
		 * before calling ConfigUtils.
		 */
		UnaryOperator<String> host;

		@Override
		public GtwMicroserviceDef getMicroserviceDefinition() {
			return def;
		}

		@Override
		public GtwMessage request(GtwMessage input) {
			// Any request not addressed to the connector queue, such as the hub's name lookup,
			// gets this fixed text.
			String answer = "TBXGTW";
			if (input.getRoutingKey().equals("AS400-CONNECTOR.in")) {
				// The payload is a JSON object of strings, and only its FUN.EXEC entry is passed
				// to the host function.
				Map<String, String> map = new Gson().fromJson(input.getPayload().getValue(), new TypeToken<Map<String, String>>() { }.getType());
				funs.add(map.get("FUN.EXEC"));
				answer = host.apply(map.get("FUN.EXEC"));
			}
			GtwMessage response = new GtwMessage();
			response.setPayload(new PayloadObject(PayloadType.TXT, answer));
			return response;
		}
	}

	@TempDir
	Path dir;
	final HostService service = new HostService();
	final YamlUtils yamlUtils = new YamlUtils();
	final ConfigUtils utils = new ConfigUtils();

	@BeforeEach
	void setUp() throws Exception {
		// Each test gets a fresh answer function over the unchanged data lines, with received.txt
		// placed in that test's temporary folder.
		service.host = HostAnswers.of(hostData(), dir.resolve("received.txt"));
		// ConfigUtils is created with new here, so its private collaborators are written by
		// reflection before any call.
		inject("service", service);
		inject("yamlUtils", yamlUtils);
		// The YAML folders are fixed ConfigHelper paths shared by every test, so files left by an
		// earlier test are deleted first; a folder that does not exist yet lists as null and is
		// skipped.
		for (String folder : new String[] { ConfigHelper.CONFIG_A37YAML, ConfigHelper.CONFIG_A38YAML }) {
			File[] files = new File(folder).listFiles();
			for (File file : files == null ? new File[0] : files) {
				Files.delete(file.toPath());
			}
		}
	}

	void inject(String name, Object value) throws Exception {
		Field field = ConfigUtils.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(utils, value);
	}

	/**
	 * The path is relative to the working directory, so the tests must run from the module folder
	 * with the stubs folder beside it.
	 */
	static List<String> hostData() throws Exception {
		return Files.readAllLines(Paths.get("../stubs/host/host-data.txt"), StandardCharsets.UTF_8);
	}

	/**
	 * Builds one row from alternating key and value arguments; an odd argument count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Hashtable<String, String> row(String... keyValues) {
		Hashtable<String, String> row = new Hashtable<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		return row;
	}

	/**
	 * File names in the folder, sorted; a folder that does not exist gives an empty set instead of
	 * null.
	 */
	static Set<String> stored(String folder) {
		String[] names = new File(folder).list();
		return new TreeSet<>(List.of(names == null ? new String[0] : names));
	}

	@Test
	void a37ConfigurationHoldsTheSectionItsPropertiesAndEverySubWithItsVariables() {
		GtwMicroserviceConfig config = utils.getConfig("NET1.MULTI", "Multidummy plug-in", true, ConfigType.A37);

		Sez sez = config.getSez();
		assertEquals("NET1.MULTI", config.getId());
		assertEquals("Multidummy plug-in", sez.getName());
		assertEquals("com.telbetix.iostpi.multidummy.MultiDummyConnector", sez.getPluginClass());
		assertEquals("com.telbetix.gateway", sez.getPluginGroup());
		assertEquals("multidummy", sez.getPluginArtifact());
		assertEquals("1.0.0", sez.getPluginVersion());
		assertEquals("1", sez.getPluginExternal());
		assertEquals("9601", sez.getPluginPort());
		assertEquals("30000", sez.getEvtTTL());
		assertEquals(Map.of("Timeout", "5000", "Type", "GENERIC", "Notices.sendEnabled", "False"), sez.getConf().getPropertyTable());
		assertEquals(Set.of("NET1.MULTI.S1", "NET1.MULTI.S2"), sez.getSubTable().keySet());
		Sub s2 = sez.getSubTable().get("NET1.MULTI.S2");
		assertEquals("Scale line 2", s2.getName());
		assertEquals("0", s2.getEvtPol());
		// The row holds every column, with empty strings for the columns the host left blank.
		assertEquals(List.of(row("TpDato", "", "Ind", "", "Dir", "", "HowRead", "", "Name", "Line", "Txt", "Line number", "TpVar", "",
				"WhenRead", "", "Value", "2", "Threshold", "", "Ret", "", "DftVal", "", "Mode", "")), s2.getConf().getConfTable());
		assertEquals(List.of(row("IO", "O", "Name", "Item", "Ogg", "AR", "DftVal", "I100002"), row("IO", "O", "Name", "Weight", "Ogg", "NR", "DftVal", "1.5")),
				s2.getMessage().getConfTable());
	}

	@Test
	void a38ConfigurationHoldsItsHttpSettingsTimeoutAndSubMethods() {
		Sez sez = utils.getConfig("NET1.WSC", "", true, ConfigType.A38).getSez();

		assertEquals("com.telbetix.stubs.wsc.WebServiceConnector", sez.getPluginClass());
		assertEquals("0", sez.getPluginExternal());
		assertEquals("http://localhost:8080/gtw-hub/api/services", sez.getUrl());
		assertEquals("GET", sez.getHttpMode());
		// The timeout is compared as an int, unlike the string-valued fields checked above.
		assertEquals(10000, sez.getTimeout());
		assertEquals(Map.of("Format", "TXT"), sez.getConf().getPropertyTable());
		Sub sub = sez.getSubTable().get("NET1.WSC.VERSION");
		assertEquals(List.of(row("Value", "VERSION", "Txt", "Version of the gateway", "Timeout", "10000", "Path", "/projectVersion")), sub.getMethod().getMetTable());
		assertTrue(sub.getConf().getConfTable().isEmpty());
	}

	@Test
	void refreshWritesOneYamlPerSectionOfTheHostOrOnlyTheOneAsked() {
		// An empty section id refreshes every section the host lists; the assertions below show
		// four A37 files and one A38 file.
		utils.writeA37Configuration(ConfigType.A37, "");
		utils.writeA38Configuration(ConfigType.A38, "");

		assertEquals(Set.of("NET1.MULTI.yml", "NET1.SOCKET.yml", "NET1.KEPWARE.yml", "NET1.CALIPER.yml"), stored(ConfigHelper.CONFIG_A37YAML));
		assertEquals(Set.of("NET1.WSC.yml"), stored(ConfigHelper.CONFIG_A38YAML));
		Gson gson = new Gson();
		// Comparing the Gson text of a freshly built configuration with that of the YAML copy
		// checks the whole object, not just its id.
		assertEquals(gson.toJson(utils.getConfig("NET1.SOCKET", "Socket plug-in", true, ConfigType.A37)),
				gson.toJson(yamlUtils.readConfig(service, "NET1.SOCKET", ConfigType.A37)));

		// Empties the A37 folder so the next assertion shows only what a single-section refresh
		// writes.
		stored(ConfigHelper.CONFIG_A37YAML).forEach(name -> new File(ConfigHelper.CONFIG_A37YAML, name).delete());
		utils.writeA37Configuration(ConfigType.A37, "NET1.SOCKET");
		assertEquals(Set.of("NET1.SOCKET.yml"), stored(ConfigHelper.CONFIG_A37YAML));
	}

	@Test
	void storedConfigurationIsAnsweredWithoutAskingTheHostAndAMissingOneIsBuilt() {
		utils.writeA37Configuration(ConfigType.A37, "NET1.MULTI");
		// Drops the requests made while writing, so only those made by the reads below are
		// counted.
		service.funs.clear();

		assertEquals("Multidummy plug-in", utils.getConfig("NET1.MULTI", "", false, ConfigType.A37).getSez().getName());
		assertTrue(service.funs.isEmpty());
		assertEquals("com.telbetix.iotspi.socketPlugin.SocketManagerPlugin",
				utils.getConfig("NET1.SOCKET", "", false, ConfigType.A37).getSez().getPluginClass());
		// NET1.SOCKET has no YAML file, so it is built from host answers, which takes five FUN
		// requests; the stored NET1.MULTI took none.
		assertEquals(5, service.funs.size());
	}

	@Test
	void nonAsciiTextOfAHostAnswerDeclaredIso88591SurvivesTheUtf8Reader() throws Exception {
		List<String> data = new ArrayList<>(hostData());
		// Adds one section whose property row holds accented letters and symbols outside ASCII.
		data.addAll(List.of("", "[LOA37_SE|MAT.TAG|::A37.CNFSEZ|;;NET1.ENC]", "Name|Value", "Città|Forlì °C €"));
		service.host = HostAnswers.of(data, dir.resolve("received.txt"));
		// Confirms the answer declares ISO-8859-1 in its XML prolog, so the next assertion shows
		// that this non-ASCII text comes back unchanged.
		assertTrue(service.host.apply("F(EXB;LOA37_SE;MAT.TAG) 1(;;NET1.ENC) 2(;;) P(Tag(::A37.CNFSEZ)) INPUT()")
				.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));

		assertEquals(Map.of("Città", "Forlì °C €"),
				utils.getConfig("NET1.ENC", "", true, ConfigType.A37).getSez().getConf().getPropertyTable());
	}
}
