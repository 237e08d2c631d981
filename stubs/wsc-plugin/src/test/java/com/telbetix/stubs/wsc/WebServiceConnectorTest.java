/*
 * Runs the connector against a local HTTP server on a free port that echoes the request's method,
 * raw query and body, checking GET query encoding, a POST JSON body, rows parsed from a JSON array
 * of objects, and text answers for an unknown method and a 404 status.
 */
package com.telbetix.stubs.wsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorResponse;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.gateway.models.wscspi.WscspiSezImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubImpl;
import com.telbetix.gateway.models.wscspi.WscspiSubMetImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The stand-in plug-in calls the web service of its section against a small local server. */
class WebServiceConnectorTest {

	HttpServer server;
	WebServiceConnector plugin = new WebServiceConnector();

	/** Answers "<HTTP method> <query> <body>", or that text as a JSON table on /table, 404 on /missing. */
	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				for (int b; (b = in.read()) >= 0;) {
					body.write(b);
				}
			}
			String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body.toString("UTF-8");
			String path = exchange.getRequestURI().getPath();
			String answer = path.endsWith("/table") ? "[{\"seen\":\"" + seen.replace("\"", "'") + "\",\"n\":1},{\"seen\":null,\"n\":{\"x\":2}}]" : seen;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.endsWith("/missing") ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	void init(String httpMode) {
		WscspiSezImpl sez = new WscspiSezImpl();
		sez.setId("NET1.WSC");
		sez.setUrl("http://localhost:" + server.getAddress().getPort() + "/ws");
		sez.setHttpMode(httpMode);
		sez.setTimeout(5000);
		WscspiSubImpl sub = new WscspiSubImpl();
		WscspiSubMetImpl met = new WscspiSubMetImpl();
		met.getMetTable().add(row("TEXT", "/text"));
		met.getMetTable().add(row("TABLE", "/table"));
		met.getMetTable().add(row("MISSING", "/missing"));
		sub.setMet(met);
		sez.getSubTable().put("NET1.WSC.S", sub);
		plugin.init(sez, new SPIWsCConnectorConf());
	}

	static LinkedHashMap<String, String> row(String method, String path) {
		LinkedHashMap<String, String> row = new LinkedHashMap<String, String>();
		row.put("Value", method);
		row.put("Path", path);
		row.put("Txt", "");
		return row;
	}

	static SPIWsCConnectorInput input(String key, String value) {
		SPIWsCConnectorInput input = new SPIWsCConnectorInput();
		input.setSubId("A38-NET1.WSC");
		input.addData(key, value);
		return input;
	}

	@Test
	void callsTheMethodsPathWithTheSectionsModeAndAnswersTextOrRows() {
		init("GET");
		SPIWsCConnectorResponse text = plugin.invoke("text", input("city", "San Marino"));
		// URLEncoder turns the space into '+', and the trailing space comes before the empty GET
		// body.
		assertEquals("GET city=San+Marino ", text.getFreeResponse());
		assertTrue(text.getDataTable().isEmpty());

		init("POST");
		SPIWsCConnectorResponse table = plugin.invoke("TABLE", input("code", "A1"));
		assertNull(table.getFreeResponse());
		assertEquals(2, table.getDataTable().size());
		assertEquals("POST null {'code':'A1'}", table.getDataTable().get(0).get("seen"));
		assertEquals("1", table.getDataTable().get(0).get("n"));
		assertEquals("", table.getDataTable().get(1).get("seen"));
		assertEquals("{\"x\":2}", table.getDataTable().get(1).get("n"));
	}

	@Test
	void unknownMethodAndHttpErrorAreAnsweredAsText() {
		init("GET");
		assertEquals("Method OTHER not found in section NET1.WSC", plugin.invoke("OTHER", input("a", "1")).getFreeResponse());
		String error = plugin.invoke("MISSING", input("a", "1")).getFreeResponse();
		assertTrue(error.contains("/ws/missing failed") && error.contains("HTTP 404 GET a=1"), error);
	}
}
