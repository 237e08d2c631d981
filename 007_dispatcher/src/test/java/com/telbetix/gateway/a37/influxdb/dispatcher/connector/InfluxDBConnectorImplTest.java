/*
 * Tests the InfluxDB connector against a local JDK HTTP server. The server answers /write with 204
 * and other paths with a JSON results document; that document reports a statement error whenever
 * the decoded body contains "error". One test checks the databases that init sets up and the
 * line-protocol writes for a numeric and a text value. The other checks that a refused database
 * creation leaves the connector inactive.
 */
package com.telbetix.gateway.a37.influxdb.dispatcher.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.models.microservice.GtwMicroserviceDef;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InfluxDBConnectorImplTest {

	/** InfluxDB 1.x stand-in: records "path?query body" of each call; a statement holding "error" fails. */
	final List<String> calls = new CopyOnWriteArrayList<>();
	HttpServer influx;
	final GtwMicroserviceDef def = new GtwMicroserviceDef();
	final InfluxDBConnectorImpl connector = new InfluxDBConnectorImpl();

	@BeforeEach
	void setUp() throws Exception {
		influx = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		influx.createContext("/", exchange -> {
			// Bodies are URL-decoded so that the recorded queries read as plain InfluxQL, e.g.
			// "q=CREATE DATABASE ...".
			String body = URLDecoder.decode(read(exchange.getRequestBody()), "UTF-8");
			calls.add(exchange.getRequestURI() + " " + body);
			byte[] answer = (body.contains("error") ? "{\"results\":[{\"statement_id\":0,\"error\":\"refused\"}]}"
					: "{\"results\":[{\"statement_id\":0}]}").getBytes(StandardCharsets.UTF_8);
			// Writes get 204 with no body; queries get the JSON answer, with its exact byte length
			// as the content length.
			boolean write = exchange.getRequestURI().getPath().equals("/write");
			exchange.sendResponseHeaders(write ? 204 : 200, write ? -1 : answer.length);
			if (!write) {
				exchange.getResponseBody().write(answer);
			}
			exchange.close();
		});
		influx.start();
		def.getOtherValues().put("gtwMicroservice.influxDbUrl", "http://localhost:" + influx.getAddress().getPort());
		def.getOtherValues().put("gtwMicroservice.influxDbUsr", "");
		def.getOtherValues().put("gtwMicroservice.influxDbPwd", "");
		def.getOtherValues().put("gtwMicroservice.influxDbDuration", "");
		def.getOtherValues().put("gtwMicroservice.influxDbReplication", "");
	}

	@AfterEach
	void tearDown() {
		influx.stop(0);
	}

	@Test
	void startCreatesBothDatabasesAndANumericValueGoesToNumericATextToString() {
		// The table name becomes the prefix of both databases, plant_numeric and plant_string.
		def.getOtherValues().put("gtwMicroservice.influxDbTable", "plant");
		assertTrue(connector.init(def));
		// For each database, the retention policy is dropped before the CREATE DATABASE that names
		// it again, numeric first, then string.
		assertEquals(Arrays.asList(
				"/query q=DROP RETENTION POLICY a37_retention_numeric ON plant_numeric",
				"/query q=CREATE DATABASE plant_numeric WITH DURATION INF REPLICATION 1 NAME a37_retention_numeric",
				"/query q=DROP RETENTION POLICY a37_retention_string ON plant_string",
				"/query q=CREATE DATABASE plant_string WITH DURATION INF REPLICATION 1 NAME a37_retention_string"), calls);
		calls.clear();

		// "S 1" holds a space, which line protocol escapes as S\ 1 in the tag. Quality 3 becomes a
		// tag, and the null timestamp gives points with no time field.
		SPIIoTEvent evt = new SPIIoTEvent("S 1", null, Integer.valueOf(3));
		evt.setData("T1", "-21.5");
		assertTrue(connector.registerEvent(evt));
		// The same event is reused with only a text entry, so the second write shows that a
		// non-numeric value goes to the string database.
		evt.getDataTable().clear();
		// The inner quotes must come out as \" inside the quoted string field.
		evt.setData("STATE", "on \"1\"");
		assertTrue(connector.registerEvent(evt));
		assertEquals(Arrays.asList(
				"/write?db=plant_numeric&rp=a37_retention_numeric a37event,sub=S\\ 1,quality=3,var=T1 value=-21.5",
				"/write?db=plant_string&rp=a37_retention_string a37event,sub=S\\ 1,quality=3,var=STATE value=\"on \\\"1\\\"\""),
				calls);
	}

	@Test
	void databaseTheServerRefusesLeavesTheConnectorInactive() {
		// Every query naming the database "error" contains that word, so the server reports a
		// statement error. init then returns false and marks the definition inactive.
		def.getOtherValues().put("gtwMicroservice.influxDbTable", "error");
		assertFalse(connector.init(def));
		assertFalse(def.isActive());
		calls.clear();

		SPIIoTEvent evt = new SPIIoTEvent("S1");
		evt.setData("T1", "1");
		assertFalse(connector.registerEvent(evt));
		// Not a single call: the inactive connector turns the event down before contacting the
		// server.
		assertTrue(calls.isEmpty());
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
