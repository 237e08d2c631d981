/*
 * Writes sample configurations through YamlUtils into the fixed A37 and A38 folders, which are
 * emptied before each test. It checks that a written configuration reads back equal, compared as
 * Gson JSON trees. It also checks that each type keeps to its own folder, that a missing file
 * reads as null, and which files deleteConfigs keeps.
 */
package com.telbetix.gateway.config.manager.yamlUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.config.manager.service.ConfigService;
import com.telbetix.gateway.models.config.ConfigType;
import com.telbetix.gateway.models.config.GtwMicroserviceConfig;
import com.telbetix.gateway.models.config.Sez;
import com.telbetix.gateway.models.config.SezConf;
import com.telbetix.gateway.models.config.Sub;
import com.telbetix.gateway.models.config.SubConf;
import com.telbetix.gateway.models.config.SubMessage;
import com.telbetix.gateway.models.config.SubMethod;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The YAML copies of the configurations: one file per section. */
class YamlUtilsTest {

	/**
	 * YamlUtils uses the service only to log errors and deletions.
	 */
	final ConfigService service = new ConfigService();
	final YamlUtils yamlUtils = new YamlUtils();

	@BeforeEach
	void clean() throws Exception {
		for (String folder : new String[] { ConfigHelper.CONFIG_A37YAML, ConfigHelper.CONFIG_A38YAML }) {
			File[] files = new File(folder).listFiles();
			for (File file : files == null ? new File[0] : files) {
				Files.delete(file.toPath());
			}
		}
	}

	/**
	 * Builds one row from key and value pairs and wraps it in a mutable one-row list, the form the
	 * sub tables take.
	 */
	static ArrayList<Hashtable<String, String>> table(String... keyValues) {
		Hashtable<String, String> row = new Hashtable<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			row.put(keyValues[i], keyValues[i + 1]);
		}
		return new ArrayList<>(List.of(row));
	}

	/**
	 * The sample combines a non-ASCII name, a value holding a colon and a space, an int timeout,
	 * property and row tables, and both a filled and a default Sub, so the round trip meets
	 * quoting, encoding and empty objects.
	 */
	static GtwMicroserviceConfig config(String id) {
		Sez sez = new Sez();
		sez.setId(id);
		sez.setName("Città " + id);
		sez.setPluginClass("com.example.Plugin");
		sez.setPluginExternal("1");
		sez.setTOgg("CN");
		sez.setHttpUsPw("user: pwd");
		sez.setTimeout(10000);
		sez.setConf(new SezConf());
		sez.getConf().getPropertyTable().put("Timeout", "5000");
		Sub sub = new Sub();
		sub.setId(id + ".S1");
		sub.setEvtTTL("30000");
		sub.setConf(new SubConf());
		sub.getConf().setConfTable(table("Name", "Line", "Value", "1"));
		sub.setMessage(new SubMessage());
		sub.getMessage().setConfTable(table("Name", "Weight", "DftVal", "*BLANKS"));
		sub.setMethod(new SubMethod());
		sub.getMethod().setMetTable(table("Met", "GET", "Path", "/version"));
		sez.getSubTable().put(sub.getId(), sub);
		sez.getSubTable().put(id + ".S2", new Sub());
		GtwMicroserviceConfig config = new GtwMicroserviceConfig();
		config.setId(id);
		config.setSez(sez);
		return config;
	}

	/**
	 * Equality is checked on the parsed JSON tree field by field, whatever equals the model
	 * classes define.
	 */
	static Object json(Object config) {
		return JsonParser.parseString(new Gson().toJson(config));
	}

	@Test
	void configurationWrittenAndReadBackIsTheSameAndListed() {
		yamlUtils.writeConfig(service, config("NET1.A"), ConfigType.A38);
		yamlUtils.writeConfig(service, config("NET1.B"), ConfigType.A38);

		// The test joins the folder constant and the file name with no separator while YamlUtils
		// uses Paths.get, so the constant must end in a separator for both to name the same file.
		assertTrue(new File(ConfigHelper.CONFIG_A38YAML + "NET1.A.yml").isFile());
		GtwMicroserviceConfig read = yamlUtils.readConfig(service, "NET1.A", ConfigType.A38);
		assertEquals(json(config("NET1.A")), json(read));
		// Rows must come back as Hashtable, the type the sample put in, not as some other Map.
		assertEquals(Hashtable.class, read.getSez().getSubTable().get("NET1.A.S1").getMethod().getMetTable().get(0).getClass());
		assertEquals(Set.of("NET1.A", "NET1.B"), yamlUtils.getConfigurations(service, ConfigType.A38).stream()
				.map(GtwMicroserviceConfig::getId).collect(Collectors.toSet()));
		// A38 writes put nothing in the A37 folder.
		assertTrue(yamlUtils.getConfigurations(service, ConfigType.A37).isEmpty());
	}

	@Test
	void sectionWithoutAFileReadsAsNull() {
		yamlUtils.writeConfig(service, config("NET1.A"), ConfigType.A38);

		// NET1.A was written only as A38, so the A37 lookup is null; an id with no file is null as
		// well.
		assertNull(yamlUtils.readConfig(service, "NET1.A", ConfigType.A37));
		assertNull(yamlUtils.readConfig(service, "NET1.NONE", ConfigType.A38));
	}

	@Test
	void deleteKeepsOnlyTheConfigurationsOfRegisteredPlugins() {
		for (String id : new String[] { "NET1.RUNNING", "NET1.STOPPED", "NET1.OTHER" }) {
			yamlUtils.writeConfig(service, config(id), ConfigType.A37);
		}

		// Keys are the type, a dash and the id, so A38-NET1.OTHER does not protect the A37 copy of
		// NET1.OTHER, and only A37-NET1.RUNNING is kept.
		yamlUtils.deleteConfigs(service, ConfigType.A37,
				Map.of("A37-NET1.RUNNING", new GtwMicroserviceDef(), "A38-NET1.OTHER", new GtwMicroserviceDef()));

		assertTrue(new File(ConfigHelper.CONFIG_A37YAML + "NET1.RUNNING.yml").isFile());
		assertFalse(new File(ConfigHelper.CONFIG_A37YAML + "NET1.STOPPED.yml").exists());
		assertFalse(new File(ConfigHelper.CONFIG_A37YAML + "NET1.OTHER.yml").exists());
	}
}
