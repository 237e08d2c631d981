/*
 * Exercises the logger service end to end. Log lines are posted to the hub as messages routed to
 * LOGGER.in, read back by polling the logger's /viewlog until the expected text appears, and
 * removed through the hub's or the logger's delete endpoints. Each test writes under a sender name
 * that carries a timestamp, so its file is new in this run, and most tests delete the file
 * afterwards. The level test rewrites the logger's own configuration and waits until the hub shows
 * the new level before sending, restoring level 0 in a finally block.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.Gateway.BASE;
import static com.telbetix.gateway.e2e.Gateway.HUB;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.post;
import static com.telbetix.gateway.e2e.Gateway.value;
import static com.telbetix.gateway.e2e.HubTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The logger's jobs: the services' log lines (LOG messages to LOGGER.in) written per sender, its
 * files served, listed and deleted, directly and through the hub.
 */
class LoggerTest {

	static final String LOGGER = BASE + "/gtw-logger/api/services";

	/** A sender of this run only: a deleted file stays deleted until the logger restarts. */
	static String sender(String name) {
		// The millisecond suffix gives e.g. E2E-LOG-<millis>, whose log file is the lowercased
		// name plus .log.
		return "E2E-" + name + "-" + System.currentTimeMillis();
	}

	static void send(String from, String type, String value) {
		// Builds the message by hand with a 30 s TTL. For LOG messages the value starts with a
		// three-letter level tag followed by the text, e.g. "INFhello".
		post(HUB + "/sendmessage/", Map.of("from", from, "routingKey", "LOGGER.in", "TTL", 30000,
				"payload", Map.of("type", type, "value", value)));
	}

	/** The text of a log file once it contains text, or its text after 30 s. */
	static String waitFor(String file, String text) throws InterruptedException {
		String body = "";
		// Up to 60 × 500 ms = 30 s. A non-200 answer counts as an empty body, so a file not yet
		// created keeps the loop waiting. On timeout the last body is returned, and the caller's
		// contains check then decides.
		for (int i = 0; i < 60 && !body.contains(text); i++) {
			Thread.sleep(500);
			Gateway.Answer answer = get(LOGGER + "/viewlog/" + file);
			body = answer.status() == 200 ? answer.body() : "";
		}
		return body;
	}

	@Test
	void logLinesAreWrittenPerSenderListedAndDeletedThroughTheHub() throws Exception {
		String from = sender("LOG");
		String file = from.toLowerCase() + ".log";
		// An INF line is written as "LOG From: ... Message: hello ...", and an ERR line as "ERR
		// ..."; ERR lines also go to gtw-error.log.
		send(from, "LOG", "INFhello " + from);
		send(from, "LOG", "ERRbroken " + from);

		assertTrue(waitFor(file, "LOG From: " + from + " Message: hello " + from).contains("hello"));
		assertTrue(waitFor(file, "ERR From: " + from + " Message: broken " + from).contains("broken"));
		assertTrue(get(LOGGER + "/viewlog/gtw-error.log").body().contains("ERR From: " + from));

		JsonObject list = get(HUB + "/frontend/logger/logList").json();
		int row = column(list, "NAME").indexOf(file);
		assertTrue(row >= 0, list.toString());
		// The LINK column of the hub's log list holds a URL that is fetched directly and serves
		// the file's text.
		assertTrue(get(column(list, "LINK").get(row)).body().contains("hello " + from));

		assertTrue(get(HUB + "/frontend/logger/deleteLogFile/" + file).body().contains("File log " + file + " removed"));
		// The removal is checked on the logger's own list, not only through the hub's answer.
		assertFalse(column(get(LOGGER + "/logList").json(), "NAME").contains(file));
	}

	@Test
	void otherMessagesAreTracedInTheSendersLog() throws Exception {
		String from = sender("SNIFF");
		send(from, "TXT", "anything");

		// A message that is not of type LOG is still traced in the sender's file as an MSG line
		// with its routing key.
		assertTrue(waitFor(from.toLowerCase() + ".log", "MSG From: " + from + " Routing: LOGGER.in").contains("MSG"));
		get(HUB + "/frontend/logger/deleteLogFile/" + from.toLowerCase() + ".log");
	}

	@Test
	void servicesAndTheLoggerItselfWriteTheirLines() throws Exception {
		String path = get(LOGGER + "/logspath").body();
		assertTrue(path.endsWith("/logs/"), path);
		// The logger logs its own registration to logger.log, under the sender LOGGER.
		assertTrue(get(LOGGER + "/viewlog/logger.log").body().contains("LOG From: LOGGER Message: Register microservice LOGGER"));
		// the hub's own lines, with their arguments filled in (a consumer is created at each registration)
		try (FakeService svc = new FakeService("E2E-HUBLOG")) {
			svc.register();
			// Registering a fake service makes the hub write a consumer-creation line into
			// hub.log.
			assertTrue(waitFor("hub.log", "of E2E-HUBLOG via channel").contains("Created consumer-"));
		}

		try (FakeService asker = new FakeService("E2E-LOGPATH")) {
			asker.register();
			// The GTW.LOGPHT function over the bus answers the same path as the REST logspath
			// endpoint.
			assertEquals(path, value(HubTest.request(asker, "LOGGER.in", "FUN", "GTW.LOGPHT")));
		}
	}

	@Test
	void debugLinesAreWrittenOnlyWhileTheLevelIsOne() throws Exception {
		String from = sender("DBG");
		String file = from.toLowerCase() + ".log";
		try {
			// Level 1 lets DBG lines through; setLevel waits for the change to reach the hub
			// before the send.
			setLevel("1");
			send(from, "LOG", "DBGshown " + from);
			assertTrue(waitFor(file, "DBG From: " + from + " Message: shown " + from).contains("shown"));
		} finally {
			setLevel("0");
		}
		// The hidden DBG line is sent before an INF line. Once the INF line appears, plus one more
		// second, the earlier line is taken as handled, so its absence can be checked.
		send(from, "LOG", "DBGhidden " + from);
		Thread.sleep(1000);
		send(from, "LOG", "INFafter " + from);
		assertTrue(waitFor(file, "after " + from).contains("after"));
		Thread.sleep(1000);
		assertFalse(get(LOGGER + "/viewlog/" + file).body().contains("hidden"));
		get(HUB + "/frontend/logger/deleteLogFile/" + file);
	}

	@Test
	void aFileOutsideTheLogFolderIsNeitherServedNorDeleted() throws Exception {
		// A file one level above the logs folder, reached with a %2F-encoded "../" in the requests
		// below.
		File outside = new File(get(LOGGER + "/logspath").body(), "../e2e-outside.log");
		Files.writeString(outside.toPath(), "not a log");
		try {
			assertEquals(500, get(LOGGER + "/viewlog/..%2Fe2e-outside.log").status());
			assertTrue(get(LOGGER + "/deleteLogFile/LOGGER/..%2Fe2e-outside.log").body().contains("Error to remove"));
			// The file must survive both the refused view and the refused delete; it is removed in
			// the finally.
			assertTrue(outside.exists());
		} finally {
			outside.delete();
		}
	}

	/** Posts the logger's own configuration form back with another level and waits for its re-registration. */
	private static void setLevel(String level) throws InterruptedException {
		// Posts the logger's configuration form back through Gateway.setConfig, then polls the
		// hub's copy of LOGGER's config every 500 ms for up to 20 s.
		assertEquals(200, Gateway.setConfig(LOGGER, "LOGGER", "gtwMicroservice.level", level).status());
		for (int i = 0; i < 40 && !get(HUB + "/getConfig/LOGGER").body().contains("\"gtwMicroservice.level\":\"" + level + "\""); i++) {
			Thread.sleep(500);
		}
	}
}
