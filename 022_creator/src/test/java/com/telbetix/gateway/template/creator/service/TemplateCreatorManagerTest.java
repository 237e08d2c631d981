/*
 * Checks how TemplateCreatorManager builds a plug-in template by putting a shell script in place
 * of Maven under M2_HOME before each test. Each test calls createTemplate once and then reads
 * calls.txt, where each line holds the working folder followed by the arguments. assertCall
 * matches the archetype, the properties and the follow-up goal against those lines.
 */
package com.telbetix.gateway.template.creator.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.template.creator.model.ConfigType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Which archetype and properties a template is generated with, and which goal builds it. The
 * Maven of the test (M2_HOME set by the build) logs each call's folder and arguments; its
 * archetype:generate makes the project folder, and fails for the artifact "broken".
 */
class TemplateCreatorManagerTest {

	static final Path MAVEN = Paths.get(System.getenv("M2_HOME"));
	static final Path CALLS = MAVEN.resolve("calls.txt");
	/**
	 * The folder archetype:generate runs in, and the parent of the generated project folder in
	 * which the second goal runs.
	 */
	static final String TMP = new File(System.getProperty("java.io.tmpdir")).getAbsolutePath();

	TemplateCreatorManager manager = new TemplateCreatorManager();

	@BeforeEach
	void fakeMavenAndArchetypeNames() throws Exception {
		Path mvn = MAVEN.resolve("bin/mvn");
		Files.createDirectories(mvn.getParent());
		// The script appends "$PWD $*" to calls.txt, then creates folder X for an argument
		// artifactId=X, so the second goal has a folder to run in; archetypeArtifactId=... does
		// not match that pattern. Any other argument ending in "=broken" makes it exit with status
		// 1.
		Files.write(mvn, ("#!/bin/sh\necho \"$PWD $*\" >> " + CALLS + "\n"
				+ "for a; do case $a in artifactId=*) mkdir -p \"${a#artifactId=}\";; *=broken) exit 1;; esac; done\n")
				.getBytes(StandardCharsets.UTF_8));
		mvn.toFile().setExecutable(true);
		// Deleted so that calls() sees only the current test's calls.
		Files.deleteIfExists(CALLS);
		// Each archetype field is set to its own name, so the archetypeArtifactId argument shows
		// which of the three fields was chosen.
		for (String name : new String[] { "a37_archetype_artifactId_I", "a37_archetype_artifactId_E", "a38_archetype_artifactId_I" }) {
			Field field = TemplateCreatorManager.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(manager, name);
		}
	}

	static List<String> calls() throws Exception {
		return Files.readAllLines(CALLS);
	}

	static void assertCall(String call, String dir, String... args) {
		assertTrue(call.startsWith(dir + " "), call);
		for (String arg : args) {
			// A trailing space is added so the last argument also counts as a whole space-bounded
			// token: "package" matches "DIR package" but "age" would not.
			assertTrue((call + " ").contains(" " + arg + " "), arg + " in " + call);
		}
	}

	@Test
	void externalPluginGetsTheGtwjarPrefixAndTheExternalArchetypeWhateverItsTypeAndIsPackaged() throws Exception {
		assertTrue(manager.createTemplate("com.telbetix.gateway", "multidummy", "1.0.0", "1", ConfigType.A38, "1.0.0", "P"));

		List<String> calls = calls();
		assertEquals(2, calls.size());
		assertCall(calls.get(0), TMP, "archetype:generate", "archetypeArtifactId=a37_archetype_artifactId_E",
				"archetypeGroupId=com.telbetix.gateway", "archetypeVersion=1.0.0", "artifactId=GTWJAR-multidummy-1.0.0",
				"prefix=GTWJAR", "serviceVersion=1.0.0", "iotspi-connector-groupId=com.telbetix.gateway",
				"iotspi-connector-artifactId=multidummy", "iotspi-connector-version=1.0.0",
				"a37-service-url=http://localhost", "a37-service-port=8080");
		assertCall(calls.get(1), TMP + "/GTWJAR-multidummy-1.0.0", "package");
	}

	@Test
	void internalA38PluginGetsTheGtwwarPrefixAndTheA38ArchetypeAndIsDeployedWithoutTypeCreation() throws Exception {
		assertTrue(manager.createTemplate("com.telbetix.gateway", "wsc-plugin", "1.0.0", "0", ConfigType.A38, "1.0.0", ""));

		List<String> calls = calls();
		assertEquals(2, calls.size());
		assertCall(calls.get(0), TMP, "archetype:generate", "archetypeArtifactId=a38_archetype_artifactId_I",
				"artifactId=GTWWAR-wsc-plugin-1.0.0", "prefix=GTWWAR", "wscspi-connector-artifactId=wsc-plugin",
				"a38-service-url=http://localhost", "a38-service-port=8080");
		assertCall(calls.get(1), TMP + "/GTWWAR-wsc-plugin-1.0.0", "deploy");
	}

	@Test
	void failedGenerationEndsTheCreation() throws Exception {
		// Generation exits with status 1 because of an argument ending in "=broken", so
		// createTemplate returns false and no second goal runs.
		assertFalse(manager.createTemplate("com.telbetix.gateway", "broken", "1.0.0", "0", ConfigType.A37, "1.0.0", "P"));

		assertEquals(1, calls().size());
		assertCall(calls().get(0), TMP, "archetype:generate", "archetypeArtifactId=a37_archetype_artifactId_I");
	}
}
