/*
 * Checks how CheckFileProperties.getConfig finds a service's saved properties file through the
 * given config sources, merges it with the bundled defaults for a config name, and writes the
 * result back. Each test sets the private applicationName to gtw-test by reflection, so the file
 * is gtw-test.properties under CONFIG_BASEPATH, and deletes it first so no test sees another's
 * file. The sources come either from GtwConfigSourceProvider or from an empty list, wrapped in a
 * minimal Config.
 */
package com.telbetix.gateway.commons.microservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.commons.config.ConfigHelper;
import com.telbetix.gateway.commons.microprofile.GtwConfigSourceProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.spi.ConfigSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The saved settings of a service (~/etc/gtw-configuration/<app>.properties, user.home set by
 * the build) are found through the config sources and completed with the bundled defaults.
 */
class CheckFilePropertiesTest {

	CheckFileProperties check = new CheckFileProperties();
	/**
	 * This is the file getConfig reads and writes once applicationName is gtw-test.
	 */
	File saved = new File(ConfigHelper.CONFIG_BASEPATH + "gtw-test.properties");

	@BeforeEach
	void setUp() throws Exception {
		// The field is private, so reflection sets it before each test.
		Field app = CheckFileProperties.class.getDeclaredField("applicationName");
		app.setAccessible(true);
		app.set(check, "gtw-test");
		new File(ConfigHelper.CONFIG_BASEPATH).mkdirs();
		// The directory is created first so later writes can succeed. Then any file left by an
		// earlier test is removed.
		saved.delete();
	}

	/**
	 * Only getConfigSources carries data. The other lookups answer null, empty or nothing, so
	 * getConfig can find values only through the sources.
	 */
	private static Config configOf(Iterable<ConfigSource> sources) {
		return new Config() {
			public <T> T getValue(String name, Class<T> type) { return null; }
			public <T> Optional<T> getOptionalValue(String name, Class<T> type) { return Optional.empty(); }
			public Iterable<String> getPropertyNames() { return new ArrayList<>(); }
			public Iterable<ConfigSource> getConfigSources() { return sources; }
		};
	}

	@Test
	void savedSettingsWinAndMissingDefaultsAreAdded() throws Exception {
		Files.write(saved.toPath(), "gtwMicroservice.UUID=TEST\ngtwMicroservice.URL=http\\://saved\n".getBytes(StandardCharsets.UTF_8));

		// TESTCFG names the bundled defaults. The saved URL wins over them, the missing extra=1 is
		// added, and the file is rewritten to include it.
		ConfigSource source = check.getConfig(configOf(new GtwConfigSourceProvider().getConfigSources(null)), "TESTCFG", true, false);

		assertEquals("http://saved", source.getValue("gtwMicroservice.URL"));
		assertEquals("1", source.getValue("gtwMicroservice.extra"));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("gtwMicroservice.extra=1"));
	}

	@Test
	void withoutSavedSettingsTheDefaultsAreWrittenForTheApplication() {
		List<ConfigSource> none = new ArrayList<>();

		// With no sources at all, the defaults are written for the application: UUID TEST and a
		// URL built from localhost:8080 and the application name.
		ConfigSource source = check.getConfig(configOf(none), "TESTCFG", true, false);

		assertEquals("gtw-test.properties", source.getName());
		assertEquals("TEST", source.getValue("gtwMicroservice.UUID"));
		assertEquals("http://localhost:8080/gtw-test", source.getValue("gtwMicroservice.URL"));
		assertTrue(saved.exists());
	}

	@Test
	void withoutBundledDefaultsNoFileIsWrittenAndSavedSettingsAreUsedUnchanged() throws Exception {
		// NOCFG has no bundled defaults. Without a saved file getConfig answers null and writes
		// nothing; with one, its values come back as they are.
		assertNull(check.getConfig(configOf(new ArrayList<>()), "NOCFG", true, false));
		assertFalse(saved.exists());

		Files.write(saved.toPath(), "gtwMicroservice.UUID=TEST\n".getBytes(StandardCharsets.UTF_8));
		ConfigSource source = check.getConfig(configOf(new GtwConfigSourceProvider().getConfigSources(null)), "NOCFG", true, false);

		assertEquals("TEST", source.getValue("gtwMicroservice.UUID"));
	}
}
