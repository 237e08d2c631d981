// Stand-in of a Kepware IoT gateway (the REST server agent of a KEPServerEX, which these machines cannot have); not the real server.
package com.telbetix.stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST paths that the Kepware plug-in (KepMan) calls, on tags that it keeps in memory:
 * {@code GET /iotgateway/read?ids=<tag>&ids=...} answers
 * {@code {"readResults":[{"id":tag,"s":true,"r":"","v":value,"t":ms}]}} (a tag never written:
 * {@code "s":false,"r":"Unknown item","v":null}); {@code POST /iotgateway/write} with
 * {@code [{"id":tag,"v":value},...]} keeps the values and answers
 * {@code {"writeResults":[{"id":tag,"s":true,"r":""}]}}. Arguments: port [tag=value ...].
 */
public class KepwareGateway {

	/** tag -> {value, time of the write} */
	final Map<String, Object[]> tags = new ConcurrentHashMap<String, Object[]>();

	/** Starts the server on the port (0: any free port) with the tags given as tag=value. */
	public static HttpServer start(int port, String... tags) throws IOException {
		KepwareGateway gateway = new KepwareGateway();
		for (String tag : tags) {
			gateway.tags.put(tag.substring(0, tag.indexOf('=')), new Object[] { tag.substring(tag.indexOf('=') + 1), System.currentTimeMillis() });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/iotgateway/read", exchange -> answer(exchange, gateway.read(exchange.getRequestURI().getRawQuery())));
		server.createContext("/iotgateway/write", exchange -> answer(exchange,
				gateway.write(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
		server.start();
		return server;
	}

	JsonObject read(String query) {
		JsonArray results = new JsonArray();
		for (String part : query == null ? new String[0] : query.split("&")) {
			if (!part.startsWith("ids=")) {
				continue;
			}
			String id = URLDecoder.decode(part.substring(4), StandardCharsets.UTF_8);
			Object[] tag = tags.get(id);
			JsonObject result = status(id, tag != null);
			result.addProperty("v", tag == null ? null : (String) tag[0]);
			result.addProperty("t", tag == null ? System.currentTimeMillis() : (Long) tag[1]);
			results.add(result);
		}
		JsonObject answer = new JsonObject();
		answer.add("readResults", results);
		return answer;
	}

	JsonObject write(String body) {
		JsonArray results = new JsonArray();
		for (JsonElement item : JsonParser.parseString(body).getAsJsonArray()) {
			String id = item.getAsJsonObject().get("id").getAsString();
			tags.put(id, new Object[] { item.getAsJsonObject().get("v").getAsString(), System.currentTimeMillis() });
			results.add(status(id, true));
		}
		JsonObject answer = new JsonObject();
		answer.add("writeResults", results);
		return answer;
	}

	private static JsonObject status(String id, boolean known) {
		JsonObject result = new JsonObject();
		result.addProperty("id", id);
		result.addProperty("s", known);
		result.addProperty("r", known ? "" : "Unknown item");
		return result;
	}

	private static void answer(HttpExchange exchange, JsonObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		String[] tags = new String[args.length - 1];
		System.arraycopy(args, 1, tags, 0, tags.length);
		start(Integer.parseInt(args[0]), tags);
		System.out.println("Kepware IoT gateway stand-in on port " + args[0]);
	}
}
