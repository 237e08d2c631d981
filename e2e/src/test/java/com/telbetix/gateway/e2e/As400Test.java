package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.message;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.setConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * AS400-CONNECTOR and the older AS400 adapter, against the host system stand-in started by ./gateway.
 */
class As400Test {

	static final String CONNECTOR = BASE + "/gtw-as400-connector/api/services";
	static final String ADAPTER = BASE + "/gtw-as400-adapter/api/services";
	/**
	 * Resolved beside the working directory, like the runtime paths in the other e2e tests.
	 */
	static final Path RUNTIME = Path.of(System.getProperty("user.dir")).resolveSibling(".runtime");
	/** The subs of the multidummy section of the host data. */
	static final String SUBS = "F(EXB;LOA37_SE;MAT.TAG) 1(;;NET1.MULTI) 2(;;) P(Tag(::SUB)) INPUT()";

	/**
	 * Only these two rows of the NET1.MULTI subs are checked. On failure, each assertion reports
	 * the whole XML.
	 */
	static void assertSubs(String xml) {
		assertTrue(xml.contains("<Riga Fld=\"S1|Scale line 1|0|30000\"/>"), xml);
		assertTrue(xml.contains("<Riga Fld=\"S2|Scale line 2|0|30000\"/>"), xml);
	}

	static boolean active(String api) {
		// All whitespace is stripped so the match holds however the debug HTML is laid out; for
		// example, <td align=left> true becomes <tdalign=left>true.
		return get(api + "/debug").body().replaceAll("\\s", "").contains("Active</td><tdalign=left>true");
	}

	@Test
	void connectorAndAdapterAnswerAFunOverRest() {
		assertSubs(post(CONNECTOR + "/fun", SUBS).body());
		assertSubs(post(ADAPTER + "/fun", SUBS).body());
		assertTrue(active(CONNECTOR));
	}

	@Test
	void funMessageThroughTheHubIsAnsweredWithTheHostsXml() throws Exception {
		try (FakeService asker = new FakeService("E2E-AS400")) {
			asker.register();
			for (String key : new String[] { "AS400-CONNECTOR.in", "AS400-ADAPTER.in" }) {
				// The FUN is wrapped in a JSON map under FUN.EXEC. The same asker serves both keys
				// and takes each answer as its next message, so the two requests are sent and read
				// strictly one after the other.
				post(HUB + "/sendmessage/", message(asker.uuid, key, "FUN", Gateway.GSON.toJson(Map.of("FUN.EXEC", SUBS))));
				JsonObject answer = asker.next(60);
				assertEquals("RES", answer.get("messageType").getAsString(), key);
				assertEquals("TXT", Gateway.type(answer));
				assertSubs(Gateway.value(answer));
			}
		}
	}

	@Test
	void wrongPasswordGivesAnEmptyAnswerAndAnInactiveConnector() {
		try {
			setConfig(CONNECTOR, "AS400-CONNECTOR", "gtwMicroservice.pwd", "wrong");
			// With the wrong password the connector must answer with an empty body, and its debug
			// page must show it inactive.
			assertEquals("", post(CONNECTOR + "/fun", SUBS).body());
			assertTrue(!active(CONNECTOR));
		} finally {
			setConfig(CONNECTOR, "AS400-CONNECTOR", "gtwMicroservice.pwd", "GTWPWD");
		}
		// Runs after the restore in finally, to show the connector works again with the right
		// password.
		assertSubs(post(CONNECTOR + "/fun", SUBS).body());
	}

	@Test
	void selfSignedHostCertificateIsTrustedThroughTheCustomStore() throws Exception {
		Path certs = RUNTIME.resolve("home/etc/gtw-workingdir/security/certs");
		Files.createDirectories(certs);
		// The host certificate is copied into the working dir's certs folder before SSL is
		// switched on. The trust store is then expected to exist and be non-empty.
		Files.copy(RUNTIME.resolve("host/host.crt"), certs.resolve("host.crt"), StandardCopyOption.REPLACE_EXISTING);
		try {
			setConfig(CONNECTOR, "AS400-CONNECTOR", "gtwMicroservice.ssl", "true", "gtwMicroservice.ssl.accept.selfsigned",
					"true", "gtwMicroservice.system", "localhost:9471");
			assertTrue(Files.size(RUNTIME.resolve("home/etc/gtw-workingdir/security/trustStore.jks")) > 0);
			assertSubs(post(CONNECTOR + "/fun", SUBS).body());
		} finally {
			setConfig(CONNECTOR, "AS400-CONNECTOR", "gtwMicroservice.ssl", "false", "gtwMicroservice.ssl.accept.selfsigned",
					"false", "gtwMicroservice.system", "localhost:9470");
			// The copied certificate is removed so later runs start without it.
			Files.delete(certs.resolve("host.crt"));
		}
	}
}
