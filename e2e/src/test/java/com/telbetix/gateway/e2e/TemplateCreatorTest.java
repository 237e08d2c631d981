/*
 * End-to-end checks of the template creator's HTTP API: ping, creating packaged templates through
 * /create, and the 400 answer for a missing parameter. Created templates are read straight from
 * this JVM's temp directory, under <prefix>-<artifact>-<version>/target. The A37 test then passes
 * the jar to the resource upload and to the deployer jobs shared with ResourceTest and
 * DeployerTest, and undeploys in finally.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbetix.gateway.e2e.Gateway.Answer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The template creator's jobs: a plug-in template generated from its archetype and packaged by the
 * server's Maven (M2_HOME) in the server's java.io.tmpdir (the same /tmp as the tests'), from the
 * artifacts that the build installed in the local Maven repository.
 */
class TemplateCreatorTest {

	static final String API = BASE + "/gtw-template-creator/api";
	/**
	 * The path comes from this JVM's java.io.tmpdir, so the file checks hold only when it is the
	 * same directory the server writes to.
	 */
	static final Path TMP = Path.of(System.getProperty("java.io.tmpdir"));

	/** GET /create with the query; Maven may first download its archetype plug-in. */
	static Answer create(String query) throws Exception {
		// This uses its own client with a ten-minute request timeout, separate from the shared get
		// helper, because a first creation may have to download the archetype plug-in.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(API + "/create?" + query))
				.timeout(Duration.ofMinutes(10)).build(), HttpResponse.BodyHandlers.ofString());
		return new Answer(response.statusCode(), response.body());
	}

	@Test
	void pingAnswersOk() {
		Answer ping = get(API + "/ping");
		assertEquals(200, ping.status());
		assertEquals("OK", ping.body());
	}

	@Test
	void externalA37TemplateIsPackagedAndTheDeployerRunsIt() throws Exception {
		// The jar name joins the artifact, its version and the hub's project version; for project
		// version V it is GTWJAR-multidummy-1.0.0-V.jar.
		String version = get(HUB + "/projectVersion").body(), name = "GTWJAR-multidummy-1.0.0-" + version + ".jar";
		Answer created = create("group=com.telbetix.gateway&artifact=multidummy&version=1.0.0&external=1&type=A37&serviceversion="
				+ version + "&typecreation=P");
		assertEquals("{\"Message\":\"OK\"}", created.body());
		Path template = TMP.resolve("GTWJAR-multidummy-1.0.0/target/" + name);
		assertTrue(Files.exists(template), template.toString());

		get(ResourceTest.RES + "/deleteTemplate/" + name);
		assertEquals(200, ResourceTest.upload(ResourceTest.RES + "/uploadTemplate", "file", name, Files.readAllBytes(template)).status());
		get(HUB + "/frontend/config/a37updateAllConfigs");
		DeployerTest.waitUntil(() -> DeployerTest.row("a37", DeployerTest.A37) != null, 120);
		try {
			// Building from the template comes before the deploy, and each job's answer is
			// compared as one exact log line.
			assertEquals("INFO Building plugin " + DeployerTest.A37, DeployerTest.job("a37createFromTemplate/" + DeployerTest.A37));
			assertEquals("INFO Plugin " + DeployerTest.A37 + " is started", DeployerTest.job("a37deploy/" + DeployerTest.A37));
			DeployerTest.waitUntil(() -> DeployerTest.online("a37", DeployerTest.A37), 120);
		} finally {
			// The undeploy and the wait for offline run even when a step above fails, so the
			// plug-in is not left running for other tests.
			DeployerTest.job("a37undeploy/" + DeployerTest.A37);
			DeployerTest.waitUntil(() -> DeployerTest.offline("a37", DeployerTest.A37), 120);
		}
	}

	@Test
	void a38TemplateHoldsTheWrapperAndThePlugin() throws Exception {
		String version = get(HUB + "/projectVersion").body();
		Answer created = create("group=com.telbetix.gateway&artifact=wsc-plugin&version=1.0.0&external=0&type=A38&serviceversion="
				+ version + "&typecreation=P");
		assertEquals("{\"Message\":\"OK\"}", created.body());
		// A38 templates are packaged as a war with the GTWWAR prefix, named from the artifact, its
		// version and the project version.
		Path template = TMP.resolve("GTWWAR-wsc-plugin-1.0.0/target/GTWWAR-wsc-plugin-1.0.0-" + version + ".war");
		try (ZipFile war = new ZipFile(template.toFile())) {
			// The war must carry both the wrapper class under WEB-INF/classes and the plug-in
			// artifact as a library jar under WEB-INF/lib.
			assertNotNull(war.getEntry("WEB-INF/classes/com/telbetix/gateway/service/a38/plugin/A38PluginWrapper.class"));
			assertNotNull(war.getEntry("WEB-INF/lib/wsc-plugin-1.0.0.jar"));
		}
	}

	@Test
	void missingParameterIsAnswered() throws Exception {
		// artifact is left out of the query, so the answer is a 400 whose JSON message names that
		// parameter.
		Answer answer = create("group=com.telbetix.gateway&version=1.0.0&external=1&type=A37&serviceversion=1.0.0&typecreation=P");
		assertEquals(400, answer.status());
		assertEquals("{\"Message\":\"Parametro artifact obbligatorio\"}", answer.body());
	}
}
