/*
 * End-to-end tests that start two A37 device plug-ins in separate processes, each against a device
 * process the test launches and later stops: an HTTP tag server on port 39320 and a serial script
 * on /tmp/ttyCALIPER. Each test waits for the device to be reachable, starts the plug-in, and
 * waits until the plug-in answers pings on the hub. It then exercises one path: a K10 request
 * through the hub that writes and reads tags, or a serial reading that must arrive as an A37
 * event. Teardown stops the plug-in before the device, and waits for the plug-in to leave the hub
 * registry.
 */
package com.telbetix.gateway.e2e;

import static com.telbetix.gateway.e2e.A37RunnerTest.ROOT;
import static com.telbetix.gateway.e2e.A37RunnerTest.until;
import static com.telbetix.gateway.e2e.Gateway.GSON;
import static com.telbetix.gateway.e2e.Gateway.get;
import static com.telbetix.gateway.e2e.Gateway.type;
import static com.telbetix.gateway.e2e.Gateway.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telbetix.gateway.e2e.Gateway.FakeService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The Kepware and Mitutoyo caliper A37 plug-ins, each started from its template as A37RunnerTest
 * starts one, for the host data's sections NET1.KEPWARE (port 9603) and NET1.CALIPER (9604), against
 * the stand-ins of their devices, which the tests start and stop: the Kepware IoT gateway
 * (stubs/host KepwareGateway on the section's PortaOut 39320) and the caliper (stubs/caliper/caliper.sh,
 * a socat pseudo-terminal at the section's Porta /tmp/ttyCALIPER).
 */
class DevicePluginTest {

	static final String KEPWARE = "http://localhost:39320/iotgateway/read?ids=";

	/**
	 * Returns false instead of failing when nothing listens yet: Gateway.send wraps a refused
	 * connection in IllegalStateException, so this can be polled while the device is still
	 * starting.
	 */
	static boolean answers(String url) {
		try {
			return get(url).status() == 200;
		} catch (IllegalStateException notListening) {
			return false;
		}
	}

	/** Stops a plug-in's process (its shutdown hook unregisters it). */
	static void stop(Process plugin, String uuid) throws Exception {
		if (plugin != null) {
			plugin.destroy();
			// The exit and the unregistration are each bounded, so a plug-in that does not stop
			// fails the test instead of hanging it; a null plugin means start never got that far.
			assertTrue(plugin.waitFor(90, TimeUnit.SECONDS));
			assertTrue(until(() -> !A37RunnerTest.registered(uuid)));
		}
	}

	@Test
	void k10ThroughTheHubWritesAndReadsTheKepwareServersTags() throws Exception {
		// Uses the running JVM's own java binary; the last two arguments are the port and a tag
		// seeded with the value 7, which the later read expects.
		Process kepware = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				ROOT.resolve("stubs/host/target/gateway-host-standin.jar").toString(), "com.telbetix.stubs.host.KepwareGateway",
				"39320", "Line1.Scale.Count=7").inheritIO().start();
		Process plugin = null;
		try {
			// Waits until the seeded tag can be read, so the plug-in never starts against a port
			// that is not yet open.
			assertTrue(until(() -> answers(KEPWARE + "Line1.Scale.Count")));
			plugin = A37RunnerTest.start("kepware-plugin", "kepware-plugin", "NET1.KEPWARE", 9603);
			assertTrue(until(() -> A37RunnerTest.pingAnswered("A37-NET1.KEPWARE")));

			// Weight carries a value to write and Count the *READ marker, so one K10 both writes
			// 12.5 and reads the seeded tag.
			JsonObject answer = A37RunnerTest.ask("A37-NET1.KEPWARE", "K10",
					GSON.toJson(Map.of("subId", "NET1.KEPWARE.LINE1", "data", Map.of("Weight", "12.5", "Count", "*READ"))));
			assertEquals("RES", answer.get("messageType").getAsString());
			assertEquals("MAP", type(answer));
			JsonObject data = JsonParser.parseString(value(answer)).getAsJsonObject();
			// The written tag comes back as "true" rather than its value, while the read tag comes
			// back as "7".
			assertEquals("true", data.get("Weight").getAsString());
			assertEquals("7", data.get("Count").getAsString());
			// Reads the device directly to prove the write reached it, not just that the plug-in
			// acknowledged it.
			assertTrue(get(KEPWARE + "Line1.Scale.Weight").body().contains("\"v\":\"12.5\""));
		} finally {
			stop(plugin, "A37-NET1.KEPWARE");
			kepware.destroy();
			kepware.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void aReadingOfTheCaliperReachesTheA37EventConsumersAsAnEventOfItsSub() throws Exception {
		Path port = Path.of("/tmp/ttyCALIPER");
		// A leftover path from an earlier run would satisfy the existence wait below before the
		// script had created its terminal.
		Files.deleteIfExists(port);
		// inheritIO passes the script's output through, and redirectInput then overrides stdin
		// only, so the test can type readings into it.
		Process caliper = new ProcessBuilder("bash", ROOT.resolve("stubs/caliper/caliper.sh").toString(), port.toString())
				.inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
		Process plugin = null;
		try (FakeService consumer = new FakeService("E2E-A37CAL")) {
			assertTrue(until(() -> Files.exists(port)));
			plugin = A37RunnerTest.start("mitutoyo-plugin", "mitutoyo-plugin", "NET1.CALIPER", 9604);
			assertTrue(until(() -> A37RunnerTest.pingAnswered("A37-NET1.CALIPER")));
			// Binding the plug-in's ".a37" routing key is what delivers its events to this
			// consumer.
			consumer.extra.put("bindingKeys", List.of("E2E-A37CAL.in", "A37-NET1.CALIPER.a37"));
			consumer.extra.put("a37EventConsumer", true);
			consumer.register();

			caliper.getOutputStream().write("-12.345\n".getBytes(StandardCharsets.US_ASCII));
			caliper.getOutputStream().flush();
			JsonObject event = A37RunnerTest.nextEvent(consumer, "NET1.CALIPER");
			assertNotNull(event);
			assertEquals("EVT", type(event));
			assertEquals("NET1.CALIPER.READER", event.get("from").getAsString());
			JsonObject data = JsonParser.parseString(value(event)).getAsJsonObject();
			// The reading "-12.345" is expected to arrive reformatted as "01A-00012.345".
			assertEquals("01A-00012.345", data.getAsJsonObject("dataTable").get("CalibroText").getAsString());
		} finally {
			stop(plugin, "A37-NET1.CALIPER");
			caliper.getOutputStream().close();
			// The wait is bounded and its result ignored, so a script that keeps running cannot
			// hang teardown.
			caliper.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
